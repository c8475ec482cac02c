package com.bratavio.beeks.sdk.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Helper class for converting bytes into different types, also used in converting
 * other type back into bytes
 *
 */
public class ByteConverter {

	/**
	 * Ask the byte converter to generate a UUID from the bytes
	 * in <code>bytes</code> starting from <code>offset</code>
	 *
	 * @param bytes
	 * 		the array of bytes to parse a UUID
	 *
	 * @param offset
	 * 		the offset, or start of the UUID in the bytes
	 *
	 * @return
	 * 		the UUID made from the bytes
	 */

	public static UUID uuidFromBytes(byte[] bytes, int offset) {
		// Reads 16 bytes from offset, big-endian, with the first 8 forming the high half. Needs
		// bytes.length >= offset + 16, otherwise ArrayIndexOutOfBoundsException.
		long msb = 0;
		long lsb = 0;
		for (int i = 0; i < 8; i++)
			msb = (msb << 8) | (bytes[offset + 0 + i] & 0xff);
		for (int i = 0; i < 8; i++)
			lsb = (lsb << 8) | (bytes[offset + 8 + i] & 0xff);
		return new UUID(msb, lsb);
	}

	/**
	 * Inverse of uuidFromBytes, with the high half written first.
	 */
	public static byte[] uuidToBytes(UUID uuid) {
		byte[] b = new byte[16];
		ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.BIG_ENDIAN);
		bb.rewind();
		bb.putLong(uuid.getMostSignificantBits())
		.putLong(uuid.getLeastSignificantBits());
		return b;
	}

	/**
	 * Big-endian, so 1 becomes {0, 0, 0, 1}.
	 */
	public static byte[] intToBytes(int i) {
		byte[] b = new byte[4];
		ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.BIG_ENDIAN);
		bb.rewind();
		bb.putInt(i);
		return b;
	}
}
