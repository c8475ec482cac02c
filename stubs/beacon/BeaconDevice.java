package beacon;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.bratavio.beeks.sdk.beacon.GattUuids;
import com.bratavio.beeks.sdk.util2.CryptoUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stand-in for a configurable beacon at the other end of the SDK's GATT link; no device can be
 * had here. It holds the beacon's characteristics (command B, status C and D in service A, the
 * RSSI stream F in service E) and sits between the Bluetooth layer and the SDK's callback: each
 * frame written to B is answered there, as the beacon would, for the read that follows.
 * Its rules: settings are stored per frame header and read back behind the header with its high
 * bit set; key index 0xFF is the zero key and only while no password is set, index 4 the password
 * key; a session seals frames with CCM (a 4-byte tag), counting its own frames without the
 * direction bit; a firmware image is valid when its CRC-32 equals the first word loaded at
 * address 0; the device time counts seconds since its start-up, whose index is 1, or on from a
 * time written.
 */
public class BeaconDevice extends BluetoothGattCallback {
    public static final int STARTUP_INDEX = 1;
    private static final int PASSWORD_SET = 0x40000;

    private final BluetoothGattService service = new BluetoothGattService(GattUuids.serviceUuidA, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService streamService = new BluetoothGattService(GattUuids.serviceUuidE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic command = characteristic(service, GattUuids.serviceUuidB);
    private final BluetoothGattCharacteristic status = characteristic(service, GattUuids.serviceUuidC);
    private final BluetoothGattCharacteristic stream = characteristic(streamService, GattUuids.serviceUuidF);
    private final Map<String, byte[]> settings = new HashMap<>();
    private final List<byte[]> log = new ArrayList<>();
    private long startedAt = System.currentTimeMillis() / 1000 - 3600;
    private final byte[] flash = new byte[0x10000];
    private int imageEnd;
    private int imageState;
    private int revision = 1;
    private UUID image = UUID.fromString("B9D0A1B5-00AD-4BEF-B1FF-4E6EAEB5EB7F");
    private int newRevision;
    private byte[] password;
    private byte[] nonce = new byte[8];
    private byte[] key;
    private long sent;
    private long received;
    private boolean streaming;
    private BluetoothGattCallback app;
    private BluetoothGatt gatt;

    /** A beacon whose password key is the given one, or a factory one without a password (null). */
    public BeaconDevice(byte[] password) {
        this.password = password;
        characteristic(service, GattUuids.serviceUuidD);
        stream.addDescriptor(new BluetoothGattDescriptor(GattUuids.descriptorUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
        status.setValue(new byte[19]);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(c);
        return c;
    }

    public List<BluetoothGattService> getServices() {
        return Arrays.asList(service, streamService);
    }

    /** Puts the beacon between the Bluetooth layer and the app's callback; returns the callback to use. */
    public BluetoothGattCallback attach(BluetoothGattCallback app) {
        this.app = app;
        return this;
    }

    /** Adds a block to the beacon's data log. */
    public void log(byte[] block) {
        log.add(block);
    }

    /** Sends one short RSSI frame on the stream, if the app has turned it on. */
    public void measure(int frame, int channel, int rssi) {
        if (streaming) {
            stream.setValue(new byte[]{(byte) frame, (byte) (frame >> 8), 0, 0, (byte) channel, (byte) rssi});
            app.onCharacteristicChanged(gatt, stream);
        }
    }

    /** Sets the group UUID of the running firmware image. */
    public void runs(UUID image) {
        this.image = image;
    }

    /** Sends one long RSSI frame, if the app has turned the stream on: up to 8 samples of 6 bits, packed from the low bits up. */
    public void measureSamples(int frame, int channel, int... samples) {
        long packed = 0;
        for (int i = 0; i < samples.length; i++) {
            packed |= (long) samples[i] << 6 * i;
        }
        if (streaming) {
            stream.setValue(Arrays.copyOf(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putShort((short) frame)
                    .put((byte) samples.length).put((byte) channel).putLong(packed).array(), 10));
            app.onCharacteristicChanged(gatt, stream);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        this.gatt = gatt;
        key = null;
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic == command) {
            command.setValue(answer(characteristic.getValue()));
        }
        app.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        app.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        app.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        streaming = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
        app.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorRead(gatt, descriptor, status);
    }

    private byte[] answer(byte[] frame) {
        boolean start = frame.length == 1 && (frame[0] == (byte) 0xFA || frame[0] == 0x7A);
        if (key != null && !start) {
            // inside a session only sealed frames are taken
            frame = frame[0] == 123 ? crypt(frame, true) : null;
            if (frame == null) {
                return new byte[]{(byte) 0xFF};
            }
        }
        if (start) {
            // a new authentication: a new half of the nonce, and no session
            key = null;
            new SecureRandom().nextBytes(nonce);
        }
        if (frame.length == 1 && frame[0] == 0x7A || start) {
            // the beacon's flags and its half of the nonce, in the clear or sealed in the session
            byte[] flags = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).put(frame[0])
                    .putInt(password != null ? PASSWORD_SET : 0).put(nonce).array();
            return key != null ? crypt(flags, false) : flags;
        }
        if (frame[0] == 0x7A && frame[1] == 0 && frame.length == 11) {
            byte[] master = frame[2] == 4 ? password : frame[2] == (byte) 0xFF && password == null ? new byte[16] : null;
            if (master == null) {
                return new byte[]{(byte) 0xFA, 0};
            }
            byte[] both = Arrays.copyOf(nonce, 16);
            System.arraycopy(frame, 3, both, 8, 8);
            key = new byte[32];
            CryptoUtils.aesEncryptBlock(both, 0, key, 0, master);
            CryptoUtils.aesEncryptBlock(key, 0, key, 16, master);
            sent = 0;
            received = 0;
        } else if (frame[0] == 0x7A && frame[1] == 3) {
            password = Arrays.copyOfRange(frame, 2, 18);
        }
        byte[] reply = reply(frame);
        // the close of a key change (7A 02) is answered in the clear, as its sender reads it
        return key != null && !(frame[0] == 0x7A && frame[1] == 2) ? crypt(reply, false) : reply;
    }

    private byte[] reply(byte[] frame) {
        ByteBuffer out = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).put((byte) (frame[0] | 0x80));
        switch (frame[0]) {
            case 0x0C:
                if (frame.length == 1) {
                    // the running image: size 32, type 1, index 0, group, revision, start, sectors
                    out.order(ByteOrder.BIG_ENDIAN).put((byte) 32).put((byte) 1).putShort((short) 0)
                            .putLong(image.getMostSignificantBits()).putLong(image.getLeastSignificantBits())
                            .putInt(revision).putInt(0x1000).putShort((short) 16).putShort((short) 0);
                    break;
                }
                newRevision = ByteBuffer.wrap(frame).getInt(21);
                imageState = 1;
                imageEnd = 16;
                break;
            case 0x0D:
                int address = ByteBuffer.wrap(frame).getInt(1);
                System.arraycopy(frame, 5, flash, address, frame.length - 5);
                imageEnd = Math.max(imageEnd, address + frame.length - 5);
                imageState = 2;
                break;
            case 0x0E:
                if (frame.length > 1 && frame[1] == (byte) 0x80) {
                    CRC32 crc = new CRC32();
                    crc.update(flash, 16, imageEnd - 16);
                    imageState = (int) crc.getValue() == ByteBuffer.wrap(flash).order(ByteOrder.LITTLE_ENDIAN).getInt(0) ? 4 : 5;
                } else if (frame.length > 1 && frame[1] == (byte) 0x81) {
                    revision = newRevision;
                    imageState = 0;
                }
                out.put((byte) imageState).putInt(0);
                break;
            case 0x10:
                if (frame.length == 5) {
                    // the time written, in seconds, most significant byte first: counted on from
                    startedAt = System.currentTimeMillis() / 1000 - (ByteBuffer.wrap(frame).getInt(1) & 0xFFFFFFFFL);
                }
                out.putInt((int) (System.currentTimeMillis() / 1000 - startedAt)).putInt(0).putInt(STARTUP_INDEX).putInt(0);
                break;
            case 0x01:
                out.put((byte) 0).putShort((short) 1).put((byte) log.size()).put((byte) (log.size() - 1));
                break;
            case 0x2B:
                int block = frame[2];
                int offset = frame[3] & 0xFF;
                out.put((byte) block);
                if (block >= log.size()) {
                    out.put((byte) 0xF0);
                } else {
                    byte[] data = log.get(block);
                    out.put((byte) 0);
                    if (offset < data.length) {
                        out.put(data, offset, Math.min(16, data.length - offset));
                    }
                }
                break;
            case 0x7A:
                out.put(frame[1]);
                break;
            default:
                // a setting: the frame's values replace the stored ones from the first, and the
                // reply carries them all
                int header = frame[0] == 0x29 ? 2 : 1;
                String name = Arrays.toString(Arrays.copyOf(frame, header));
                byte[] stored = settings.getOrDefault(name, new byte[0]);
                if (frame.length > header) {
                    stored = Arrays.copyOf(stored, Math.max(stored.length, frame.length - header));
                    System.arraycopy(frame, header, stored, 0, frame.length - header);
                    settings.put(name, stored);
                }
                out.put(frame, 1, header - 1).put(stored);
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    /** CCM with the session key: opens an app frame (direction bit set) or seals a reply. */
    private byte[] crypt(byte[] in, boolean open) {
        long counter = open ? received++ | 1L << 39 : sent++;
        byte[] text = open ? Arrays.copyOfRange(in, 1, in.length - 4) : in;
        byte[] out = new byte[text.length];
        byte[] block = new byte[16];
        byte[] pad = null;
        block[0] = 1;
        for (int i = 0; i < 5; i++) {
            block[1 + i] = (byte) (counter >> 8 * i);
        }
        System.arraycopy(key, 16, block, 6, 8);
        for (int i = 0; i < text.length; i++) {
            if (i % 16 == 0) {
                block[15] = (byte) (i / 16 + 1);
                pad = CryptoUtils.aesEncrypt(block, 0, key);
            }
            out[i] = (byte) (text[i] ^ pad[i % 16]);
        }
        byte[] plain = open ? out : text;
        block[0] = 9;
        block[14] = (byte) (plain.length >> 8);
        block[15] = (byte) plain.length;
        byte[] tag = CryptoUtils.aesEncrypt(block, 0, key);
        for (int i = 0; i < plain.length; i++) {
            tag[i % 16] ^= plain[i];
            if (i % 16 == 15 || i == plain.length - 1) {
                tag = CryptoUtils.aesEncrypt(tag, 0, key);
            }
        }
        block[0] = 1;
        block[14] = 0;
        block[15] = 0;
        byte[] first = CryptoUtils.aesEncrypt(block, 0, key);
        byte[] sealed = ByteBuffer.allocate(out.length + 5).put((byte) 123).put(out).array();
        for (int i = 0; i < 4; i++) {
            sealed[out.length + 1 + i] = (byte) (tag[i] ^ first[i]);
        }
        if (open) {
            return Arrays.equals(Arrays.copyOfRange(in, in.length - 4, in.length), Arrays.copyOfRange(sealed, out.length + 1, out.length + 5)) ? out : null;
        }
        return sealed;
    }
}
