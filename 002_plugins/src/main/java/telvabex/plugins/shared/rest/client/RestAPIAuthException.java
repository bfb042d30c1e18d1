package telvabex.plugins.shared.rest.client;

/**
 * Exception used to represent an authentication failure.
 */
@SuppressWarnings("serial")
public class RestAPIAuthException extends RestAPIException {
	/**
	 * The status is always STATUS_AUTH, so callers can check getStatus() as well as the type.
	 */
	public RestAPIAuthException(String message) {
		super(STATUS_AUTH, message);
	}
}
