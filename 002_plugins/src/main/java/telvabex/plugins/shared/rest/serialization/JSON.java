package telvabex.plugins.shared.rest.serialization;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads and writes JSON text. Parsing gives JSONObject and JSONArray containers at every depth
 * (objects keep document order), Long for integers, Double for decimals, and String, Boolean or
 * null for the rest.
 */
public final class JSON {

	// Makes the parser build our own containers, so nested objects and arrays are ours too.
	private static final ContainerFactory CONTAINERS = new ContainerFactory() {
		@Override
		public Map<String, Object> createObjectContainer() {
			return new JSONObject();
		}

		@Override
		public List<Object> creatArrayContainer() {
			return new JSONArray();
		}
	};

	public static Object parse(String text) throws JSONParseException {
		if (text == null)
			throw new JSONParseException("No JSON text to parse");

		// The parser keeps state, so each call gets its own.
		try {
			return new JSONParser().parse(text, CONTAINERS);
		} catch (ParseException ex) {
			throw new JSONParseException("Invalid JSON (" + ex + "): " + abbreviate(text), ex);
		} catch (RuntimeException ex) {
			// e.g. an integer too big for a Long
			throw new JSONParseException("Invalid JSON (" + ex.getMessage() + "): " + abbreviate(text), ex);
		}
	}

	/**
	 * Compact JSON text. Maps become objects in their iteration order, lists become arrays and a
	 * null is written as null. Any other kind of object is written as the quoted text of its
	 * toString(), so this never throws.
	 */
	public static String stringify(Object value) {
		if (value == null || value instanceof Map || value instanceof List || value instanceof String
				|| value instanceof Number || value instanceof Boolean)
			return JSONValue.toJSONString(value);
		return JSONValue.toJSONString(value.toString());
	}

	private static String abbreviate(String text) {
		return text.length() <= 200 ? text : text.substring(0, 200) + "...";
	}
}
