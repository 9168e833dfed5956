/*
 * Reads exactly size bytes into a new array, throwing on early end.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class StreamUtil {

	public static byte[] readBytes(DataInputStream in, int size) throws IOException {
		byte[] array = new byte[size];
		in.readFully(array);
		return array;
	}
}
