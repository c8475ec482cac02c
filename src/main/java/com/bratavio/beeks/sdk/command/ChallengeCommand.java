package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.beacon.SdkState;
import com.bratavio.beeks.sdk.util2.CcmCipher;
import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;

/**
 * Class to handle GATT commands for challenge-response handshake.
 */
public class ChallengeCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {
    /**
     * Internal state definition.
     */
    private final int stepIdle = 0;
    /**
     * Internal state definition.
     */
    private final int stepChallengeSent = 1;
    /**
     * Internal state definition.
     */
    private final int stepVerifySent = 2;
    /**
     * Holds the current, internal state of the command.
     */
    private int currentStep = stepIdle;
    /**
     * Holds nonce for the command.
     */
    byte[] nonce = null;
    /**
     * Holds session key for the command.
     */
    byte[] sessionKey = null;

    /**
     * Config byte written into the verification body.
     */
    int configByte = 0xFF;

    /**
     * Public constructor for ChallengeCommand class.
     *
     * @param connection beacon connection for command.
     * @param context    application context in which command is executed.
     * @param label      label for receiving  broadcasting intents.
     */
    public ChallengeCommand(GattCommandThread connection, Context context, String label) {
        super(connection, context, label);
    }

    /**
     * Method fired on a characteristic being successfully read from the beacon.  On the first
     * response reads the header, version and nonce and writes the verification body; on the
     * second response checks it with the session cipher.
     *
     * @param gatt           GATT object with successful read
     * @param characteristic Characteristic that was read
     * @param status         status flag for characteristic
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The handshake is a sequence: write 0x7A, read the challenge, write the verification
        // body, then read the verification. currentStep records which read this callback is
        // answering.
        byte[] data = characteristic.getValue();
        ByteBuffer bb;

        switch (currentStep) {
            case stepIdle:
                currentStep = stepChallengeSent;
                // A challenge is exactly 13 bytes: 1 header byte, a 4-byte little-endian version
                // and an 8-byte nonce. Any other length reports failure.
                if (13 == data.length) {
                    bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

                    byte header = bb.get();
                    int version = bb.getInt();

                    // This overwrites only nonce[0..7] with the beacon's bytes. nonce[8..15] keep
                    // the local random bytes from send, so the cipher nonce is 8 beacon bytes
                    // followed by 8 local bytes.
                    bb.get(nonce, 0, 8);

                    // Calculate verification body
                    byte[] verBody = new byte[11];

                    verBody[0] = (byte) 0x7A;
                    verBody[1] = (byte) 0;
                    // configByte is an int, and the cast keeps its low 8 bits. The default 0xFF
                    // and a setter value of (byte) 0xFF both go out as 0xFF.
                    verBody[2] = (byte) configByte;

                    // The body is 3 command bytes plus the 8 local nonce bytes, 3 + 8 = 11.
                    System.arraycopy(nonce, 8, verBody, 3, 8);

                    // Write verification body
                    super.write(verBody, gatt);
                } else {
                    reportFailure();
                    // as in the verification step, a failed challenge releases the pause too
                    manager.setPaused(false);
                }
                break;
            case stepVerifySent:
                sessionKey = null;
                // The session cipher set in onCharacteristicWrite must decrypt this response. A
                // null result counts as failed authentication.
                byte[] decrypted = manager.getSession().decrypt(data);
                if (null != decrypted) {
                    // Only a verified session is published to SdkState and marks the manager busy.
                    // send cleared busy at the start.
                    SdkState.session = manager.getSession();
                    manager.setBusy(true);
                    if (manager.getConnectionParams() != null) {
                        manager.getConnectionParams().handleSetResult(true);
                    }
                } else {
                    // Authentication failed
                    byte[] revokeCmd = new byte[]{(byte) 0x7A, (byte) 2};
                    // The callback for this write arrives in stepVerifySent, where
                    // onCharacteristicWrite does nothing, so no further read follows.
                    super.write(revokeCmd, gatt);

                    manager.setSession(null);

                    reportFailure();
                }
                // Both outcomes of the verification step release the pause taken in send.
                manager.setPaused(false);
                break;
            default:
                // nothing to do
                break;
        }
    }

    /**
     * Method fired on a characteristic being successfully written to the beacon.  Initiates
     * read to retrieve response.
     *
     * @param gatt           GATT object with successful write
     * @param characteristic Characteristic that was written
     * @param status         status flag for characteristic
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        switch (currentStep) {
            case stepIdle:
                super.read(gatt);
                break;
            case stepChallengeSent:
                currentStep = stepVerifySent;
                // setSessionKey must be called before this point. sessionKey is cleared next, so
                // each handshake needs it set again.
                manager.setSession(new CcmCipher(nonce, sessionKey));
                sessionKey = null;
                super.read(gatt);
                break;
            case stepVerifySent:
                // nothing to do
                break;
        }
    }

    /**
     * Method to fire callback to communicate failure to programmer application.
     */
    private void reportFailure() {
        // Reports false only when connection params are present; otherwise the failure has no
        // callback.
        if (manager.getConnectionParams() != null) {
            manager.getConnectionParams().handleSetResult(false);
        }
    }

    /**
     * Method to execute a GATT write command to the beacon for handshake.
     *
     * @param gatt a reference to a currently open BLE gatt connection
     */
    @Override
    public void send(BluetoothGatt gatt) {
        // The queue stays paused for the whole exchange. Busy stays false until verification
        // succeeds.
        manager.setPaused(true);
        manager.setBusy(false);
        // each handshake starts from the first step
        currentStep = stepIdle;

        // Generate a random local nonce
        SecureRandom random = new SecureRandom();
        // 16 random bytes. The first 8 are later replaced by the beacon's nonce, and the last 8
        // are sent in the verification body.
        nonce = new byte[16];
        random.nextBytes(nonce);

        byte[] writeValue = new byte[1];
        writeValue[0] = (byte) 0x7A;

        // Both listeners are registered before the first write so that every callback of the
        // exchange reaches this command.
        manager.setCharacteristicWriteListener(this);
        manager.setCharacteristicReadListener(this);

        super.write(writeValue, gatt);
    }

    /**
     * The byte is sign-extended into the int field; only its low 8 bits are written.
     */
    public void setConfigByte(byte configByte) {
        this.configByte = configByte;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }
}
