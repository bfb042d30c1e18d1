/*
 * Checked exception carrying only a message, with no extra state.
 */
package telvabex.plugins.job;

public class JobAllocatedException extends Exception {
	public JobAllocatedException(String message) {
		super(message);
	}
}
