/*
 * Writes or reads the Eddystone URL slot. It uses one of two frame layouts, picked by whether the
 * manager's buffer interval exceeds 381. For a write, encodeUrl compresses the URL into at most 17
 * bytes: a prefix code, then characters with known domain endings replaced by one-byte codes. The
 * frame is then trimmed to fit. In reading mode only the header is written. Either way the write
 * callback triggers a read. onCharacteristicRead skips the header, expands the codes back into a
 * string and broadcasts its bytes, then unpauses the manager.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.util2.CryptoUtils;
import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class EddystoneUrlCommand extends GattCommand implements
        CharacteristicReadListener, CharacteristicWriteListener {

    /**
     * Must be set before a send that is not a read, because encodeUrl calls methods on it.
     */
    private String url;

    // URL prefixes encoded as a single byte code
    private String[] urlPrefixes = { "http://www.", "https://www.", "http://",
            "https://", "urn:uuid:" };

    // URL suffixes encoded as single byte codes below 0x20
    private String[] urlSuffixes = { ".com/", ".org/", ".edu/", ".net/",
            ".info/", ".biz/", ".gov/", ".com", ".org", ".edu", ".net",
            ".info", ".biz", ".gov" };

    /**
     * When true, send writes only the header and nothing is encoded. SET_OPERATION reports
     * !reading.
     */
    private boolean reading = false;

    public EddystoneUrlCommand(GattCommandThread manager, Context context,
                               String assignedContextId) {
        super(manager, context, assignedContextId);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        byte[] data = decode(characteristic);
        // Starts from the header check, and any exception while parsing below turns it false.
        boolean correct = CryptoUtils.checkHeader((byte) 0x29, data);
        String url = null;
        try {
            url = "";
            short bufferMax = manager.getBuffer().getInterval();
            ByteBuffer bb = ByteBuffer.wrap(data);
            int start;
            // In the larger layout the relative reads skip 2+1+4 header bytes. They then require a
            // slot-type byte of 16, which is the 0x10 that send puts at index 7, so the URL starts
            // at 8. The other layout skips 9 bytes. These reads also throw when the reply is too
            // short, and the catch marks it incorrect.
            if (bufferMax > 381) {
                bb.getShort();
                bb.get();
                bb.getInt();
                byte slotType = bb.get();
                if (16 != slotType) {
                    throw new Exception("invalid eddystone slot type for URL: " + slotType);
                }
                start = 8;
            } else {
                bb.getInt();
                bb.getInt();
                bb.get();
                start = 9;
            }
            if (start < data.length) {
                // The first URL byte indexes urlPrefixes. Any value outside 0–4 throws inside the
                // try and makes the reply incorrect.
                byte b = bb.get(start++);
                url += urlPrefixes[b];
            }
            for (int i=start;i<data.length;i++) {
                byte b = bb.get(i);
                if (b < 0x20) {
                    url += urlSuffixes[b];
                } else {
                    url += (char) b;
                }
            }
        } catch (Exception e) {
            correct = false;
        }
        Intent intent = new Intent(label);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                BeaconEvent.BEACON_ADV_EDDYSTONE_URL);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", correct);
        // url was set to "" before anything in the try can throw, so it is never null here. After
        // a failure it holds the part decoded so far.
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", url.getBytes());
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", !reading);
        context.sendBroadcast(intent);

        manager.setPaused(false);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        manager.setPaused(true);

        byte[] value;

        short bufferMax = manager.getBuffer().getInterval();
        if (reading) {
            if (bufferMax > 381) {
                value = new byte[] {
                        (byte) 0x29, (byte) 0x22, (byte) 0x00
                };
            } else {
                value = new byte[] {
                        (byte) 0x29, (byte) 0x20
                };
            }
        } else {
            int start;
            if (bufferMax > 381) {
                // The 8-byte header padded to 25 and the 9-byte header padded to 26 each leave
                // exactly 17 bytes for the URL, matching the limit passed to encodeUrl.
                value = Arrays.copyOf(new byte[] { (byte) 0x29, (byte) 0x22, (byte) 0x00,
                        (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x10 }, 25);
                start = 8;
            } else {
                value = Arrays.copyOf(new byte[] { (byte) 0x29, (byte) 0x20, (byte) 0xAA,
                        (byte) 0xFE, (byte) 0x01, (byte) 0x28, (byte) 0x28,
                        (byte) 0x28, (byte) 0x00 }, 26);
                start = 9;
            }

            byte[] urlBlob = encodeUrl(url, 17);
            if (urlBlob == null) {
                manager.setPaused(false);
                return;
            }

            System.arraycopy(urlBlob, 0, value, start, urlBlob.length);

            // A shorter blob drops the trailing zero padding. For example, a 9-byte blob in the
            // larger layout gives an 8 + 9 = 17-byte frame.
            if (17 != urlBlob.length) {
                value = Arrays.copyOf(value, (start + urlBlob.length));
            }
        }

        manager.setCharacteristicWriteListener(this);
        super.write(value, gatt);
    }

    private byte[] encodeUrl(String url, int maxLength) {
        byte[] encodedBytes = new byte[maxLength];
        int pos = 0;

        byte prefixIndex = this.indexOfPrefix(url, urlPrefixes);
        if (-1 != prefixIndex) {
            encodedBytes[0] = prefixIndex;
            pos = urlPrefixes[prefixIndex].length();
        }
        // Index 0 of the output holds the prefix code
        int outPos = 1;

        // Stops once maxLength bytes are produced, so the rest of a longer URL is dropped without
        // notice.
        while (pos < url.length() && outPos != encodedBytes.length ) {
            byte b = (byte) url.charAt(pos);

            // A '.' starts a suffix lookup on the rest of the string. Because the "/"-ending
            // suffixes are listed first, ".com/" is chosen over ".com" when both fit.
            if ('.' == b) {
                byte suffixIndex = this.indexOfPrefix(url.substring(pos), urlSuffixes);
                if (-1 != suffixIndex) {
                    encodedBytes[outPos] = suffixIndex;
                    pos += urlSuffixes[encodedBytes[outPos]].length() - 1;
                } else {
                    encodedBytes[outPos] = b;
                    encodedBytes[outPos] = b;
                }
            } else {
                encodedBytes[outPos] = b;
            }

            ++pos;
            ++outPos;
        }

        // Trims unused space only when the output is shorter than maxLength. A full 17-byte result
        // is returned as is.
        if (outPos < maxLength) {
            encodedBytes = Arrays.copyOf(encodedBytes, outPos);
        }

        return encodedBytes;
    }

    public byte indexOfPrefix(String string, String[] stringArray) {
        for(byte i=0; i < stringArray.length; i++) {
            if(string.toLowerCase().startsWith(stringArray[i].toLowerCase())) {
                return i;
            }
        }
        return -1;
    }

    public void setReading(boolean reading){
        this.reading = reading;
    }
}
