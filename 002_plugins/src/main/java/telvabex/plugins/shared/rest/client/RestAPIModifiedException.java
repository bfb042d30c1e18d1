package telvabex.plugins.shared.rest.client;

/**
 * Exception used to represent a "modified" error
 */
@SuppressWarnings("serial")
public class RestAPIModifiedException extends RestAPIException {
	/**
	 * The status is always STATUS_MODIFIED.
	 */
	public RestAPIModifiedException(String message) {
		super(STATUS_MODIFIED, message);
	}
}
