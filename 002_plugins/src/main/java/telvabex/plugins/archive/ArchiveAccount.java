/*
 * Describes one configured archive account: its identifier and default grouping, its default and
 * in-use flags, and a check for missing mandatory values. It also covers updates from command
 * parameters or archive parameters, and conversion to JSON.
 */
package telvabex.plugins.archive;

import java.util.Map;

import telvabex.plugins.shared.rest.serialization.JSONObject;

public interface ArchiveAccount {
	String getIdentifier();

	String getDefaultGrouping();

	boolean isDefault();

	boolean isInUse();

	boolean isMissingMandatoryValue();

	public void updateFromCommandParams(Map<String,String> commandParams);

	void updateArchiveParameters(ArchiveParameters archiveParameters);

	JSONObject getAsJSONObject();

	public static final String DATA_FLAG_IS_DEFAULT = "is_default";
	public static final String DATA_FLAG_IN_USE = "in_use";
}
