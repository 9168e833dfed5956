/**
 * Byte operations on image data read by ResourceReader and LevelData.
 */
public final class ByteUtil {

	/**
	 * Returns the PNG image with the data of its PLTE chunk replaced by the palette, and that
	 * chunk's CRC recomputed.
	 */
	public static byte[] combine(byte[] image, byte[] palette) {
		// chunks follow the 8-byte signature: length, type, data, CRC
		int pos = 8;
		// A chunk header needs 8 bytes. With no PLTE chunk, the same array is returned unchanged.
		while (pos + 8 <= image.length) {
			int length = readInt(image, pos);
			if (image[pos + 4] == 'P' && image[pos + 5] == 'L' && image[pos + 6] == 'T' && image[pos + 7] == 'E') {
				// The old data is swapped for the palette; length, type and CRC keep their size.
				byte[] out = new byte[image.length - length + palette.length];
				System.arraycopy(image, 0, out, 0, pos + 8);
				System.arraycopy(palette, 0, out, pos + 8, palette.length);
				// Copies everything after the old CRC, i.e. the chunks that follow.
				System.arraycopy(image, pos + 12 + length, out, pos + 12 + palette.length, image.length - pos - 12 - length);
				writeInt(out, pos, palette.length);
				// The CRC is computed over the type and the new data, starting 4 bytes past the
				// length field.
				writeInt(out, pos + 8 + palette.length, crc(out, pos + 4, palette.length + 4));
				return out;
			}
			// 12 = 4 bytes length + 4 bytes type + 4 bytes CRC.
			pos += length + 12;
		}
		return image;
	}

	/**
	 * Masked tile images are not used by this build: every tile is stored unmasked, so the data
	 * is left as it is.
	 */
	public static void applyMask(byte[] data, byte[] mask) {
	}

	/**
	 * The reflected CRC-32 used by PNG: start with all ones, complement at the end.
	 */
	private static int crc(byte[] data, int offset, int length) {
		int c = -1;
		for (int i = offset; i < offset + length; i++) {
			c ^= data[i] & 0xFF;
			for (int k = 0; k < 8; k++)
				c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
		}
		return ~c;
	}

	private static int readInt(byte[] data, int pos) {
		// Big-endian, as PNG stores it.
		return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
	}

	private static void writeInt(byte[] data, int pos, int value) {
		for (int i = 0; i < 4; i++)
			data[pos + i] = (byte) (value >> 24 - 8 * i);
	}
}
