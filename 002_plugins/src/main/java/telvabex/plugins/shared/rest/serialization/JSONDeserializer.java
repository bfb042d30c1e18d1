package telvabex.plugins.shared.rest.serialization;

/**
 * Reads response bodies; same rules as JSON.parse.
 */
public final class JSONDeserializer {

	public static Object deserialise(String text) throws JSONParseException {
		return JSON.parse(text);
	}
}
