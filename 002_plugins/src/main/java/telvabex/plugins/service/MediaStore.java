/*
 * Wraps a media store's JSON description and answers queries over its list of path entries, each
 * holding a path string and an optional pathType with mediaType and target. Every query reads the
 * entries through getPaths, which first strips whitespace and trailing slashes or backslashes from
 * each path, once per instance, and writes the result back into the entry. The queries scan
 * entries in array order and return either the first match or a list of all matches. They filter
 * on hires type, target, a regex, service-path prefixes, an exclusion list and disk state.
 */
package telvabex.plugins.service;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

public class MediaStore {

	private final JSONObject jsonMediaStore;
	private final ServiceLog serviceLog;
	/**
	 * Set after the first trim so that later getPaths calls skip rewriting the entries.
	 */
	private boolean pathsTrimmed = false;

	public MediaStore(JSONObject jsonMediaStore, ServiceLog serviceLog) {
		this.jsonMediaStore = jsonMediaStore;
		this.serviceLog = serviceLog;
		// Trims up front so paths are normalised before any query; getPaths repeats the call,
		// which does nothing once the flag is set.
		trimTrailingSlashesFromPaths();
	}

	public String getName() {
		return jsonMediaStore.getString("name");
	}

	public boolean hasHiresPathMatchingMediaPath(String mediaPath) {
		// An empty result means no match, so a matching entry whose path trimmed to an empty
		// string also counts as none here.
		return !getHiresPathMatchingMediaPath(mediaPath).isEmpty();
	}

	public String getHiresPathMatchingMediaPath(String mediaPath) {
		JSONArray jsonMediaStorePaths = getPaths();

		if (jsonMediaStorePaths != null) {
			for (int pathIndex = 0; pathIndex < jsonMediaStorePaths.size(); pathIndex++) {
				JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(pathIndex);

				// Only the first matching entry in array order is returned, so when two hires
				// paths both prefix the media path, their order in the JSON decides, not their
				// length.
				if (pathIsHires(jsonMediaStorePath) && matchesPath(mediaPath, jsonMediaStorePath.getString("path"))) {
					return jsonMediaStorePath.getString("path");
				}
			}
		}

		return "";
	}

	public List<String> getHiresPaths() {
		return getPathsMatchingPredicate((jsonMediaStorePath) -> pathIsHires(jsonMediaStorePath));
	}

	public List<String> getPathsWithTarget(String target) {
		return getPathsMatchingPredicate((jsonMediaStorePath) -> pathHasTarget(jsonMediaStorePath, target));
	}

	public List<String> getHiresPathsMatchingRegex(String regex) {
		return getPathsMatchingRegexAndPredicate(regex, (jsonMediaStorePath) -> pathIsHires(jsonMediaStorePath));
	}

	public List<String> getPathsWithTargetMatchingRegex(String regex, String target) {
		return getPathsMatchingRegexAndPredicate(regex, (jsonMediaStorePath) -> pathHasTarget(jsonMediaStorePath, target));
	}

	public List<String> getPathsMatchingPredicate(Predicate<JSONObject> predicate) {
		List<String> matchingPaths = new ArrayList<>();
		JSONArray jsonMediaStorePaths = getPaths();

		if (jsonMediaStorePaths != null) {
			for (int pathIndex = 0; pathIndex < jsonMediaStorePaths.size(); pathIndex++) {
				JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(pathIndex);

				if (predicate.test(jsonMediaStorePath)) {
					matchingPaths.add(jsonMediaStorePath.getString("path"));
				}
			}
		}

		return matchingPaths;
	}

	public List<String> getPathsMatchingRegexAndPredicate(String regex, Predicate<JSONObject> predicate) {
		List<String> matchingPaths = new ArrayList<>();
		JSONArray jsonMediaStorePaths = getPaths();
		// Compiled on each call; a malformed regex throws PatternSyntaxException before any entry
		// is read. find() accepts a match anywhere in the path, so "media" matches "/vol/media/a"
		// unless the regex is anchored.
		Pattern pattern = Pattern.compile(regex);

		if (jsonMediaStorePaths != null) {
			for (int pathIndex = 0; pathIndex < jsonMediaStorePaths.size(); pathIndex++) {
				JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(pathIndex);
				Matcher matcher = pattern.matcher(jsonMediaStorePath.getString("path"));

				// The regex is tested first, so the predicate only sees entries whose path
				// matched.
				if (matcher.find() && predicate.test(jsonMediaStorePath)) {
					matchingPaths.add(jsonMediaStorePath.getString("path"));
				}
			}
		}

		return matchingPaths;
	}

	public String getWritableHiresPathExcluding(String[] paths) {
		return getHiresPathExcluding(paths, "Writable");
	}

	public String getOnlineHiresPathExcluding(String[] paths) {
		return getHiresPathExcluding(paths, "Online");
	}

	private String getHiresPathExcluding(String[] paths, String pathStatus) {
		JSONArray jsonMediaStorePaths = getPaths();
		// Exclusion is exact and case-sensitive via List.contains against the trimmed stored path,
		// so excluding "/vol/a/" does not exclude a stored "/vol/a".
		List<String> excludedPaths = Arrays.asList(paths);

		if (jsonMediaStorePaths != null) {
			for (int pathIndex = 0; pathIndex < jsonMediaStorePaths.size(); pathIndex++) {
				JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(pathIndex);
				String path = jsonMediaStorePath.getString("path");

				// Any status other than "Writable" falls to the existence test, so "Online" means
				// the path exists on disk.
				if (!pathIsAServicePath(jsonMediaStorePath) && pathIsHires(jsonMediaStorePath) && !excludedPaths.contains(path) && (pathStatus.equals("Writable") ? Util.pathIsWritable(path) : Files.exists(Paths.get(path)))) {
					return path;
				} else {
					// The else-if chain checks the same conditions in the same order, so each
					// rejected entry logs only its first failing reason.
					if (pathIsAServicePath(jsonMediaStorePath)) {
						debug("get" + pathStatus + "HiresPathExcluding", path + " is a service path");
					} else if (!pathIsHires(jsonMediaStorePath)) {
						debug("get" + pathStatus + "HiresPathExcluding", path + " is NOT HiRes");
					} else if (excludedPaths.contains(path)) {
						debug("get" + pathStatus + "HiresPathExcluding", path + " is excluded");
					} else {
						debug("get" + pathStatus + "HiresPathExcluding", path + " is NOT " + pathStatus.toLowerCase());
					}
				}
			}
		}

		return "";
	}

	public boolean hasServicePath(String serviceType) {
		// Reports a match when the result's serviceType is non-null; getServicePath sets it
		// through the two-argument constructor only on a prefix match.
		return getServicePath(serviceType).serviceType != null;
	}

	public ServicePath getServicePath(String serviceType) {
		ServicePath servicePath = new ServicePath();

		if (serviceType != null) {
			JSONArray jsonMediaStorePaths = getPaths();

			if (jsonMediaStorePaths != null) {
				for (int pathIndex = 0; pathIndex < jsonMediaStorePaths.size(); pathIndex++) {
					JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(pathIndex);

					if (jsonMediaStorePath.getString("path").startsWith(serviceType + "://")) {
						servicePath = new ServicePath(serviceType, jsonMediaStorePath.getString("path"));
						return servicePath;
					}
				}
			}
		}

		return servicePath;
	}

	/**
	 * Hires means mediaType "hires" with no target, a null or empty target, or target "server". An
	 * entry without pathType is never hires.
	 */
	@SuppressWarnings("DuplicatedCode")
	private boolean pathIsHires(JSONObject jsonMediaStorePath) {
		if (!jsonMediaStorePath.containsKey("pathType")) {
			return false;
		} else {
			JSONObject jsonPathType = jsonMediaStorePath.getJSONObject("pathType");
			return jsonPathType.containsKey("mediaType") && jsonPathType.getString("mediaType").equals("hires") && (!jsonPathType.containsKey("target") || jsonPathType.getString("target") == null || jsonPathType.getString("target").isEmpty() || jsonPathType.getString("target").equals("server"));
		}
	}

	private boolean pathIsAServicePath(JSONObject jsonMediaStorePath) {
		Pattern pattern = Pattern.compile(".*:\\/\\/");
		Matcher matcher = pattern.matcher(jsonMediaStorePath.getString("path"));
		return matcher.find();
	}

	private boolean pathHasTarget(JSONObject jsonMediaStorePath, String requiredTarget) {
		if (!jsonMediaStorePath.containsKey("pathType")) {
			return false;
		} else {
			JSONObject jsonPathType = jsonMediaStorePath.getJSONObject("pathType");
			// Equality is exact and case-sensitive; an absent or null target never matches.
			return jsonPathType.containsKey("target") && jsonPathType.getString("target") != null && jsonPathType.getString("target").equals(requiredTarget);
		}
	}

	/**
	 * Case-insensitive prefix test that also needs a path boundary. Store "/vol/media" matches
	 * "/Vol/Media/clip.mov" because index 10 of the media path is '/', but it does not match
	 * "/vol/mediaX/a". Equal lengths match, and an empty store path matches every media path. The
	 * charAt on mediaPath is reached only when it is longer than the store path, so it stays in
	 * range.
	 */
	@SuppressWarnings("DuplicatedCode")
	private static boolean matchesPath(String mediaPath, String mediaStorePath) {
		return mediaPath.toLowerCase().startsWith(mediaStorePath.toLowerCase()) && (mediaPath.length() == mediaStorePath.length() || mediaStorePath.isEmpty() || Util.isPathSeparator(mediaStorePath.charAt(mediaStorePath.length() - 1)) || Util.isPathSeparator(mediaPath.charAt(mediaStorePath.length())));
	}

	private JSONArray getPaths() {
		trimTrailingSlashesFromPaths();
		return jsonMediaStore.getJSONArray("paths");
	}

	private void trimTrailingSlashesFromPaths() {
		if (pathsTrimmed) {
			return;
		}

		JSONArray jsonMediaStorePaths = jsonMediaStore.getJSONArray("paths");

		if (jsonMediaStorePaths != null) {
			for (int pathIndex = 0; pathIndex < jsonMediaStorePaths.size(); pathIndex++) {
				JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(pathIndex);
				String path = jsonMediaStorePath.getString("path").trim();

				// Strips every trailing '/' or '\\', so "/vol/media//" becomes "/vol/media" and
				// "/" becomes the empty string.
				while (!path.isEmpty() && (path.charAt(path.length() - 1) == '/' || path.charAt(path.length() - 1) == '\\')) {
					path = path.substring(0, path.length() - 1);
				}

				// Writes back into the entry, so the JSON held by this instance carries the
				// trimmed paths.
				jsonMediaStorePath.put("path", path);
			}
		}

		pathsTrimmed = true;
	}

	private void debug(String methodName, String message) {
		serviceLog.debug("MediaStore", methodName, message);
	}
}
