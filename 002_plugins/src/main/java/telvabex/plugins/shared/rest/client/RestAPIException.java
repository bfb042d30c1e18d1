package telvabex.plugins.shared.rest.client;

/**
 * Base class for exceptions that are thrown when the server returns an error status as part of the response.
 * The message is taken from the "errorMessage" field of the response.
 */
@SuppressWarnings("serial")
public class RestAPIException extends Exception {
	
	/** String representation of error status code for an auth error */
	public static final String STATUS_AUTH = "AUTH";
	/** String representation of error status code for a record in use error */
	public static final String STATUS_INUSE = "INUSE";
	/** String representation of error status code for a record modified error */
	public static final String STATUS_MODIFIED = "MODIFIED";
	
	
	/**
	 * The status string from the server reply. It is null when the reply had no "status" field.
	 */
	private final String status;
	
	/**
	 * code becomes the status, and message is passed to Exception unchanged.
	 */
	public RestAPIException(String code, String message) {
		super(message);
		this.status = code;
	}
	
	public String getStatus() {
		return this.status;
	}
}
