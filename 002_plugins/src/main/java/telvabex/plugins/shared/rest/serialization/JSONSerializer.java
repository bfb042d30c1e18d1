package telvabex.plugins.shared.rest.serialization;

/**
 * Writes request bodies; same rules as JSON.stringify.
 */
public final class JSONSerializer {

	public static String serialise(Object value) {
		return JSON.stringify(value);
	}
}
