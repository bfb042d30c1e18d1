package telvabex.plugins.shared.rest.serialization;

/**
 * Raised when text cannot be read as JSON. Kept apart from other failures so callers can tell
 * "the reply made no sense" from "the request failed".
 */
public class JSONParseException extends Exception {

	public JSONParseException(String message) {
		super(message);
	}

	public JSONParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
