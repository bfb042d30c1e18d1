package telvabex.plugins.shared.util;

/**
 * Handle for stopping a running transfer.
 */
@FunctionalInterface
public interface Cancellable {
	/**
	 * @return true if the cancellation was accepted
	 */
	boolean cancel();
}
