package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.util.GattCommandThread;

/**
 * Class to handle GATT commands for motion configuration.
 */
public class MotionConfigCommand extends GattCommand {
    /**
     * Reference to the GattCommandThread object for the connected beacon.
     */
    private GattCommandThread connection;

    /**
     * Command that writes the motion configuration.
     */
    private AccelConfigCommand motionConfig;

    /**
     * Command that is run before the motion configuration is written.
     */
    private TxIntervalCommand motionReader;

    /**
     * Public constructor for MotionConfigCommand class.
     *
     * @param connection beacon connection for command.
     * @param context    application context in which command is executed.
     * @param label      label for receiving  broadcasting intents.
     */
    public MotionConfigCommand(GattCommandThread connection, Context context, String label) {
        super(connection, context, label);
        this.connection = connection;
    }

    /**
     * Method to execute a GATT write command to the beacon.  Enqueues the reader command and,
     * once it returns a value, the motion configuration command.
     *
     * @param gatt a reference to a currently open BLE gatt connection
     */
    @Override
    public void send(BluetoothGatt gatt) {
        // send writes nothing itself; it chains two queued commands. setMotionReader and
        // setMotionConfig must both be called first, or the chain throws.
        motionReader.setListener(new ResponseHandler() {
            @Override
            public void handle(byte[] resp, int status) {
                // A null reader response ends the chain. The configuration is not enqueued,
                // nothing is broadcast and this chain does not release the pause.
                if (null != resp) {
                    motionConfig.setCallback(new ResponseHandler() {
                        @Override
                        public void handle(byte[] resp, int status) {
                            Intent i = new Intent(label);
                            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.MOTION_CONFIGURATION);
                            // Correct here only means the response is non-null; its content is not
                            // checked.
                            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", resp != null);
                            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", resp);
                            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", false);
                            context.sendBroadcast(i);

                            // This is the only place the chain releases the pause, after the
                            // configuration response.
                            connection.setPaused(false);
                        }
                    });
                    connection.enqueueCommand(motionConfig);
                }
            }
        });
        // The reader is queued first. The configuration is queued from the reader's handler, so it
        // always runs after the reader's response.
        connection.enqueueCommand(motionReader);
    }

    /**
     * Set Accel Config command.
     *
     * @param cmd command object.
     */
    public void setMotionConfig(AccelConfigCommand cmd) {
        this.motionConfig = cmd;
    }

    /**
     * Set command object that runs before the motion configuration.
     *
     * @param motionReader command object.
     */
    public void setMotionReader(TxIntervalCommand motionReader) {
        this.motionReader = motionReader;
    }
}
