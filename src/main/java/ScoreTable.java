/*
 * Reads a 10 by 4 table of ints from one resource into delays, and holds a fixed table of five int
 * pairs.
 */
import java.io.DataInputStream;

public final class ScoreTable {
	public static final int[][] keyPairs;
	public static int[][] delays;

	static {
		keyPairs = new int[][]{{0, 1}, {2, 3}, {4, 16777218}, {5, 16777217}, {6, 7}};
	}

	public static void loadDelays() {
		DataInputStream stream = new DataInputStream(ResourceCache.openStream(587661834));
		// A short stream prints a trace and leaves the remaining cells at 0.
		ScoreTable.delays = new int[10][4];

		try {
			for (int i = 0; i < 10; ++i) {
				for (int j = 0; j < 4; ++j) {
					ScoreTable.delays[i][j] = stream.readInt();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
