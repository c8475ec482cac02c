/*
 * Runs a password change as a chain of other commands enqueued on the same command thread, each
 * step's outcome arriving in one of the handle methods. send enqueues either a PresetKeyCommand
 * (null or empty password) or a FlagCheckCommand. Each handler then enqueues the next step or
 * resumes the thread and broadcasts a failed PASSWORD_CHANGE. The key field carries the derived
 * key from derivePasswordKey to the ChallengeCommand built in handleKeyResult.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.util2.CryptoUtils;
import com.bratavio.beeks.sdk.util.GattCommandThread;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public class PasswordChangeCommand extends GattCommand {

    private String password;
    /**
     * Stays null until derivePasswordKey succeeds; handleKeyResult passes whatever it holds to the
     * challenge.
     */
    private byte[] key;

    public PasswordChangeCommand(GattCommandThread manager, Context context, String label) {
        super(manager, context, label);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        try {
            manager.setConnectionParams(this);

            // A null or empty password skips verification and goes straight to a preset key write
            // with selectPayload(false); any other password is verified first.
            if (password == null || password.isEmpty()) {
                PresetKeyCommand keyCommand = new PresetKeyCommand(manager, context, label);
                keyCommand.selectPayload(false);
                manager.enqueueCommand(keyCommand);
            } else {
                FlagCheckCommand verify = new FlagCheckCommand(manager, context, label);
                manager.enqueueCommand(verify);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the preset key is read back in reading mode; on failure the password-derived key
     * is written directly and the thread resumed.
     */
    public void handleVerifyResult(boolean result) {
        if (result) {
            PresetKeyCommand keyCommand = new PresetKeyCommand(manager, context, label);
            keyCommand.selectPayload(false);
            keyCommand.setReading(true);
            manager.enqueueCommand(keyCommand);
        } else {
            derivePasswordKey();
            manager.setPaused(false);
        }
    }

    public void handleSetResult(boolean result) {
        if (result) {
            ConfirmCommand confirm = new ConfirmCommand(manager, context, label);
            manager.enqueueCommand(confirm);
        } else {
            manager.setPaused(false);
            broadcastPasswordResult(false);
        }
    }

    /**
     * A successful key step starts the challenge with the derived key and config byte 4; failure
     * resumes the thread and reports false.
     */
    public void handleKeyResult(boolean result) {
        if (result) {
            ChallengeCommand challenge = new ChallengeCommand(manager, context, label);
            challenge.setSessionKey(key);
            challenge.setConfigByte((byte) 4);
            manager.enqueueCommand(challenge);
        } else {
            manager.setPaused(false);
            broadcastPasswordResult(false);
        }
    }

    /**
     * On success the thread is resumed first and a preset key write with selectPayload(true)
     * follows.
     */
    public void handleResetResult(boolean result) {
        if (result) {
            manager.setPaused(false);
            PresetKeyCommand keyCommand = new PresetKeyCommand(manager, context, label);
            keyCommand.selectPayload(true);
            manager.enqueueCommand(keyCommand);
        } else {
            manager.setPaused(false);
            broadcastPasswordResult(false);
        }
    }

    /**
     * Only a successful key step leads on to key derivation; any other outcome, including success
     * with isKey false, ends the change by broadcasting result.
     */
    public void handleOutcome(boolean result, boolean isKey) {

        manager.setPaused(false);

        if (isKey && result) {
            derivePasswordKey();
        } else {
            broadcastPasswordResult(result);
        }
    }

    public void derivePasswordKey() {
        try {
            PayloadWriteCommand write = new PayloadWriteCommand(manager, context, label);
            key = CryptoUtils.deriveKey(password.toCharArray(), new byte[]{0, 0, 0, 0, 0, 0});
            write.setPayload(key);
            manager.enqueueCommand(write);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the success flag is sent; no payload accompanies the result.
     */
    public void broadcastPasswordResult(boolean result) {
        if (result) {
            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.PASSWORD_CHANGE);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
            context.sendBroadcast(intent);
        } else {
            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.PASSWORD_CHANGE);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", false);
            context.sendBroadcast(intent);
        }
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
