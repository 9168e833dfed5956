/**
 * Stores bits thirty-two per int word and reads single bits back.
 */
public final class BitSetUtil {

	public static int[] newBits(int size) {
		return new int[(size + 31) / 32];
	}

	public static boolean getBit(int[] array, int index) {
		return (array[index / 32] & 1 << index % 32) != 0;
	}
}
