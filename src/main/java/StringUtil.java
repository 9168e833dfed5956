import java.util.Vector;

public final class StringUtil {

	/**
	 * Placeholders are numbered "%0s", "%1s" and so on; any bare "%s" left over becomes the letter
	 * "s".
	 */
	public static String formatArgs(String template, String[] args) {
		for (int i = 0; i < args.length; i++)
			template = replaceAll(template, "%" + i + "s", args[i]);
		return replaceAll(template, "%s", "s");
	}

	public static String replaceAll(String input, String target, String replacement) {
		// A null replacement deletes the target.
		if (replacement == null)
			replacement = "";
		int i = 0;
		// The search goes on after the inserted replacement, so a replacement that contains the
		// target is not replaced again.
		while ((i = input.indexOf(target, i)) != -1) {
			input = input.substring(0, i) + replacement + input.substring(i + target.length());
			i += replacement.length();
		}
		return input;
	}

	public static String[] toArray(Vector v) {
		String[] array = new String[v.size()];

		v.copyInto(array);

		return array;
	}
}
