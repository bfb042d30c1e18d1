/*
 * Builds JSON media store descriptions for tests and wraps them in MediaStore objects. Each store
 * is a name plus an array of path objects, and each path's pathType holds a name, a media type and
 * an optional target. Callers either pass raw (path, path type name) pairs to getMediaStore, or
 * pick one of three fixed named stores from getJSONMediaStore. Two of those stores hold fixed
 * paths, and one derives several paths from a test data directory. Every path type comes from the
 * same name lookup, so only three path type names yield a filled-in type.
 */
package telvabex.plugins.service;

import java.util.Arrays;

import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class TestMediaStoreFactory {

	public MediaStore getMediaStore(String name, ServiceLog serviceLog, String[][] msPathsData) {
		JSONObject[] jsonMediaStorePaths = getJSONMediaStorePaths(msPathsData);
		JSONObject jsonMediaStore = getJSONMediaStore(name, jsonMediaStorePaths);
		return new MediaStore(jsonMediaStore, serviceLog);
	}

	public JSONObject getJSONMediaStore(String name, String testDataDir) {
		switch (name) {
		case "Someone Test Data":
			// Paths are derived from testDataDir by swapping '/' for '\'. For testDataDir "/t/d"
			// the first entry becomes "I:\t\d\" and the second "\t\d", while the last keeps
			// forward slashes as "/t/d/".
			return getJSONMediaStore(name, new JSONObject[] {
					getJSONMediaStorePath("I:" + testDataDir.replace("/", "\\") + "\\", "Original/Hi-res"), // I: + testDataDir as a windows path, with trailing backslash
					getJSONMediaStorePath("\\" + testDataDir.replace("/", "\\"), "Original/Hi-res"),		// '\' + testDataDir with backslashes
					getJSONMediaStorePath("/volumes/proxies/test/data", "Web Proxy (Video)"),
					getJSONMediaStorePath("I:" + testDataDir.replace("/", "\\"), "Archiware UNC Mounted"), 	// I: + testDataDir as a windows path, no trailing backslash
					getJSONMediaStorePath("/old/path/test/data", "Original/Hi-res"),
					getJSONMediaStorePath("amazonS3://my-account/my-bucket", "Original/Hi-res"),			// S3 URL
					getJSONMediaStorePath(testDataDir + "/", "Original/Hi-res") 							// testDataDir with trailing slash
					});
		case "Drama":
			return getJSONMediaStore(name, new JSONObject[] {
					getJSONMediaStorePath("E:\\Drama", "Original/Hi-res"),
					getJSONMediaStorePath("\\\\volumes\\drama", "Original/Hi-res"),
					getJSONMediaStorePath("/volumes/proxies/drama", "Web Proxy (Video)"), 
					getJSONMediaStorePath("E:\\Drama", "Archiware UNC Mounted"), 
					getJSONMediaStorePath("amazonS3://my-account/my-bucket", "Original/Hi-res"), // S3 URL
					getJSONMediaStorePath("/volumes/drama", "Original/Hi-res")
					});
		case "Legacy Content": 
			return getJSONMediaStore(name, new JSONObject[] {
					getJSONMediaStorePath("I:\\Volumes\\legacy\\content", "Original/Hi-res"),
					getJSONMediaStorePath("\\\\Volumes\\legacy\\content", "Original/Hi-res"),
					getJSONMediaStorePath("/volumes/proxies/legacy/content", "Web Proxy (Video)"), 
					getJSONMediaStorePath("I:\\Volumes\\legacy\\content", "Archiware UNC Mounted"), 
					getJSONMediaStorePath("amazonS3://my-account/my-bucket", "Original/Hi-res"), // S3 URL
					getJSONMediaStorePath("/volumes/legacy/content", "Original/Hi-res")
					});
		}
		
		// Any other name, including one that differs only in case or spacing, yields an empty
		// JSONObject with no name or paths rather than null.
		return new JSONObject();
	}

	private JSONObject getJSONMediaStore(String name, JSONObject[] msPaths) {
		JSONObject jsonMediaStore = new JSONObject();
		JSONArray jsonPaths = new JSONArray();
		// Entries keep the order of the given array, so path order in the store matches the order
		// the caller built.
		jsonPaths.addAll(Arrays.asList(msPaths));
		
		jsonMediaStore.put("name", name);
		jsonMediaStore.put("paths", jsonPaths);
		return jsonMediaStore;
	}

	private JSONObject[] getJSONMediaStorePaths(String[][] msPathsData) {
		JSONObject[] jsonMediaStorePaths = new JSONObject[msPathsData.length];
		for(int i = 0; i < msPathsData.length; i++) {
			// Index 0 of each row is taken as the path and index 1 as the path type name; any
			// further elements are ignored.
			jsonMediaStorePaths[i] = getJSONMediaStorePath(msPathsData[i][0], msPathsData[i][1]);
		}
		return jsonMediaStorePaths;
	}

	private JSONObject getJSONMediaStorePath(String path, String pathTypeName) {
		JSONObject msPath =  new JSONObject();
		
		msPath.put("path", path);
		msPath.put("pathType", getJSONMediaStorePathType(pathTypeName));

		return msPath;
	}

	private JSONObject getJSONMediaStorePathType(String name) {
		switch(name) {
		case "Original/Hi-res":
			return getJSONMediaStorePathType(name, "hires", "");
		case "Web Proxy (Video)":
			return getJSONMediaStorePathType(name, "proxy", "web");
		case "Archiware UNC Mounted":
			return getJSONMediaStorePathType(name, "hires", "archiware");
		}
		// An unrecognised type name gives an empty object, so the path still has a pathType key
		// but with no name, media type or target.
		return new JSONObject();
	}

	private JSONObject getJSONMediaStorePathType(String name, String mediaType, String target) {
		JSONObject jsonPathType = new JSONObject();
		jsonPathType.put("name", name);
		jsonPathType.put("mediaType", mediaType);
		// An empty target is stored as null, so "Original/Hi-res" gets a null target while the
		// other two types get "web" or "archiware".
		jsonPathType.put("target", !target.isEmpty() ? target : null);
		
		return jsonPathType;
	}

}
