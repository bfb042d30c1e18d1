package telvabex.plugins.shared.util;

/**
 * The project's own string helpers (not the commons-lang3 class of the same name).
 */
public class StringUtils {

	/**
	 * Returns s unchanged when it fits in maxLength, otherwise cuts it so that the result including
	 * the marker is maxLength long. Null gives null.
	 */
	public static String truncate(String s, int maxLength, String marker) {
		if (s == null || s.length() <= maxLength)
			return s;
		if (marker == null)
			marker = "";
		if (marker.length() >= maxLength)
			return marker.substring(0, Math.max(0, maxLength));
		return s.substring(0, maxLength - marker.length()) + marker;
	}

	/**
	 * e.g. "1,2,3"; an empty array gives "".
	 */
	public static String join(int[] values, String separator) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				result.append(separator);
			result.append(values[i]);
		}
		return result.toString();
	}
}
