package com.bratavio.beeks.sdk.beacon2;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.beacon.BeaconType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class is a container for Eddystone-UID fields parsed from a
 * BluetoothLE advertisement packet.
 */
public class EddystoneUidBeacon extends EddystoneBeacon implements Parcelable {
    public static final Creator<EddystoneUidBeacon> CREATOR = new Creator<EddystoneUidBeacon>() {
        @Override
        public EddystoneUidBeacon createFromParcel(Parcel in) { return new EddystoneUidBeacon(in); }
        @Override
        public EddystoneUidBeacon[] newArray(int size) { return new EddystoneUidBeacon[size]; }
    };

    //Eddystone-UID specific data fields
    private String uid;
    /**
     * Defaults keep the parcel lengths at 10 and 6 even when parse returns early.
     */
    private byte[] namespaceId =  new byte[10];
    private byte[] instanceId = new byte[6];

    public EddystoneUidBeacon() {
        this.setBeaconType(BeaconType.EDDYSTONE_UID_BEACON);
    }

    public EddystoneUidBeacon(Parcel in) {
        super(in);
        this.uid = in.readString();
        // readByteArray requires the written lengths to match these arrays, which parse always
        // recreates at 10 and 6.
        in.readByteArray(namespaceId);
        in.readByteArray(instanceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public EddystoneUidBeacon(Beacon beaconPacket) {
        super();
        this.copyFrom(beaconPacket);
        parse();
        updateRange();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(uid);
        dest.writeByteArray(namespaceId);
        dest.writeByteArray(instanceId);
    }
    //Parse Eddystone-UID packets
    @Override
    public void parse() {

        // 29 bytes are needed: the id occupies indices 13..28, and the TX power byte is at 12.
        if (rawData == null || rawData.length < 29) {
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(rawData);

        //Use little endian byte order
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // This is rawData's own backing array, not a copy.
        byte[] payloadData = buffer.array();

        //1. Fill 16 bytes of namespace and instance id data
        byte[] uid = new byte[16]; // UID has 16 bytes in total
        // The first 10 bytes are the namespace and the last 6 are the instance.
        System.arraycopy(payloadData, 13, uid, 0, 16);
        this.namespaceId = new byte[10];
        System.arraycopy(uid, 0, this.namespaceId, 0, 10);
        this.instanceId = new byte[6];
        System.arraycopy(uid, 10, this.instanceId, 0, 6);

        //2. Convert id to a hexadecimal string
        String longUid = "";
        for (byte byteChar : uid )
            longUid += String.format("%02X", byteChar);

        //3. Set Eddystone-UID specific data fields, inserting hyphen separators into the id
        this.txPower = this.eddystoneTxPower = buffer.get(12);
        // The 32 hex characters are grouped 8-4-4-4-12, for example
        // "00112233445566778899AABBCCDDEEFF" -> "00112233-4455-6677-8899-AABBCCDDEEFF".
        this.uid = longUid.replaceAll("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})","$1-$2-$3-$4-$5");
    }

    public String getUid() { return uid; }
    public byte[] getNamespaceId() { return namespaceId; }
    public byte[] getInstanceId() { return instanceId; }
}
