/*
 * Each test builds a small value through JSON.parse, a JSONObject or JSONObject.unmodifiable, then
 * asserts on exact contents, exact text or the exception thrown.
 */
package telvabex.plugins.shared.rest.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules the REST client and the service config rely on.
 */
public class JSONTest {

	@Test
	public void testParseKeepsOrderNumberTypesAndOwnContainers() throws Exception {
		JSONObject reply = (JSONObject) JSON.parse("{\"z\":1,\"a\":{\"items\":[{\"ID\":2}]},\"m\":2.5,\"n\":null}");
		assertEquals(List.of("z", "a", "m", "n"), List.of(reply.getMemberNames()), "Members keep document order");
		assertEquals(Long.valueOf(1), reply.get("z"), "Integers parse as Long");
		assertEquals(2, reply.getJSONObject("a").getJSONArray("items").getJsonObject(0).getMandatoryInteger("ID"));
		// The member holds 2.5, and getInt gives 2, not 3, so a half value is not rounded up.
		assertEquals(2, reply.getInt("m", 0), "Decimals convert through Number");
		assertEquals(7, reply.getInt("n", 7), "An explicit null reads as the default");
		// getInt has a default but getMandatoryInteger has none, so the same explicit null that
		// gave 7 above must throw here.
		assertThrows(IllegalArgumentException.class, () -> reply.getMandatoryInteger("n"));
		// Text that ends right after a key is a parse failure, reported as the checked
		// JSONParseException.
		assertThrows(JSONParseException.class, () -> JSON.parse("{\"a\":"));
	}

	@Test
	public void testStringifyWritesExplicitNullsInOrder() {
		JSONObject job = new JSONObject();
		job.put("ID", 3);
		job.put("allocatedToService", null);
		job.put("data", new JSONObject());
		// The expected text has no spaces and keeps the null member in its place, so dropping
		// nulls or sorting keys would fail.
		assertEquals("{\"ID\":3,\"allocatedToService\":null,\"data\":{}}", JSONSerializer.serialise(job));
	}

	@Test
	public void testUnmodifiableIsAShallowLiveView() {
		JSONObject accounts = new JSONObject();
		accounts.put("a1", new JSONObject());
		JSONObject view = JSONObject.unmodifiable(accounts);
		assertThrows(UnsupportedOperationException.class, () -> view.put("a2", new JSONObject()));
		// Only the view's top level is read-only; the nested object it hands back can still be
		// changed, and the source sees that change.
		view.getJSONObject("a1").put("is_default", true);
		accounts.put("a3", new JSONObject());
		assertTrue(accounts.getJSONObject("a1").getBoolean("is_default", false), "Nested objects stay writable");
		// The count of 2 is a1 plus a3, and a3 was put into the source after the view was made.
		assertEquals(2, view.size(), "The view follows its source");
	}
}
