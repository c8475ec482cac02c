/*
 * Reads the device's data log through a chain of GattWriteOperations, each enqueued from the
 * previous one's response handler: system time, then log info, then each log block in 16-byte
 * chunks. The collected blocks become DataLogBlock objects stamped with the time info and are
 * broadcast as READ_DATA_LOG, after which a start-logging operation is enqueued. A failure in the
 * time or info step broadcasts a null list instead. timeInfo, logInfo and logBlocks are shared
 * across these callbacks, so readLogBlock needs logInfo already filled, and broadcastDataLog is
 * where the command thread is unpaused.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.datalog.DataLogBlock;
import com.bratavio.beeks.sdk.util2.CryptoUtils;
import com.bratavio.beeks.sdk.util.GattCommandThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ReadDataLogCommand extends GattCommand {
    private boolean active = false;

    /**
     * Collects each finished block across recursive readLogBlock calls; send does not clear it.
     */
    private List<byte[]> logBlocks = new ArrayList<>();

    private TimeInfo timeInfo;
    private LogInfo logInfo;
    private LogData logData;

    public ReadDataLogCommand(GattCommandThread manager, Context context, String label) {
        super(manager, context, label);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        // Nesting the callbacks fixes the order: the block reader needs logInfo, and the block
        // conversion needs timeInfo.
        readSystemTime(new Callback<TimeInfo>() {
            @Override
            public void onSuccess(TimeInfo data) {
                timeInfo = data;
                Log.e("SystemTime", "Response ok");
                readLogInfo(new Callback<LogInfo>() {
                    @Override
                    public void onSuccess(LogInfo data) {
                        logInfo = data;
                        Log.e("DataLogInfo", "Response ok");
                        readLogBlock((byte) 0, (byte) 0, null, false, new Callback<LogData>() {
                            @Override
                            public void onSuccess(LogData data) {
                                logData = data;
                                Log.e("ReadDataLog", "done reading......");
                                List blocks = data.getBlocks();
                                ArrayList<DataLogBlock> dataLogList = new ArrayList();
                                for (Object block : blocks) {
                                    if (block != null) {
                                        // Null entries (a block completed with no data) are
                                        // skipped; each kept block is stamped with the startup
                                        // index and elapsed seconds from the time read.
                                        dataLogList.add(new DataLogBlock((byte[]) block, timeInfo.startupIndex, timeInfo.getElapsedSeconds()));
                                    }
                                }

                                broadcastDataLog(dataLogList);
                                // Logging is restarted after the broadcast, with no callback, so
                                // its reply is only logged.
                                startLogging(null);
                            }

                            @Override
                            public void onFailure() {
                                Log.e("ReadDataLog", "Response fail");
                                broadcastDataLog(null);
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        Log.e("DataLogInfo", "Response fail");
                        broadcastDataLog(null);
                    }
                });
            }

            @Override
            public void onFailure() {
                Log.e("SystemTime", "Response fail");
                broadcastDataLog(null);
            }
        });
    }

    public void broadcastDataLog(ArrayList<DataLogBlock> data) {
        Intent intent = new Intent(label);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.READ_DATA_LOG);
        // The success flag is simply whether a list was given; failures send a null list under
        // RETURNING_VALUE.
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", data != null);
        intent.putParcelableArrayListExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", false);
        context.sendBroadcast(intent);

        // resume running
        manager.setPaused(false);
    }

    public void readSystemTime(Callback<TimeInfo> callback) {
        GattWriteOperation getSystimeReadOperation = new GattWriteOperation(manager, context, label, true, true, new ResponseHandler() {
            @Override
            public void handle(byte[] data, int status) {
                // Needs at least 17 bytes. The layout is: byte 0 skipped, little-endian ints at
                // 1-4 (device time), 5-8 (skipped) and 9-12 (startup index). getInt is signed, so
                // a time with bit 31 set becomes negative here.
                if (data != null && data.length >= 17) {
                    ByteBuffer buffer = ByteBuffer.wrap(data);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);

                    buffer.get();
                    // device time, then sequence number: 32-bit ints, as TimeSyncCommand reads them
                    long beaconTime = buffer.getInt();
                    buffer.getInt();
                    int currentStartupIndex = data.length > 9 ? buffer.getInt() : 0;
                    long timestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                    // Host clock in seconds minus the device time; for example, 5000 minus 1000
                    // gives 4000.
                    long elapsedSeconds = timestamp - beaconTime;
                    Log.e("SystemTime", "" + elapsedSeconds + " currentStartupIndex:" + currentStartupIndex + " beacontime:" + TimeUnit.MILLISECONDS.toSeconds(beaconTime) + " timestamp:" + timestamp);
                    if (callback != null) {
                        callback.onSuccess(new TimeInfo(beaconTime, currentStartupIndex, elapsedSeconds));
                    }
                } else {
                    Log.e("SystemTime", "Error reading teh time");
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        });
        // The system time request is the single header byte 16 with no payload.
        byte[] header = new byte[]{16};
        getSystimeReadOperation.setHeaderAndPayload(header, null);
        manager.enqueueCommand(getSystimeReadOperation);
    }

    public void readLogInfo(Callback<LogInfo> callback) {
        GattWriteOperation infoOperation = new GattWriteOperation(manager, context, label, true, true, new ResponseHandler() {
            @Override
            public void handle(byte[] data, int status) {
                Log.e("logInfo?", data != null ? CryptoUtils.toHexString(data, 0, data.length, "") : "null");
                // Needs at least 6 bytes: little-endian short network id (read but unused), short
                // version, then one byte each for block count and last block index.
                if (data != null && data.length >= 6) {
                    ByteBuffer buffer = ByteBuffer.wrap(data);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);

                    short networkId = buffer.getShort();
                    short version = buffer.getShort();
                    byte numberOfBlocks = buffer.get();
                    byte lastBlock = buffer.get();
                    Log.e("readLog?", "Version:" + version + " numberOfBlocks:" + numberOfBlocks + " lastBlock:" + lastBlock);
                    if (callback != null) {
                        callback.onSuccess(new LogInfo(version, numberOfBlocks, lastBlock));
                    }

                } else {
                    Log.e("readLog?", "Error: true");
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        });

        byte[] payload = new byte[]{1};
        // Empty header with payload {1}; the reply is decoded by the handler above.
        infoOperation.setHeaderAndPayload(new byte[]{}, payload);
        manager.enqueueCommand(infoOperation);
    }

    public void readLogBlock(byte index, byte offset, byte[] newData, boolean hasError, Callback<LogData> callback) {
        Log.e("Reading", "index:" + index + " , offset:" + offset);
        // Reading stops on error or once the stored block count exceeds the last block index: with
        // lastBlock 2, it stops after three blocks (0, 1, 2), and a signed lastBlock of -1 stops
        // at once. Even the error path reports onSuccess with whatever was collected, and a null
        // callback just returns.
        if (hasError || logInfo.getLastBlock() < logBlocks.size()) {
            Log.e("Read?", "Read done.................... Logs size:" + logBlocks.size() + " last block:" + logInfo.getLastBlock());
            if (callback != null) {
                callback.onSuccess(new LogData(logBlocks));
                return;
            }
            return;
        }
        // offset wrapped past 240: the current block is complete, move on to the next one
        if (offset == -16) {
            offset = 0;
            index = (byte) (index + 1);
            logBlocks.add(newData);
            newData = null;
        }
        final byte blockOffset = offset;
        final byte blockIndex = index;
        final byte[] pastData = newData;
        // Request bytes: 4, block index, offset within the block, and 16, the same step that the
        // offset advances by.
        byte[] payload = new byte[]{4, index, offset, 16};

        GattWriteOperation logBlockOperation = new GattWriteOperation(manager, context, label, true, true, new ResponseHandler() {
            @Override
            public void handle(byte[] data, int status) {
                // A null or short reply ends reading through the error path, which still delivers
                // the blocks gathered so far.
                if (data == null || data.length < 3) {
                    Log.e("read?", "no data log to read");
                    readLogBlock((byte) 0, (byte) 0, null, true, callback);
                } else {
                    byte blockStatus;
                    byte[] pastDataHolder = pastData;
                    byte nextBlock = blockIndex;
                    byte nextOffset = blockOffset;
                    ByteBuffer buffer = ByteBuffer.wrap(data);
                    // The first two reply bytes are skipped; the third is a status byte.
                    buffer.get();
                    buffer.get();
                    blockStatus = buffer.get();
                    // A status-only reply either ends reading (status 240 or more, compared
                    // unsigned) or stores the current block and moves to the next index at offset
                    // 0; for example, status 5 advances from block 0 to block 1.
                    if (data.length == 3) {
                        if ((blockStatus & 0xFF) >= 240) {
                            nextBlock = (byte) 0;
                            nextOffset = (byte) 0;
                            readLogBlock(nextBlock, nextOffset, null, true, callback);
                        } else {
                            logBlocks.add(pastData);
                            pastDataHolder = null;
                            nextBlock = (byte) (nextBlock + 1);
                            nextOffset = (byte) 0;
                            readLogBlock(nextBlock, nextOffset, pastDataHolder, false, callback);
                        }
                    } else if (data.length <= 3) {
                        nextBlock = (byte) 0;
                        nextOffset = (byte) 0;
                        readLogBlock(nextBlock, nextOffset, null, true, callback);
                    } else {
                        // Data after the 3-byte header is appended to the block so far, so two
                        // 16-byte chunks make a 32-byte block.
                        byte[] newDataHolder = Arrays.copyOfRange(data, 3, data.length);
                        if (pastData != null) {
                            byte[] combined = new byte[(newDataHolder.length + pastDataHolder.length)];
                            System.arraycopy(pastDataHolder, 0, combined, 0, pastDataHolder.length);
                            System.arraycopy(newDataHolder, 0, combined, pastDataHolder.length, newDataHolder.length);
                            pastDataHolder = combined;
                        } else {
                            pastDataHolder = newDataHolder;
                        }
                        nextOffset = (byte) (nextOffset + 16);
                        readLogBlock(nextBlock, nextOffset, pastDataHolder, false, callback);
                    }
                }
            }
        });
        // Block reads use header byte 43 with the four-byte request above.
        logBlockOperation.setHeaderAndPayload(new byte[]{43}, payload);
        manager.enqueueCommand(logBlockOperation);
    }

    public void startLogging(Callback<byte[]> callback) {
        GattWriteOperation startLoggingOperation = new GattWriteOperation(manager, context, label, true, true, new ResponseHandler() {
            @Override
            public void handle(byte[] data, int status) {
                Log.e("started?", data != null ? CryptoUtils.toHexString(data, 0, data.length, "") : "null");
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }
        });
        // Empty header with payload {1}; the reply is only logged and handed to the callback.
        startLoggingOperation.setHeaderAndPayload(new byte[]{}, new byte[]{1});
        manager.enqueueCommand(startLoggingOperation);
    }

    /**
     * Filled by readSystemTime; the outer class reads startupIndex directly and elapsedSeconds
     * through its getter, while beaconTime is kept but not read.
     */
    private class TimeInfo {
        private long beaconTime;
        private int startupIndex;
        private long elapsedSeconds;

        public TimeInfo(long beaconTime, int startupIndex, long elapsedSeconds) {
            this.beaconTime = beaconTime;
            this.startupIndex = startupIndex;
            this.elapsedSeconds = elapsedSeconds;
        }

        public long getElapsedSeconds() {
            return this.elapsedSeconds;
        }
    }

    /**
     * lastBlock ends the block loop in readLogBlock; version and numberOfBlocks are stored but not
     * read.
     */
    private class LogInfo {
        private byte lastBlock;
        private short version;
        private byte numberOfBlocks;

        public LogInfo(short version, byte numberOfBlocks, byte lastBlock) {
            this.version = version;
            this.numberOfBlocks = numberOfBlocks;
            this.lastBlock = lastBlock;
        }

        public byte getLastBlock() {
            return lastBlock;
        }
    }

    /**
     * Wraps the logBlocks list passed in by readLogBlock; no copy is made.
     */
    private class LogData {
        private List<byte[]> blocks;

        public LogData(List<byte[]> blocks) {
            this.blocks = blocks;
        }

        public List<byte[]> getBlocks() {
            return blocks;
        }
    }

    /**
     * The time and info handlers each call exactly one of these per response; the block reader and
     * startLogging only ever call onSuccess.
     */
    private interface Callback<T> {
        void onFailure();

        void onSuccess(T data);
    }
}
