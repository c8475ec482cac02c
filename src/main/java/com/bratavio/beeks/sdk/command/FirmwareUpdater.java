/*
 * Runs a firmware update over a GATT link by queuing write and read operations on the shared
 * command thread. send reads the device's image records, checkUpdateNeeded compares the revision
 * in the firmware file's header with the first record, and startFirmwareUpdate then sends a
 * 32-byte image record and checks the device's reply. After that, verifyHandler alternates batches
 * of data writes with state reads until the device reports the image valid. Each step reports a
 * status code to a ResponseHandler, and updateCallback turns those codes into progress, done or
 * failure broadcasts. setFirmwareData must run first, because it supplies the file and sets the
 * Idle state the update requires; the chained handlers share header, imageSize, startOffset and
 * bytesWritten.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.util2.CryptoUtils;
import com.bratavio.beeks.sdk.util.BeaconManager;
import com.bratavio.beeks.sdk.util.ByteConverter;
import com.bratavio.beeks.sdk.util.GattCommandThread;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class FirmwareUpdater extends GattCommand {
	/**
	 * configureLayout matches the first image's UUID against these: A, C, E and G select the first
	 * layout, and B, D, F and H select the second.
	 */
	private final String uuidGroupA = "B9D0A1B5-00AD-4BEF-B1FF-4E6EAEB5EB7F";
	private final String uuidGroupB = "B8D0BB43-CE26-4259-A147-1E1839E68C55";
	private final String uuidGroupC = "AAE43FB3-B278-4230-8B2E-6310EEDE6D96";

	private final String uuidGroupD = "6737E74F-6B9A-435C-B243-464E58831F79";
	private final String uuidGroupE = "e0535e42-262e-4a2e-aded-c9d9e98cbf90";
	private final String uuidGroupF = "c7cbfb58-5f90-4898-ab4e-6522bc082db2";
	private final String uuidGroupG = "D8AA276A-4BCB-4290-92CE-E01273F109D1";
	private final String uuidGroupH = "BBA61CD8-DF30-4818-BD69-0FF60E5AB22B";

	/**
	 * Percent carried by progress broadcasts: bytesWritten / imageSize * 99 while writing, so it
	 * stays below 100 until the finishing write succeeds and sets it to 100.
	 */
	private double progress;
	/**
	 * Null until setFirmwareData sets Idle; startFirmwareUpdate requires Idle and moves it to
	 * Initializing, and only a successful finish sets Idle again.
	 */
	private UpdateState state;
	private byte[] firmwareData;
	/**
	 * Records parsed from the device by readImageInfo; only the first is used to compare revisions
	 * and to choose the layout.
	 */
	private ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
	private FirmwareHeader header;
	/**
	 * Bytes to send; checkUpdateNeeded sets it to the file length less header.size, and
	 * configureLayout then replaces it with header.size + 16.
	 */
	private int imageSize;
	/**
	 * Index in firmwareData where sending begins, chosen by configureLayout.
	 */
	private int startOffset;
	/**
	 * Bytes queued so far; each chunk's address is this value plus 16.
	 */
	private int bytesWritten;
	/**
	 * The four ints sent before any data, either checksumN or checksumN2 depending on the layout.
	 */
	private int[] loadValues;
	/**
	 * Incremented by failed replies during the update and reset to zero only after the finishing
	 * write succeeds.
	 */
	private int errorCount;

	/**
	 * Turns status codes into broadcasts on the action named by label. 0 is ignored, 12288 reports
	 * progress, and 4369 reports completion; both carry the current progress value. The listed
	 * failure codes, and any GATT status of a failed link write or read, broadcast
	 * FIRMWARE_UPDATE_FAILS with the code itself as the value.
	 */
	private final ResponseHandler updateCallback = new ResponseHandler() {
		@Override
		public void handle(byte[] result, int status) {
			switch (status) {
				case 0:
					break;
				case 12288:
					Intent progress = new Intent(label);
					progress.putExtra
							("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
									BeaconEvent.FIRMWARE_UPDATE_PROGRESS);
					progress.putExtra(
							"com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE",
									FirmwareUpdater.this.progress);
					context.sendBroadcast(progress);
					break;
				case 4369:
					Intent doneMessage = new Intent(label);
					doneMessage.putExtra(
							"com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
							BeaconEvent.FIRMWARE_UPDATE_DONE);
					doneMessage.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE",
                            FirmwareUpdater.this.progress);
					context.sendBroadcast(doneMessage);
					break;
				default:
					// An unlisted code is logged and then, because there is no break, falls into
					// the failure branch below.
					Log.e("UpdateFirmware", "Status code unhandled please report it to examplecorp"+status);
				case 4352:
				case 4353:
				case 12289:
				case 12290:
				case 12293:
				case 12294:
				case 12295:
					BeaconManager.getInstance().setScanning(true);
					Intent error = new Intent(label);
					error.putExtra(
							"com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
							BeaconEvent.FIRMWARE_UPDATE_FAILS);
					error.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE",
                            status);
					context.sendBroadcast(error);
					break;
			}
		}
	};

	/**
	 * Reads the image records first, so the update check works on data just read from the device;
	 * a failed read goes straight to updateCallback as a failure.
	 */
	@Override
	public void send(BluetoothGatt mBluetoothGatt) {
		BeaconManager.getInstance().setScanning(true);
		readImageInfo(new ResponseHandler() {
			@Override
			public void handle(byte[] result, int status) {
				if (status == 0) {
					checkUpdateNeeded(updateCallback);
				} else {
					updateCallback.handle(result, status);
				}
			}
		});
	}

	/**
	 * Queues command 0x0C with no payload, which is written and then read back. The reply is
	 * parsed into images and callback gets 0, or gets 12289 when the reply is missing, failed,
	 * shorter than 33 bytes, or not one byte followed by whole 32-byte records. Example: 65 bytes
	 * passes as 1 + 2 × 32, while 64 fails. Returns 0 at once, before any reply arrives.
	 */
	public int readImageInfo(final ResponseHandler callback) {
		final ResponseHandler imageInfoHandler = new ResponseHandler() {
			@Override
			public void handle(byte[] result, int status) {
				if (result == null || status != BluetoothGatt.GATT_SUCCESS
						|| result.length < 33
						|| (((result.length - 1) & 31) != 0)) {
					callback.handle(null, 12289);
				} else {
					// Each record starts at i + 1 to skip the leading byte. The last step (i =
					// length - 1) finds fewer than 32 bytes and yields null. Each read replaces
					// the entries of the one before.
					images.clear();
					for (int i = 0; i < result.length; i += 32) {
						ImageInfo firmwareInfo = parseImageInfo(result, i + 1);
						// Records whose size byte is not 32 or whose type byte is not 1 also come
						// back null and are dropped.
						if (firmwareInfo != null) {
							images.add(firmwareInfo);
						}
					}

					callback.handle(null, 0);
				}
			}
		};

		final GattWriteOperation readCommand= new GattWriteOperation(manager, context, label, true, true, imageInfoHandler);
		readCommand.setHeaderAndPayload(new byte[]{0x0C}, null);
		manager.enqueueCommand(readCommand);
		return 0;
	}

	/**
	 * Reads one 32-byte record big-endian: size, type, index, a 16-byte UUID, swRevision,
	 * startAddress, sectorCount and two flag bytes, which add up to exactly 32. Returns null when
	 * fewer than 32 bytes remain after offset.
	 */
	private ImageInfo parseImageInfo(byte[] buffer, int offset) {
		ImageInfo info = null;
		byte[] uuid = new byte[16];

		if (buffer.length < offset + 32)
			return info;

		info = new ImageInfo();
		// wrap sets the position to offset and the limit to offset + 32, so the reads below start
		// at this record.
		ByteBuffer buff = ByteBuffer.wrap(buffer, offset, 32);
		info.size = buff.get();
		info.type = buff.get();
		if (info.size != 32 || 1 != info.type)
			return null;
		else {
			info.index = buff.getShort();
			buff.get(uuid);
			info.uuid = ByteConverter.uuidFromBytes(uuid, 0);
			info.swRevision = buff.getInt();
			info.startAddress = buff.getInt();
			info.sectorCount = buff.getShort();
			info.flagsA = buff.get();
			info.flagsB = buff.get();

			return info;
		}
	}

	/**
	 * Builds the same 32-byte layout that parseImageInfo reads, but writes optionalImageSize in
	 * the swRevision slot. Returns null when the UUID is missing or swRevision, startAddress or
	 * sectorCount is -1; passing -1 as optionalImageSize keeps the record's own revision.
	 */
	private ByteBuffer encodeImageInfo(ImageInfo imageInfo, int optionalImageSize, int headerSize) {
		ByteBuffer result;

		if (imageInfo.uuid == null) {
			return null;
		}

		if (-1 == imageInfo.swRevision) {
			return null;
		}

		if (-1 == optionalImageSize) {
			optionalImageSize = imageInfo.swRevision;
		}

		if (-1 == imageInfo.startAddress) {
			return null;
		}

		if (-1 == imageInfo.sectorCount) {
			return null;
		}

		result = ByteBuffer.allocate(32);
		// Ensure network byte order.
		result.order(ByteOrder.BIG_ENDIAN);

		result.put((byte) 32);// Image info size
		result.put((byte) 1); // Image info type

		result.putShort(imageInfo.index);
		result.put(ByteConverter.uuidToBytes(imageInfo.uuid));
		result.putInt(optionalImageSize);
		result.putInt(imageInfo.startAddress);
		result.putShort(imageInfo.sectorCount);
		result.put(imageInfo.flagsA);
		result.put(imageInfo.flagsB);

		return result;
	}

	/**
	 * Reports 12290 with no firmware data, 12293 with no device records and 12295 when no update
	 * is needed, and otherwise starts the update. An update needs a non-zero device revision below
	 * the file's: device 5 with file 6 updates, but device 6 with file 6, or device 0, gives
	 * 12295. With a null callback the refusals are silent.
	 */
	public void checkUpdateNeeded(final ResponseHandler callback) {
		if (firmwareData != null && firmwareData.length != 0) {
			if(images != null && images.size() != 0) {
				ImageInfo info = images.get(0);

				// Parsed here only for the revision check; startFirmwareUpdateV2 parses it again
				// into the field.
				FirmwareHeader header = new FirmwareHeader(firmwareData);
				imageSize = firmwareData.length - header.size;
				Log.e("FirmwareVersion", "Header revision:" + header.revision + " SwInfo Revision:"+info.swRevision);

				if (info.swRevision != 0 && header.revision > info.swRevision) {
					startFirmwareUpdate(callback);
				} else if (callback != null) {
					callback.handle(null, 12295);
				}
				return;

			} else if (callback != null) {
				callback.handle(null, 12293);
				return;
			}
		} else if (callback != null) {
			callback.handle(null, 12290);
			return;
		}
	}

	public enum UpdateState {
		Error, Idle, Initializing, Writing, Verifying, Success
	}

	/**
	 * Allowed only from Idle, so a call before setFirmwareData, or during a running update (state
	 * Initializing), reports 4352.
	 */
	public void startFirmwareUpdate(ResponseHandler callback) {
		Log.e("Firmware","startFirmwareUpdate");
		if (state != UpdateState.Idle || images == null) {
			if (callback != null) {
				callback.handle(null, 4352);
			}
			return;
		} else {
			state = UpdateState.Initializing;
			startFirmwareUpdateV2(callback);
		}
	}

	/**
	 * Re-parses the header into the shared field, picks the layout, then queues a chain where each
	 * handler queues the next step. The steps are: write the 32-byte image record (0x0C), read the
	 * reply (0x0E) and require ImageSelected, write the load values (0x0D), then read the state
	 * into verifyHandler. A layout error is passed to callback as its code.
	 */
	public void startFirmwareUpdateV2(ResponseHandler callback) {
		Log.e("Firmware","startFirmwareUpdateV2");
		if(images == null || images.size() == 0) {
			if(callback != null) {
				callback.handle(null, 12290);
			}
			return;
		}

		header = new FirmwareHeader(firmwareData);
		ImageInfo imageInfo = images.get(0);
		// The position of this buffer tracks how much of the file has been sent; the chunk loop in
		// verifyHandler advances it.
		final ByteBuffer buffer = ByteBuffer.wrap(firmwareData);
		int errorNumber = configureLayout();
		if (errorNumber == 0) {
			bytesWritten = 0;
			((Buffer) buffer).position(startOffset);

			// Runs after each state read while writing. A Writing reply sends the next batch and
			// reads again, so the device's replies pace the batches. Once every byte is sent, it
			// writes 0x0E 0x80 and reads again; an ImageValid reply then leads to the 0x0E 0x81
			// write and the reset.
			final ResponseHandler verifyHandler = new ResponseHandler() {
				@Override
				public void handle(byte[] result, int status) {
					if (status != BluetoothGatt.GATT_SUCCESS) {
						errorCount++;
						if (callback != null) {
							callback.handle(result, status);
						}
						return;
					} else if (result == null || result.length < 6) {
						errorCount++;
						if (callback != null) {
							callback.handle(result, 12293);
						}
						return;
					} else if (result[1] == ImageState.ImageValid.getCode()) {
						// No reply is read for this write, so callback gets the write status; with
						// updateCallback, status 0 broadcasts nothing, and the done broadcast
						// comes from resetDevice instead.
						GattWriteOperation firmwareDoneCommand= new GattWriteOperation(manager, context, label, true, false, new ResponseHandler() {

							@Override
							public void handle(byte[] result, int status) {
								if (status == BluetoothGatt.GATT_SUCCESS) {
									state = UpdateState.Idle;
									progress = 100;
									resetDevice();
									errorCount = 0;
								} else {
									errorCount++;
								}
								if (callback != null) {
									callback.handle(result, status);
								}
							}
						});
						firmwareDoneCommand.setHeaderAndPayload(new byte[]{0x0E}, new byte[]{(byte) 0x81});
						manager.enqueueCommand(firmwareDoneCommand);

						return;
					} else if (result[1] == ImageState.ImageError.getCode()) {
						errorCount++;
						if (callback != null) {
							callback.handle(result, 12294);
						}
						return;
					} else if (result[1] != ImageState.Writing.getCode()) {
						Log.e("FirmwareUpdate", "DeviceFirmwareState.Writing ");
						if(result != null) {
							Log.e("FirmwareUpdate", CryptoUtils.toHexString(result, 0, result.length, ",0x"));
						} else {
							Log.e("FirmwareUpdate", "Result is NULL");
						}
						errorCount++;
						if (callback != null) {
							callback.handle(result, 4353);
						}
						return;
					} else {

						int sizeLeft = imageSize - bytesWritten;
						if (sizeLeft == 0) {
							// Written and then read into this same handler, so the device's next
							// state reply decides the finish.
							GattWriteOperation firmwareDone = new GattWriteOperation(manager, context, label, true, true, this);
							firmwareDone.setHeaderAndPayload(new byte[]{0x0E}, new byte[]{(byte) 0x80});
                            manager.enqueueCommand(firmwareDone);
							return;
						} else {
                            // Smaller chunks for the last 4096 bytes of the image
                            int dataForNextRead = 0;
                            // Chosen once per batch. With imageSize 10000 the threshold is 5904,
                            // so the batch starting at 5760 still uses 48-byte chunks and ends at
                            // 6144, and later batches use 16. Images of 4096 bytes or less always
                            // use 48.
                            if (imageSize > 4096 && bytesWritten >= imageSize - 4096) {
                                dataForNextRead = 16;
                            } else {
                                dataForNextRead = 16 + 32;
                            }
                            // Send up to eight chunks, then read back the device state
                            for (int i = 0; i < 8 && sizeLeft != 0; i++) {
                                // The last chunk takes what is left: with 232 bytes left and
                                // 48-byte chunks, the batch sends four chunks of 48, then one of
                                // 40, and stops.
                                final int currentWriteSize = sizeLeft > dataForNextRead ? dataForNextRead : sizeLeft;
                                byte[] data = new byte[currentWriteSize];
                                buffer.get(data, 0, currentWriteSize);

                                ByteBuffer dataRequest = ByteBuffer.allocate(currentWriteSize + 4);
                                // The address is computed before bytesWritten grows, so it points
                                // at the start of this chunk.
                                byte[] address = ByteConverter.intToBytes(bytesWritten + 16);
                                dataRequest.put(address);
                                dataRequest.put(data);

                                // Queued without a callback or a reply; the state read below is
                                // queued only after the whole batch.
                                GattWriteOperation sendFirmwareData = new GattWriteOperation(manager, context, label, true, false, null);
                                sendFirmwareData.setHeaderAndPayload(new byte[]{0x0D}, dataRequest.array());
                                manager.enqueueCommand(sendFirmwareData);

                                sizeLeft -= currentWriteSize;
                                bytesWritten += currentWriteSize;
                            }
                            // Scaled to 99, so 5000 of 10000 bytes gives 49.5.
                            progress = (float) bytesWritten / (float) imageSize * 99;

                            GattWriteOperation notifyVerifyFinished = new GattWriteOperation(manager, context, label, true, true, this);
                            notifyVerifyFinished.setHeaderAndPayload(new byte[]{0x0E}, null);
                            manager.enqueueCommand(notifyVerifyFinished);

							// 12288 makes updateCallback broadcast the new progress value.
							if (callback != null) {
								callback.handle(result, 12288);
							}
							return;
						}
					}
				}
			};

			Log.e("Firmware", "startFirmwareUpdateV2 before getFirmwareHeaderFromInfo");
			// The device's first record supplies every field except the revision slot, which gets
			// header.revision; the -1 checks apply to that record.
			ByteBuffer firmwareHeaderBuffer = encodeImageInfo(imageInfo, header.revision, header.size+16);
			Log.e("Firmware","startFirmwareUpdateV2 before FirmwareLoadList");

			// Written without reading a reply, so this handler runs on the write result, and only
			// its status is checked.
			final GattWriteOperation firmwareLoadList = new GattWriteOperation(manager, context, label, true, false, new ResponseHandler() {
				@Override
				public void handle(byte[] result, int status) {
					Log.e("Firmware","*******startFirmwareUpdateV2 into FirmwareLoadList");
					if(result != null) {
						Log.e("FirmwareUpdate", CryptoUtils.toHexString(result, 0, result.length, ",0x"));
					} else {
						Log.e("FirmwareUpdate", "Result is NULL");
					}
					if (status != BluetoothGatt.GATT_SUCCESS) {
						if(callback != null) {
							callback.handle(result, status);
						}
						return;
					}

					// 0x0E with no payload is written and then read; the second byte of the reply
					// is the device state.
					final GattWriteOperation firmwareLoadCommand =  new GattWriteOperation(manager, context, label, true, true, new ResponseHandler() {
						@Override
						public void handle(byte[] loadListResponse, int status) {
							Log.e("Firmware","******startFirmwareUpdateV2 into firmwareLoadCommand");
							if(loadListResponse != null) {
								Log.e("FirmwareUpdate", "LOAD LIST COMMAND RESPONSE: "+CryptoUtils.toHexString(loadListResponse, 0, loadListResponse.length, ",0x"));
							} else {
								Log.e("FirmwareUpdate", "Result is NULL");
							}
							if (status != BluetoothGatt.GATT_SUCCESS) {
								Log.e("FirmwareUpdate", "STATUS: "+status);
								if(loadListResponse != null) {
									Log.e("FirmwareUpdate", CryptoUtils.toHexString(loadListResponse, 0, loadListResponse.length, ",0x"));
								} else {
									Log.e("FirmwareUpdate", "Result is NULL");
								}
								if (callback != null) {
									callback.handle(loadListResponse, 4353);
								}
								return;
							}

							if (loadListResponse == null || loadListResponse.length < 6) {
								Log.e("FirmwareUpdate", "LOAD LIST COMMAND Result length < 6");
								if (callback != null) {
									callback.handle(loadListResponse, 4353);
								}
								return;
							}

							// The load list must be acknowledged with ImageSelected in loadListResponse[1];
							// any other state is reported as 4353.
							if (loadListResponse[1] != ImageState.ImageSelected.getCode()) {
								Log.e("FirmwareUpdate", "Result IMAGE SELECTED ");
								if (callback != null) {
									callback.handle(loadListResponse, 4353);
								}
								return;
							}

							// Twenty little-endian bytes: a zero in the 4-byte slot where data
							// chunks put bytesWritten + 16, then loadValues, whose four ints fill
							// the rest exactly.
							ByteBuffer loadCommand = ByteBuffer.allocate(20);
							loadCommand.order(ByteOrder.LITTLE_ENDIAN);
							loadCommand.putInt(0);

							for(int i = 0; i < loadValues.length; i++) {
								loadCommand.putInt(loadValues[i]);
							}

							GattWriteOperation firmwareLoadGattCommand = new GattWriteOperation(manager, context, label, true, false, null);
							firmwareLoadGattCommand.setHeaderAndPayload(new byte[]{0x0D}, loadCommand.array());
							Log.e("FirmwareUpdate", "Load command");
							manager.enqueueCommand(firmwareLoadGattCommand);

							Log.e("FirmwareUpdate", "Read Load command");
							GattWriteOperation firmwareReadGattCommand= new GattWriteOperation(manager, context, label, true, true, verifyHandler);
							firmwareReadGattCommand.setHeaderAndPayload(new byte[]{0x0E}, null);
							manager.enqueueCommand(firmwareReadGattCommand);
						}
					});

					firmwareLoadCommand.setHeaderAndPayload(new byte[]{0x0E}, null);
					manager.enqueueCommand(firmwareLoadCommand);
				}
			});

			// The record is sent after the single 0x0C header byte, since both operations combine
			// header and payload.
			byte[] array = firmwareHeaderBuffer.array();
			firmwareLoadList.setHeaderAndPayload(new byte[]{0x0C}, array);
			Log.e("FirmwareUpdate", "LOAD LIST COMMAND: "+CryptoUtils.toHexString(array, 0, array.length, ",0xb"));
			manager.enqueueCommand(firmwareLoadList);

		} else {
			if (callback != null) {
				callback.handle(null, errorNumber);
			}
			return;
		}
	}

	/**
	 * Uses the first record's UUID to set startOffset, imageSize and loadValues from the shared
	 * header, so header must be set before this call; an unknown UUID returns 12293. Both layouts
	 * send header.size + 16 bytes. With baseOffset 112 and size 1000, the first layout starts at
	 * 1112 and the second at 2128, size + 16 further on.
	 */
	public int configureLayout() {
		int errorNumber;
		final UUID uuid = images.get(0).uuid;
		if (uuid.equals(UUID.fromString(uuidGroupA)) ||
				uuid.equals(UUID.fromString(uuidGroupE)) ||
				uuid.equals(UUID.fromString(uuidGroupC)) ||
				uuid.equals(UUID.fromString(uuidGroupG))) {
			startOffset = header.baseOffset + header.size;
			imageSize = header.size + 16;
			loadValues = header.checksumN;
			return 0;
		}

		if (uuid.equals(UUID.fromString(uuidGroupB)) ||
				uuid.equals(UUID.fromString(uuidGroupD)) ||
				uuid.equals(UUID.fromString(uuidGroupF)) ||
				uuid.equals(UUID.fromString(uuidGroupH))) {
			startOffset = header.baseOffset + header.size*2+16;
			imageSize = header.size + 16;
			loadValues = header.checksumN2;
			return 0;
		}

		return 12293;
	}

	/**
	 * Writes 0x1E 0x55 without reading a reply. Whatever the write status, the done broadcast
	 * follows, and a Timer thread queues a disconnect 3000 ms later.
	 */
	private void resetDevice() {
		final GattWriteOperation resetCommand = new GattWriteOperation(manager, context, label, true, false, new ResponseHandler() {
			@Override
			public void handle(byte[] data, int status) {
				if (updateCallback != null) {
					updateCallback.handle(data, 4369);
				}
				new Timer().schedule(
						new TimerTask() {
							@Override
							public void run() {
								DisconnectCommand disconnectCommand = new DisconnectCommand(manager, context, label);
								manager.enqueueCommand(disconnectCommand);
							}
						},
						3000
				);
			}
		});
		resetCommand.setHeaderAndPayload(new byte[]{0x1E}, new byte[]{0x55});
		manager.enqueueCommand(resetCommand);
	}

	public FirmwareUpdater(GattCommandThread manager, Context context, String label) {
		super(manager, context, label);
	}

	/**
	 * Possible device Firmware states.
	 */
	public enum ImageState {
		Idle((byte) 0),
		ImageSelected((byte) 1),
		Writing((byte) 2),
		WriteError((byte) 3),
		ImageValid((byte) 4),
		ImageError((byte) 5),
		Disconnecting((byte) 6),
		Busy((byte) 7);

		private byte code;

		private ImageState(byte code) {
			this.code = code;
		}

		/**
		 * The byte is widened to int, so comparing it with a reply byte such as result[1] matches
		 * by value for these small codes.
		 */
		public int getCode() {
			return code;
		}
	}

	/**
	 * Parses the start of the firmware file little-endian: size, revision, two extra words and six
	 * four-int arrays. That is 28 ints, or 112 bytes, the same as baseOffset. A shorter file makes
	 * the getInt calls throw.
	 */
	private class FirmwareHeader {
		private int size;
		private int revision;
		private int[] extraWords;
		private int[] checksumEmpty;
		private int[] checksum;
		private int[] checksumEmptyN;
		private int[] checksumN;
		private int[] checksumEmptyN2;
		private int[] checksumN2;
		private int baseOffset = 0x70;

		private FirmwareHeader(byte[] data) {
			ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			size = buffer.getInt();
			revision = buffer.getInt();
			extraWords = new int[] {
					buffer.getInt(),
					buffer.getInt() };
			checksumEmpty = new int[] {
					buffer.getInt(),
					buffer.getInt(),
					buffer.getInt(),
					buffer.getInt() };
			checksum = new int[] {
					buffer.getInt(),
					buffer.getInt(),
					buffer.getInt(),
					buffer.getInt() };
			checksumEmptyN = new int[] {
					buffer.getInt(),
					buffer.getInt(),
					buffer.getInt(),
					buffer.getInt() };
			checksumN = new int[] {
					buffer.getInt(),
					buffer.getInt(),
					buffer.getInt(),
					buffer.getInt() };
			checksumEmptyN2 = new int[] {
					buffer.getInt(),
					buffer.getInt(),
					buffer.getInt(),
					buffer.getInt() };
			checksumN2 = new int[] {
					buffer.getInt(),
					buffer.getInt(),
					buffer.getInt(),
					buffer.getInt() };
		}

		/**
		 * Shows size, revision and the six arrays in hex; extraWords and baseOffset are not
		 * included.
		 */
		@Override
		public String toString() {
			return new StringBuffer().append("Size: ")
					.append(size)
					.append(" Revision: ")
					.append(revision)
					.append(" Checksum_empty: ")
					.append(String.format("%x %x %x %x", checksumEmpty[0], checksumEmpty[1],
							checksumEmpty[2], checksumEmpty[3]))
					.append(" Checksum: ")
					.append(String.format("%x %x %x %x", checksum[0], checksum[1], checksum[2],
							checksum[3])).append(" checksum_empty_n: ")
					.append(String.format("%x %x %x %x", checksumEmptyN[0], checksumEmptyN[1],
							checksumEmptyN[2], checksumEmptyN[3]))
					.append(" checksum_n: ")
					.append(String.format("%x %x %x %x", checksumN[0], checksumN[1], checksumN[2],
							checksumN[3])).append(" checksum_empty_n2: ")
					.append(String.format("%x %x %x %x", checksumEmptyN2[0], checksumEmptyN2[1],
							checksumEmptyN2[2], checksumEmptyN2[3]))
					.append(" checksum_n2: ")
					.append(String.format("%x %x %x %x", checksumN2[0], checksumN2[1],
							checksumN2[2], checksumN2[3])).toString();
		}
	}

	/**
	 * One device image record as read by parseImageInfo, which fills index right after size and
	 * type.
	 */
	private class ImageInfo {
		private byte size;
		private byte type;
		private UUID uuid;
		private int swRevision;
		private int startAddress;
		private short sectorCount;
		private byte flagsA;
		private byte flagsB;
		private short index;

		@SuppressWarnings("unused")
		private short reserved1 = 1;
		@SuppressWarnings("unused")
		private short reserved2 = 1;
		@SuppressWarnings("unused")
		private short reserved3 = 1;
		@SuppressWarnings("unused")
		private short reserved4 = 1;
		@SuppressWarnings("unused")
		private short reserved5 = 1;
		@SuppressWarnings("unused")
		private short reserved6 = 1;
	}

	/**
	 * Must be called before send: it supplies the file that the revision check and header parsing
	 * read, and it sets state to Idle so startFirmwareUpdate can proceed.
	 */
	public void setFirmwareData(byte[] firmwareData) {
		this.firmwareData = firmwareData;
		state = UpdateState.Idle;
	}

}
