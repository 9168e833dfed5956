import java.util.Random;

public final class RandomUtil {
	private static Random random = new Random(System.currentTimeMillis());

	public static int nextInt(int n) {
		int r = 0;
		// Math.abs of Integer.MIN_VALUE stays negative, so the result can be negative; n must be
		// positive.
		r += Math.abs(random.nextInt()) % n;
		return r;
	}

	public static int binarySearch(int[] array, int value, int fromIndex, int toIndex) {
		int low = Math.max(fromIndex, 0);

		// A negative fromIndex starts at 0 and a negative toIndex searches to the end; the array
		// must be sorted ascending.
		if (toIndex < 0)
			toIndex = array.length - 1;
		while (low <= toIndex) {
			int mid;
			int midVal;
			if ((midVal = array[mid = low + toIndex >> 1]) == value)
				return mid;
			if (value < midVal) {
				toIndex = mid - 1;
				continue;
			}
			if (value > midVal)
				low = mid + 1;
		}
		return -1;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException _) {
		}
	}
}
