package telvabex.plugins.shared.rest.client;

/**
 * Builds the clip filter text sent as the "filter" parameter of GET /clips: one
 * "and((field)operation(value))" term per addAndTerm call, in call order, all of which must hold,
 * e.g. {@code and((clip.id)isOneOf(1,2,3))}. A null value is written as an empty one.
 */
public class ClipQuery {
	private final StringBuilder query = new StringBuilder();

	public void addAndTerm(String field, String operation, String value) {
		query.append("and((").append(field).append(')').append(operation).append('(').append(value == null ? "" : value).append("))");
	}

	@Override
	public String toString() {
		return query.toString();
	}
}
