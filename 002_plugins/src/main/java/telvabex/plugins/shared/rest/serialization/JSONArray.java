package telvabex.plugins.shared.rest.serialization;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A JSON array. Elements are plain Objects: JSONObject, JSONArray, String, Number, Boolean or null.
 */
public class JSONArray extends ArrayList<Object> {

	public JSONArray() {
	}

	public JSONArray(Object[] items) {
		super(Arrays.asList(items));
	}

	public JSONObject getJsonObject(int index) {
		return (JSONObject) get(index);
	}

	/**
	 * Every element must be a number: Integer when built in memory, Long after parsing.
	 */
	public int[] toIntArray() {
		int[] values = new int[size()];
		for (int i = 0; i < values.length; i++)
			values[i] = ((Number) get(i)).intValue();
		return values;
	}

	@Override
	public String toString() {
		return JSON.stringify(this);
	}
}
