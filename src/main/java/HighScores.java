import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class HighScores {

	public static int[] scores = new int[50];
	public static boolean[] reached = new boolean[50];
	public static int entryCount;
	private static int reserved = 0;

	/**
	 * Field order and count must match save exactly: two ints, then 50 int-boolean pairs.
	 */
	public static void load(DataInputStream in) throws IOException {
		reserved = in.readInt();

		entryCount = in.readInt();

		for (int i = 0; i < 50; i++) {
			scores[i] = in.readInt();
			reached[i] = in.readBoolean();
		}
	}

	public static void save(DataOutputStream out) throws IOException {
		out.writeInt(reserved);
		out.writeInt(entryCount);

		for (int i = 0; i < 50; i++) {
			out.writeInt(scores[i]);
			out.writeBoolean(reached[i]);
		}
	}

	public static void reset() {
		entryCount = 0;

		for (int i = 0; i < 50; i++) {
			scores[i] = 0;
			reached[i] = false;
		}
	}

	/**
	 * Only a higher score than the slot's current one is stored. entryCount advances only when the
	 * newest slot reaches lowThreshold, and is capped at 49 so it stays a valid index.
	 */
	public static boolean submit(int score, int lowThreshold, int highThreshold, int slot) {
		boolean changed = false;
		if (score > scores[slot]) {
			scores[slot] = score;
			reached[slot] = score >= highThreshold;

			if (slot == entryCount && score >= lowThreshold)
				entryCount = Math.min(entryCount + 1, 50 - 1);
			changed = true;
		}
		return changed;
	}
}
