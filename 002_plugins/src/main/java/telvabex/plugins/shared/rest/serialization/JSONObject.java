package telvabex.plugins.shared.rest.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A JSON object. Members keep insertion order (document order after parsing), which callers rely
 * on: accounts, for one, are addressed by their position in getMemberNames().
 *
 * The typed getters never cast numbers: a value put as an Integer comes back from the server as a
 * Long, so every number is converted through Number. A numeric String is also accepted. A missing
 * member, a JSON null or a value that is not a number counts as absent.
 */
public class JSONObject extends LinkedHashMap<String, Object> {

	public JSONObject() {
	}

	/**
	 * A modifiable shallow copy, in the source's order.
	 */
	public JSONObject(Map<String, ?> source) {
		super(source);
	}

	/**
	 * A read-only live view of source: its mutators throw UnsupportedOperationException. The view
	 * is shallow, so objects and arrays held as values can still be changed. Null gives null.
	 */
	public static JSONObject unmodifiable(JSONObject source) {
		return source == null ? null : new UnmodifiableJSONObject(source);
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value instanceof String ? (String) value : String.valueOf(value);
	}

	public String getString(String key, String defaultValue) {
		String value = getString(key);
		return value != null ? value : defaultValue;
	}

	public Integer getInteger(String key) {
		Number value = getNumber(key);
		return value == null ? null : value.intValue();
	}

	public int getInteger(String key, int defaultValue) {
		Number value = getNumber(key);
		return value == null ? defaultValue : value.intValue();
	}

	public int getInt(String key, int defaultValue) {
		return getInteger(key, defaultValue);
	}

	/**
	 * Throws IllegalArgumentException when the member is missing, null or not a number.
	 */
	public int getMandatoryInteger(String key) {
		Number value = getNumber(key);
		if (value == null)
			throw new IllegalArgumentException("missing mandatory member '" + key + "'");
		return value.intValue();
	}

	public Long getLong(String key) {
		Number value = getNumber(key);
		return value == null ? null : value.longValue();
	}

	public long getLong(String key, long defaultValue) {
		Number value = getNumber(key);
		return value == null ? defaultValue : value.longValue();
	}

	/**
	 * A Boolean as is, a String through Boolean.parseBoolean; anything else gives the default.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		Object value = get(key);
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof String)
			return Boolean.parseBoolean((String) value);
		return defaultValue;
	}

	public JSONObject getJSONObject(String key) {
		return (JSONObject) get(key);
	}

	public JSONArray getJSONArray(String key) {
		return (JSONArray) get(key);
	}

	public String[] getMemberNames() {
		return keySet().toArray(new String[0]);
	}

	public List<Object> orderedValues() {
		return new ArrayList<>(values());
	}

	/**
	 * A new modifiable object with the same members in the same order; values are not copied.
	 */
	public JSONObject shallowOrderedCopy() {
		return new JSONObject(this);
	}

	@Override
	public String toString() {
		return JSON.stringify(this);
	}

	private Number getNumber(String key) {
		Object value = get(key);
		if (value instanceof Number)
			return (Number) value;
		if (value instanceof String) {
			String text = ((String) value).trim();
			try {
				return Long.valueOf(text);
			} catch (NumberFormatException ex) {
				try {
					return Double.valueOf(text);
				} catch (NumberFormatException ex2) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Every Map method goes to an unmodifiable view of the source, so reads are live and writes
	 * throw. The storage inherited from LinkedHashMap stays empty and unused.
	 */
	private static final class UnmodifiableJSONObject extends JSONObject {
		private final Map<String, Object> view;

		UnmodifiableJSONObject(JSONObject source) {
			view = Collections.unmodifiableMap(source);
		}

		@Override public int size() { return view.size(); }
		@Override public boolean isEmpty() { return view.isEmpty(); }
		@Override public boolean containsKey(Object key) { return view.containsKey(key); }
		@Override public boolean containsValue(Object value) { return view.containsValue(value); }
		@Override public Object get(Object key) { return view.get(key); }
		@Override public Object getOrDefault(Object key, Object defaultValue) { return view.getOrDefault(key, defaultValue); }
		@Override public Set<String> keySet() { return view.keySet(); }
		@Override public Collection<Object> values() { return view.values(); }
		@Override public Set<Map.Entry<String, Object>> entrySet() { return view.entrySet(); }
		@Override public void forEach(BiConsumer<? super String, ? super Object> action) { view.forEach(action); }
		@Override public boolean equals(Object other) { return view.equals(other); }
		@Override public int hashCode() { return view.hashCode(); }
		@Override public Object clone() { return shallowOrderedCopy(); }

		@Override public Object put(String key, Object value) { return view.put(key, value); }
		@Override public void putAll(Map<? extends String, ?> map) { view.putAll(map); }
		@Override public Object remove(Object key) { return view.remove(key); }
		@Override public boolean remove(Object key, Object value) { return view.remove(key, value); }
		@Override public void clear() { view.clear(); }
		@Override public Object putIfAbsent(String key, Object value) { return view.putIfAbsent(key, value); }
		@Override public boolean replace(String key, Object oldValue, Object newValue) { return view.replace(key, oldValue, newValue); }
		@Override public Object replace(String key, Object value) { return view.replace(key, value); }
		@Override public void replaceAll(BiFunction<? super String, ? super Object, ?> function) { view.replaceAll(function); }
		@Override public Object computeIfAbsent(String key, Function<? super String, ?> function) { return view.computeIfAbsent(key, function); }
		@Override public Object computeIfPresent(String key, BiFunction<? super String, ? super Object, ?> function) { return view.computeIfPresent(key, function); }
		@Override public Object compute(String key, BiFunction<? super String, ? super Object, ?> function) { return view.compute(key, function); }
		@Override public Object merge(String key, Object value, BiFunction<? super Object, ? super Object, ?> function) { return view.merge(key, value, function); }
	}
}
