package telvabex.plugins.job;

/**
 * Job priorities are stored as numbers; the number is the index of its label here. A higher number
 * runs first. 1 ("Low") is the default, restores use 2 ("Normal").
 */
public final class JobPriority {
	public static final String[] labels = { "Lowest", "Low", "Normal", "High", "Highest" };

	/**
	 * Throws IllegalArgumentException for a label that is not in labels.
	 */
	public static int priorityForLabel(String label) {
		for (int i = 0; i < labels.length; i++) {
			if (labels[i].equals(label))
				return i;
		}
		throw new IllegalArgumentException("Unknown job priority '" + label + "'");
	}
}
