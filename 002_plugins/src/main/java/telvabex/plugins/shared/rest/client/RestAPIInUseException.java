package telvabex.plugins.shared.rest.client;

/**
 * Exception used to represent an "in use" error
 */
@SuppressWarnings("serial")
public class RestAPIInUseException extends RestAPIException {
	/**
	 * The status is always STATUS_INUSE.
	 */
	public RestAPIInUseException(String message) {
		super(STATUS_INUSE, message);
	}
}
