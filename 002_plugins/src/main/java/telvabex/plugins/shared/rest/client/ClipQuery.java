package telvabex.plugins.shared.rest.client;

/**
 * Builds the clip filter text sent as the "filter" parameter of GET /clips. Every term must hold
 * (AND); terms appear in the order they were added. RestAPI URL-encodes the text.
 *
 * <pre>
 * query     = { clause }                                  (no terms: the empty string)
 * clause    = "and((" field ")" operation "(" value "))"
 * field     = one or more characters, none of them '(' or ')'
 * operation = one or more characters, none of them '(' or ')'
 * value     = any characters, may be empty and may contain brackets,
 *             but never the sequence "))and(("
 * </pre>
 *
 * Examples: {@code and((clip.id)isOneOf(1,2,3))} and, for two terms,
 * {@code and((media.filePath)eq(/media/a (1).mov))and((clip.id)eq(7))}.
 *
 * To parse: if the text is empty there are no terms. Otherwise drop the leading "and((" and the
 * trailing "))", then split what is left on the literal "))and((" - each piece is one clause in
 * the form field ")" operation "(" value: the field runs up to the first ')', the operation from
 * there up to the next '(', and the value is everything after that '('. This split is exact
 * because values never contain "))and((" and no start of that sequence is also its end.
 *
 * addAndTerm throws IllegalArgumentException for a field or operation that breaks these rules or
 * a value containing "))and((". A null value is written as an empty value.
 */
public class ClipQuery {
	private static final String SEPARATOR = "))and((";

	private final StringBuilder query = new StringBuilder();

	public void addAndTerm(String field, String operation, String value) {
		checkName(field);
		checkName(operation);
		if (value == null)
			value = "";
		if (value.contains(SEPARATOR))
			throw new IllegalArgumentException("Query value must not contain '" + SEPARATOR + "': " + value);
		query.append("and((").append(field).append(')').append(operation).append('(').append(value).append("))");
	}

	@Override
	public String toString() {
		return query.toString();
	}

	private static void checkName(String name) {
		if (name == null || name.isEmpty() || name.indexOf('(') >= 0 || name.indexOf(')') >= 0)
			throw new IllegalArgumentException("Invalid query field or operation: '" + name + "'");
	}
}
