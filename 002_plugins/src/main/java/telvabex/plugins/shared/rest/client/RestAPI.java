package telvabex.plugins.shared.rest.client;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.service.PluginContext;
import telvabex.plugins.service.ServiceClipType;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Encryption;

/**
 * Thin client over the server's REST endpoints. Each method sends one request through
 * serverConnection and casts the parsed response to the type that endpoint returns, so a response
 * of any other type fails with ClassCastException.
 */
public class RestAPI {
	/**
	 *  When true, RestAPI(PluginContext) does not use the plugin context, but instead
	 *  connects and logs in using the connection parameters from the system properties.
	 *  
	 *  Call RestAPI.setTestMode(true) before instantiating RestAPI.
	 */
	private static boolean testMode = false;

	private static final String PROPERTY_HOST = "catdv.rest_api.host";
	private static final String PROPERTY_PORT = "catdv.rest_api.port";
	private static final String PROPERTY_USER = "catdv.rest_api.user";
	private static final String PROPERTY_PASSWORD = "catdv.rest_api.password";
	
	private static final String REQUEST_PROPERTY_CLIENT_CODE = "CatDV-Client";
	private static final String REQUEST_PROPERTY_CLIENT_KEY = "CatDV-Client-Key";
	
	private static final int VERSION = 7;
	
	/**
	 * Shared by all instances in the process and keyed by client code; adding a code again
	 * replaces its key. testInit and createAndLogin(String) read from this map, so keys must be
	 * added before either runs.
	 */
	private static Map<String, String> clientKeys = new HashMap<>();
	
	private ServerConnection serverConnection;
	
	public static void setTestMode(boolean value) {
		testMode = value;
	}
	
	public static boolean getTestMode() {
		return testMode;
	}
	
	public static void addClientKey(String clientCode, String clientKey) {
		clientKeys.put(clientCode, clientKey);
	}
	
	public static boolean hasClientKey(String clientCode) {
		return clientKeys.containsKey(clientCode);
	}
	
	public static String getClientKey(String clientCode) {
		return clientKeys.get(clientCode);
	}
	
	/**
	 * Get RestAPI connection parameters from the system properties
	 * @param clientCode
	 * @return
	 * @throws Exception
	 */
	private static JSONObject getAPIParamsFromSystemFor(String clientCode) throws Exception {
		String host = System.getProperty(PROPERTY_HOST);
		String user = System.getProperty(PROPERTY_USER);
		String password = System.getProperty(PROPERTY_PASSWORD);
		String clientKey = clientKeys.get(clientCode);
		String portString = System.getProperty(PROPERTY_PORT);
		// 0 never reaches the result, because a missing or non-integer port records an error and
		// throws below.
		int port = 0;
		
		// Every problem is collected into one message joined by ", ", so a single exception
		// reports all missing settings, e.g. "RestAPI catdv.rest_api.host not set,
		// catdv.rest_api.port not set". The password is not checked and may be null.
		String error = "";
		if (host == null || host.isEmpty())
			error += ("catdv.rest_api.host not set");
		if (user == null || user.isEmpty())
			error += ((!error.isEmpty()? ", " : "") + "catdv.rest_api.user not set");
		if (clientKey == null || clientKey.isEmpty())
			error += ((!error.isEmpty()? ", " : "") + "No plugin licence code found for '" + clientCode + "'");
		if (portString != null && !portString.isEmpty()) {
			try {
				port = Integer.parseInt(portString);
			} catch (NumberFormatException ex) {
				error += ((!error.isEmpty()? ", " : "") + "catdv.rest_api.port - '" + portString + "' is not an integer");
			}
		} else {
			error += ((!error.isEmpty()? ", " : "") + "catdv.rest_api.port not set");
		}
		
		if (!error.isEmpty())
			throw new IllegalStateException("RestAPI " + error);
		JSONObject apiParams = new JSONObject();
		apiParams.put("host", host);
		apiParams.put("user", user);
		apiParams.put("password", password);
		apiParams.put("port", port);
		return apiParams;
	}	
	
	/**
	 * Create a RestAPI session and login using the connection parameters from the system properties
	 * @param clientCode
	 * @return
	 * @throws Exception
	 */
	public static RestAPI createAndLogin(String clientCode) throws Exception {
		JSONObject apiParams = getAPIParamsFromSystemFor(clientCode);
		
		// getAPIParamsFromSystemFor has already rejected a missing or empty client key, so the
		// lookup here returns a non-empty key. The API version is always VERSION on this path.
		return createAndLogin(apiParams.getString("host"), apiParams.getInteger("port"), 
				VERSION, apiParams.getString("user"), apiParams.getString("password"), 
				clientCode, clientKeys.get(clientCode));
	}
	
	public static RestAPI createAndLogin(String host, int port, int version, String user, String password) throws Exception {
		// Sends no client code or client key headers.
		return createAndLogin(host, port, version, user, password, null, null);
	}
	
	/**
	 * Login takes two connections. An unauthenticated one fetches a session ID and the RSA public
	 * key issued with it. A second connection, bound to that session ID, then sends the login, so
	 * the password is encrypted with the key of the same session the login runs in.
	 */
	public static RestAPI createAndLogin(String host, int port, int version, String user, String password, String clientCode, String clientKey) throws Exception {
		// First just get a non-authenticated RestAPI object...
		RestAPI restAPI = new RestAPI(host, port, version);
		
		// ...then login
		JSONObject sessionKey = restAPI.getSessionKey();
		String jSessionID = sessionKey.getString("jsessionid");
		String packedKey = sessionKey.getString("key");	
		Encryption.RSAPublicKey publicKey = new Encryption.RSAPublicKey(packedKey);
		String encryptedPassword = Encryption.rsaEncrypt(password, publicKey);
		
		// Finally create a new RestAPI instance with the jSessionID
		restAPI = new RestAPI(host, port, version, clientCode, clientKey, jSessionID);
		// The client code and key headers are attached only when non-null, and the five-argument
		// overload passes null for both.
		restAPI.login(user, encryptedPassword);		
		
		return restAPI;
	}

	/**
	 * Create RestAPI connection from the plugin context
	 * @param pluginContext
	 */
	public RestAPI(PluginContext pluginContext) {
		// testMode is read only here, at construction, so changing it later does not affect
		// instances that already exist.
		if (!testMode)
			serverConnection = new ServerConnection(pluginContext);
		else
			testInit();
	}
	
	/**
	 * Test-only initialisation that takes parameters from the system properties
	 * This is used for plugin testing in an IDE.
	 */
	private void testInit() {
		try {
			// HashMap order is unspecified, so with several registered client codes any one of
			// them may be used. With none, next() throws NoSuchElementException, which is caught
			// below.
			String clientCode = clientKeys.keySet().iterator().next();
			JSONObject apiParams = getAPIParamsFromSystemFor(clientCode);
			
			// Create an unauthenticated server connection to use for login
			ServerConnection serverConnection = new ServerConnection(apiParams.getString("host"), apiParams.getInteger("port"), VERSION, null);
			
			// Now login to the server
			JSONObject sessionKey = (JSONObject)serverConnection.doGetRequest("/session/key");
			String jSessionID = sessionKey.getString("jsessionid");
			String packedKey = sessionKey.getString("key");	
			Encryption.RSAPublicKey publicKey = new Encryption.RSAPublicKey(packedKey);
			String encryptedPassword = Encryption.rsaEncrypt(apiParams.getString("password"), publicKey);
			
			this.serverConnection = new ServerConnection(apiParams.getString("host"), apiParams.getInteger("port"), VERSION, jSessionID);
			this.serverConnection.setRequestHeader(REQUEST_PROPERTY_CLIENT_CODE, clientCode);
			this.serverConnection.setRequestHeader(REQUEST_PROPERTY_CLIENT_KEY, clientKeys.get(clientCode));
			login(apiParams.getString("user"), encryptedPassword);
		} catch (Exception ex) {
			// Failures are printed, not rethrown. If anything fails before the field is assigned,
			// this instance has no server connection; if login itself fails, the connection exists
			// but is not logged in.
			ex.printStackTrace();
		}
	}
	
	/** 
	 * Create RestAPI connection without authentication data
	 * @param hostname
	 * @param port
	 * @param apiVersion
	 */
	public RestAPI(String hostname, int port, int apiVersion) {
		serverConnection = new ServerConnection(hostname, port, apiVersion, null);
	}
	
	/**
	 * Create RestAPI connection with authentication data
	 * @param hostname
	 * @param port
	 * @param apiVersion
	 * @param clientCode
	 * @param clientKey
	 * @param jSessionID
	 */
	public RestAPI(String hostname, int port, int apiVersion, String clientCode, String clientKey, String jSessionID) {
		serverConnection = new ServerConnection(hostname, port, apiVersion, jSessionID);
		if (clientCode != null)
			serverConnection.setRequestHeader(REQUEST_PROPERTY_CLIENT_CODE, clientCode);
		if (clientKey != null)
			serverConnection.setRequestHeader(REQUEST_PROPERTY_CLIENT_KEY, clientKey);
	}

	public String checkRestAPILicence(String licenceKey) throws Exception {
		JSONObject restAPILicenceInfo = getRestAPILicenseInfo(licenceKey);
		// error string stays empty if the licence is valid
		String error = "";
		// A response without "valid" counts as invalid, and the server's "error" text is returned.
		if (!restAPILicenceInfo.getBoolean("valid", false)) {
			error = restAPILicenceInfo.getString("error");
		}
		return error;
	}
	
	public JSONObject getServerInfo() throws Exception {	
		return (JSONObject)serverConnection.doGetInfoRequest();
	}

	public JSONObject getRestAPILicenseInfo(String licenceKey) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/info/restApiLicence/" + licenceKey);
	}
	
	public JSONObject getSessionKey() throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/session/key");	
	}
	
	public JSONObject login(String username, String encryptedPassword) throws Exception {
		// An empty encrypted password is sent as "0", so epwd is never empty. Both values are
		// URL-encoded.
		return (JSONObject)serverConnection.doGetRequest("/session?usr=" + urlParam(username) + "&epwd=" + urlParam(encryptedPassword.length()>0 ? encryptedPassword : "0"));
	}

	public void logoff() throws Exception {
		// must be handled by users of local in-process mode - local client doesn't login, so can't logout.
		if (!serverConnection.isInprocess())
			serverConnection.doRequest("DELETE", "/session", null);
	}
	
	/**
	 * Gets group
	 * @param groupId
	 * @return
	 * @throws Exception
	 */
	public JSONObject getGroup(int groupId) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/groups/" + groupId);
	}
	
	/**
	 * Creates group
	 * @param jsonGroup
	 * @return
	 * @throws Exception
	 */
	public int insertGroup(JSONObject jsonGroup) throws Exception {
		return ((Long)serverConnection.doRequest("POST", "/groups", jsonGroup)).intValue();
	}
	
	/**
	 * Updates group
	 * @param jsonGroup
	 * @return
	 * @throws Exception
	 */
	public int updateGroup(JSONObject jsonGroup) throws Exception {
		// The ID in the path comes from the body's mandatory "ID" field, so the body must carry
		// its own ID. The other update methods that take only a JSON body follow the same rule.
		return ((Long)serverConnection.doRequest("PUT", "/groups/" + jsonGroup.getMandatoryInteger("ID"), jsonGroup)).intValue();		
	}
	
	/**
	 * Updates a group's role permissions
	 * @param groupID
	 * @param jsonRolePermissionsArray
	 * @return
	 * @throws Exception
	 */
	public int updateGroupRolePermissions(int groupID, JSONArray jsonRolePermissionsArray) throws Exception {
		return ((Long)serverConnection.doRequest("PUT", "/groups/" + groupID + "/roles", jsonRolePermissionsArray)).intValue();		
	}
	
	/**
	 * Gets role-group permissions
	 * @param roleID
	 * @param groupID
	 * @return
	 * @throws Exception
	 */
	public JSONArray getRoleGroupPermissions(int roleID, int groupID) throws Exception {
		return (JSONArray)serverConnection.doGetRequest("/roles/" + roleID + "/permissions?groupID=" + groupID);
	}
		
	/**
	 * Gets role
	 * @param roleId
	 * @return
	 * @throws Exception
	 */
	public JSONObject getRole(int roleId) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/roles/" + roleId);
	}
	
	/**
	 * Creates role
	 * @param jsonRole
	 * @return
	 * @throws Exception
	 */
	public int insertRole(JSONObject jsonRole) throws Exception {
		return ((Long)serverConnection.doRequest("POST", "/roles", jsonRole)).intValue();
	}
	
	/**
	 * Updates role
	 * @param jsonRole
	 * @return
	 * @throws Exception
	 */
	public int updateRole(JSONObject jsonRole) throws Exception {
		return ((Long)serverConnection.doRequest("PUT", "/roles/" + jsonRole.getMandatoryInteger("ID"), jsonRole)).intValue();		
	}
		
	/**
	 * Gets user
	 * @param userID
	 * @return
	 * @throws Exception
	 */
	public JSONObject getUser(int userID) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/users/" + userID);
	}
	
	/**
	 * Creates user
	 * @param jsonUser
	 * @return
	 * @throws Exception
	 */
	public int insertUser(JSONObject jsonUser) throws Exception {
		return ((Long)serverConnection.doRequest("POST", "/users", jsonUser)).intValue();
	}
	
	/**
	 * Updates user
	 * @param jsonUser
	 * @return
	 * @throws Exception
	 */
	public int updateUser(JSONObject jsonUser) throws Exception {
		return ((Long)serverConnection.doRequest("PUT", "/users/" + jsonUser.getMandatoryInteger("ID"), jsonUser)).intValue();		
	}
	
	/**
	 * Gets all standard & custom field definitions
	 * @return
	 * @throws Exception
	 */
	public JSONArray getFieldDefinitions() throws Exception {
		JSONObject resultSet = (JSONObject)serverConnection.doGetRequest("/fields");
		// The server wraps the list in a result set, so only its items array is returned.
		// getFieldGroups, by contrast, receives an array directly.
		return resultSet.getJSONArray("items");
	}

	/**
	 * Gets standard & custom field definitions, including media fields, filtered by the given prefix
	 * @return
	 * @throws Exception
	 */
	public JSONArray getMetadataFieldDefinitions(String prefix) throws Exception {
		JSONObject resultSet = (JSONObject)serverConnection.doGetRequest("/fields?include=media&filter=" + prefix);
		return resultSet.getJSONArray("items");
	}
	
	/**
	 * Gets field definition
	 * @param fieldDefID
	 * @return
	 * @throws Exception
	 */
	public JSONObject getFieldDefinition(int fieldDefID) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/fields/" + fieldDefID);	
	}
	
	/**
	 * Creates a custom field definition
	 * @param jsonFieldDef
	 * @return
	 * @throws Exception
	 */
	public int insertFieldDefinition(JSONObject jsonFieldDef) throws Exception {
		return ((Long)serverConnection.doRequest("POST", "/fields", jsonFieldDef)).intValue();
	}
	
	/**
	 * Updates a custom field definition
	 * @param jsonFieldDef
	 * @return
	 * @throws Exception
	 */
	public int updateFieldDefinition(JSONObject jsonFieldDef) throws Exception {
		return ((Long)serverConnection.doRequest("PUT", "/fields/" + jsonFieldDef.getMandatoryInteger("ID"), jsonFieldDef)).intValue();		
	}

	/**
	 * Deletes a field definition
	 * @param fieldDefID
	 * @param force
	 * @return
	 * @throws Exception
	 */
	public int deleteFieldDefinition(int fieldDefID, boolean force) throws Exception {
		return ((Long)serverConnection.doRequest("DELETE", "/fields/" + fieldDefID + (force? "?force=true" : ""), null)).intValue();
	}

	/**
	 * Gets user field groups
	 * @return
	 * @throws Exception
	 */
	public JSONArray getFieldGroups() throws Exception {
		return (JSONArray)serverConnection.doGetRequest("/fieldgroups");
	}
	
	/**
	 * Gets user field group
	 * @param fieldGroupID
	 * @return
	 * @throws Exception
	 */
	public JSONObject getFieldGroup(int fieldGroupID) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/fieldgroups/" + fieldGroupID);
	}
	
	/**
	 * Creates user field group
	 * @param jsonFieldGroup
	 * @return
	 * @throws Exception
	 */
	public int insertFieldGroup(JSONObject jsonFieldGroup) throws Exception {
		Object result = serverConnection.doRequest("POST", "/fieldgroups", jsonFieldGroup);
		// The type is checked first so a non-Long response reports "Bad Server API Version". The
		// other insert and update methods cast directly and fail with ClassCastException instead.
		if (!(result instanceof Long))
			throw new Exception("Bad Server API Version");
		return ((Long)result).intValue();
	}
	
	public int updateFieldGroup(JSONObject jsonFieldGroup) throws Exception {
		return ((Long)serverConnection.doRequest("PUT", "/fieldgroups/" + jsonFieldGroup.getMandatoryInteger("ID"), jsonFieldGroup)).intValue();		
	}
	
	public int deleteFieldGroup(int fieldGroupID, boolean force) throws Exception {
		return ((Long)serverConnection.doRequest("DELETE", "/fieldgroups/" + fieldGroupID + (force? "?force=true" : ""), null)).intValue();
	}
	
	/**
	 * Gets picklist, including its values, for a given clip field definition
	 * @param fieldDefID
	 * @return
	 * @throws Exception
	 */
	public JSONObject getPicklist(int fieldDefID) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/fields/" + fieldDefID + "/list?include=values");
	}
	
	/**
	 * Gets picklist, including its values, for a given user field definition
	 * @param attributeID
	 * @param groupID
	 * @return
	 * @throws Exception
	 */
	public JSONObject getPicklist(String attributeID, int groupID) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/fields/" + attributeID + "/list?groupID=" + groupID + "&include=values");
	}
	
	/**
	 * Gets array of picklist values for a given clip field definition
	 * @param fieldDefID
	 * @return
	 * @throws Exception
	 */
	public JSONArray getPicklistValues(int fieldDefID) throws Exception {
		return (JSONArray)serverConnection.doGetRequest("/fields/" + fieldDefID + "/list/values");
	}
	
	/**
	 * Updates picklist for a given clip field definition
	 * @param fieldDefID
	 * @param jsonPicklist
	 * @return
	 * @throws Exception
	 */
	public int updatePicklist(int fieldDefID, JSONObject jsonPicklist) throws Exception {
		return ((Long)serverConnection.doRequest("PUT", "/fields/" + fieldDefID + "/list", jsonPicklist)).intValue();
	}
	
	/**
	 * Updates picklist for a given user field definition
	 * @param attributeID
	 * @param groupID
	 * @param jsonPicklist
	 * @return
	 * @throws Exception
	 */
	public int updatePicklist(String attributeID, int groupID, JSONObject jsonPicklist) throws Exception {
		return ((Long)serverConnection.doRequest("PUT", "/fields/" + attributeID + "/list?groupID=" + groupID, jsonPicklist)).intValue();
	}
	
	/**
	 * Gets all catalogs
	 * @return
	 * @throws Exception
	 */
	public JSONArray getCatalogs() throws Exception {
		return (JSONArray)serverConnection.doGetRequest("/catalogs");
	}
	
	/**
	 * Gets all LiteClip member fields for a given LiteClip ID
	 * 
	 * @param clipID
	 * @return
	 * @throws Exception
	 */
	public JSONArray getLiteMembers(int clipID) throws Exception {
		return (JSONArray)serverConnection.doGetRequest("/clips/" + clipID + "/members");
	}
	
		
	/**
	 * Gets a LiteClip member field for a given LiteClip ID and index
	 * 
	 * @param clipID
	 * @param memberIndex
	 * @return
	 * @throws Exception
	 */
	public JSONObject getLiteMember(int clipID, int memberIndex) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/clips/" + clipID + "/members/" + memberIndex + "?include=sourceMedia,metadata");
	}
	
	public long updateLiteMember(JSONObject jsonUpdate) throws Exception {
		int clipID = jsonUpdate.getMandatoryInteger("clipID");
		int memberIndex = jsonUpdate.getMandatoryInteger("memberIndex");
		// The path is built from the body's clipID and memberIndex, and both are mandatory.
		return (Long)serverConnection.doRequest("PUT", "/clips/" + clipID + "/members/" + memberIndex, jsonUpdate);
	}

	/**
	 * Gets all clip types
	 * @return
	 * @throws Exception
	 */
	public JSONArray getClipTypes() throws Exception {
		return (JSONArray)serverConnection.doGetRequest("/info/clipTypes");
	}
	
	/**
	 * Gets info for a clipType
	 * @return
	 * @throws Exception
	 */
	public JSONObject getClipType(int clipTypeID) throws Exception {
		// Fetches the whole clip type list on every call. Entries without an ID compare as 0, and
		// null is returned when none matches.
		JSONArray clipTypes = getClipTypes();
		for (int i=0; i<clipTypes.size(); i++) {
			JSONObject clipType = clipTypes.getJsonObject(i);
			if (clipType.getInt("ID",0) == clipTypeID) return clipType;
		}
		return null;
	}
	
	/**
	 * Gets the clip type information for the Directory clip type
	 * 
	 * @return
	 * @throws Exception 
	 *     if there is no directory clip type on the server
	 */
	public JSONObject getDirectoryClipType() throws Exception {
		JSONObject clipType = getClipType(ServiceClipType.TYPEID_DIRECTORY);
		
		// Throws instead of returning null as getClipType does, so callers always get a clip type
		// back.
		if (clipType == null) {
			throw new Exception("No clip type found for directory (clip type id 40)");
		}
		
		return clipType;
	}
	
	/**
	 * Gets a single clip
	 * @param clipId
	 * @return
	 * @throws Exception
	 */
	public JSONObject getClip(int clipId) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/clips/" + clipId);
	}

	/**
	 * Gets proxy path for a clip
	 * @param clipId
	 * @return
	 * @throws Exception
	 */
	public String getClipProxyPath(int clipId) throws Exception {
		JSONObject jsonClip = (JSONObject)serverConnection.doGetRequest("/clips/" + clipId + "?include=proxyPath");
		// A missing media object or proxyPath yields "" rather than null.
		JSONObject sourceMedia = jsonClip.containsKey("media")? jsonClip.getJSONObject("media") : new JSONObject();
		return sourceMedia.containsKey("proxyPath")? sourceMedia.getString("proxyPath") : "";
	}

	/**
	 * Gets a single clip including member clip properties and metadata fields
	 * @param clipId
	 * @return
	 * @throws Exception
	 */
	public JSONObject getClipWithMembersAndMetadata(int clipId) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/clips/" + clipId + 
			"?include=metaclipMembers,sourceMedia,metadata");
	}

	public JSONObject getClips(ClipQuery query) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/clips?filter=" + urlParam(query.toString()) + "&include=userFields");
	}
	
	public JSONObject getClipsWithMembersAndMetadata(String query) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/clips?filter=" + urlParam(query) + 
			"&include=metaclipMembers,sourceMedia,metadata");
	}
	
	public JSONObject getClips(ClipQuery query, int groupID) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/clips?groupID=" + groupID + "&filter=" + urlParam(query.toString()) + "&include=userFields");
	}
	
	public JSONObject getClips(int catalogID) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/clips?catalogID=" + catalogID);
	}
	
	public JSONObject getCatalogClipsWithMembersAndMetadata(int catalogID) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/clips?catalogID=" + catalogID + 
			"&include=metaclipMembers,sourceMedia,metadata");
	}
	
	public JSONObject getClipsWithAltPaths(int catalogID) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/clips?catalogID=" + catalogID + "&include=altPaths");
	}
	
	public JSONObject insertClip(JSONObject jsonClip) throws Exception {
		return (JSONObject)serverConnection.doRequest("POST", "/clips", jsonClip);
	}
	
	public JSONObject updateClip(JSONObject jsonUpdate) throws Exception {
		return (JSONObject)serverConnection.doRequest("PUT", "/clips/" + jsonUpdate.getMandatoryInteger("ID"), jsonUpdate);
	}
	
	public int updateMultipleClips(JSONArray jsonUpdates) throws Exception {
		// Same endpoint as applyUpdateToMultipleClips; only the body differs: an array of per-clip
		// updates here, a single update object there. The long result is narrowed to int.
		return (int)((Long)serverConnection.doRequest("PUT", "/clips", jsonUpdates)).longValue();
	}
	
	public int applyUpdateToMultipleClips(JSONObject jsonUpdate) throws Exception {
		return (int)((Long)serverConnection.doRequest("PUT", "/clips", jsonUpdate)).longValue();
	}

	public JSONObject getSourceMedia(int sourceMediaId) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/sourcemedia/" + sourceMediaId);
	}
	
	public JSONObject updateSourceMedia(int id, JSONObject jsonUpdate) throws Exception {
		return (JSONObject)serverConnection.doRequest("PUT", "/sourcemedia/" + id, jsonUpdate);
	}
	
	public int updateSourceMediaMatchingMediaPath(JSONObject jsonUpdate) throws Exception {
		return ((Long)serverConnection.doRequest("PUT", "/sourcemedia/matching-mediapaths/", jsonUpdate)).intValue();
	}
	
	public JSONObject insertMediaStore(JSONObject jsonMediaStore) throws Exception {
		return (JSONObject)serverConnection.doRequest("POST", "/mediastores", jsonMediaStore);
	}
	
	public JSONObject insertMediaStorePath(int mediaStoreId, JSONObject jsonMediaStorePath) throws Exception {
		return (JSONObject)serverConnection.doRequest("POST", "/mediastores/" + mediaStoreId + "/paths", jsonMediaStorePath);
	}
	
	/**
	 * Gets all mediastores
	 * @return
	 * @throws Exception
	 */
	public JSONArray getMediaStores() throws Exception {
		return (JSONArray)serverConnection.doGetRequest("/mediastores");
	}
	
	public Long deleteMediaStore(int mediaStoreID) throws Exception {
		return (Long)serverConnection.doRequest("DELETE", "/mediastores/" + mediaStoreID, null);
	}
	
	public JSONObject insertSmartFolder(JSONObject jsonSmartFolder) throws Exception {
		return (JSONObject)serverConnection.doRequest("POST", "/smartfolders", jsonSmartFolder);
	}
	
	public JSONObject getSmartFolder(int smartfolderID) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/smartfolders/" + smartfolderID);
	}

	public JSONObject updateSmartFolder(JSONObject jsonSmartfolder) throws Exception {
		return (JSONObject)serverConnection.doRequest("PUT", "/smartfolders/" + jsonSmartfolder.getMandatoryInteger("ID"), jsonSmartfolder);
	}
	
	public Boolean deleteSmartFolder(int smartfolderID) throws Exception {
		return (Boolean)serverConnection.doRequest("DELETE", "/smartfolders/" + smartfolderID, null);
	}

	public JSONObject getSmartFolderClips(int smartfolderId) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/clips?smartfolderID=" + smartfolderId);
	}

	public JSONArray getServerCommands() throws Exception {
		return (JSONArray)serverConnection.doGetRequest("/commands");
	}
	
	/**
	 * Gets full details of server commands.
	 * @return
	 * @throws Exception
	 */
	public JSONArray getAllServerCommands() throws Exception {
		return (JSONArray)serverConnection.doGetRequest("/commands?include=all");
	}
	
	public JSONObject executeServerCommand(int serverCommandId, String commandName, int clipID, String[] args) throws Exception {
		StringBuffer urlArgs = new StringBuffer();
		// Arguments are numbered from 0 and their count is sent as args. For example, {"a", "b c"}
		// gives "&args=2&arg0=a&arg1=b+c". args and each of its elements must be non-null.
		for (int i=0; i<args.length; i++) {
			urlArgs.append("&arg").append(i).append("=").append(urlParam(args[i]));
		}
		return (JSONObject)serverConnection.doGetRequest("/commands/" + serverCommandId + "?name=" + urlParam(commandName) + "&clipID=" + clipID + "&args=" + args.length + urlArgs.toString());
	}
	
	public JSONObject executeServerCommand(String commandName, JSONObject jsonParams) throws Exception {
		return (JSONObject)serverConnection.doRequest("POST", "/commands/" + commandName, jsonParams);
	}

	/**
	 *  Get all clip IDs in the clip basket
	 * @return
	 * @throws Exception
	 */
	public JSONArray getBasketItems() throws Exception {
		return (JSONArray)serverConnection.doGetRequest("/basket");
	}

	/**
	 * Add one or more clip IDs to the clip basket
	 * @param jsonClipIds
	 * @return
	 * @throws Exception
	 */
	public JSONObject addBasketItems(JSONArray jsonClipIds) throws Exception {
		JSONObject jsonParam = new JSONObject();
		jsonParam.put("clipIds", jsonClipIds);
		return (JSONObject)serverConnection.doRequest("POST", "/basket", jsonParam);
	}
	
	/**
	 * Remove one or more clip IDs from the clip basket
	 * @param clipIds	clip ids to remove
	 * @return
	 * @throws Exception
	 */
	public JSONObject removeBasketItems(JSONArray clipIds) throws Exception {
		// The IDs are joined inside brackets in the path. For example, 12 and 34 give
		// "/basket/[12,34]", and an empty array gives "/basket/[]".
		return (JSONObject)serverConnection.doRequest("DELETE", "/basket/[" + urlParam(clipIds) + "]", null);
	}

	/**
	 * Gets the query result set in FCPXML format
	 * @param query
	 * @return
	 * @throws Exception
	 */
	public String exportToFCPXML(ClipQuery query) throws Exception {
		return serverConnection.doRawGetRequest("/clips?filter=" + urlParam(query.toString()) + "&fmt=fcpxml");
	}
	
	public JSONArray getPanelSets() throws Exception {
		return (JSONArray)serverConnection.doGetRequest("/panelsets");
	}

	public JSONObject getPanelSet(int panelSetID) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/panelsets/" + panelSetID);
	}
	
	public int insertPanelSet(JSONObject jsonPanelSet) throws Exception {
		return ((Long)serverConnection.doRequest("POST", "/panelsets", jsonPanelSet)).intValue();
	}

	public int deletePanelSet(int panelSetID) throws Exception {
		return ((Long)serverConnection.doRequest("DELETE", "/panelsets/" + panelSetID, null)).intValue();
	}
	
	public JSONArray getPanelDefinitions(boolean includeFields) throws Exception {
		return (JSONArray)serverConnection.doGetRequest("/panels" + (includeFields? "?include=fields" : ""));
	}

	public JSONObject getPanelDefinition(int panelDefID) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/panels/" + panelDefID + "?include=fields");
	}

	public int insertPanelDefinition(JSONObject jsonPanelDef) throws Exception {
		return ((Long)serverConnection.doRequest("POST", "/panels", jsonPanelDef)).intValue();
	}

	public int updatePanelDefinition(JSONObject jsonPanelDef) throws Exception {
		return ((Long)serverConnection.doRequest("PUT", "/panels/" + jsonPanelDef.getMandatoryInteger("ID"), jsonPanelDef)).intValue();
	}

	public JSONArray getPanelFields(int panelID) throws Exception {
		return (JSONArray)serverConnection.doGetRequest("/panels/" + panelID + "/fields");
	}

	public int updatePanelFields(int panelID, JSONArray jsonPanelFields) throws Exception {
		return ((Long)serverConnection.doRequest("PUT", "/panels/" + panelID + "/fields", jsonPanelFields)).intValue();
	}

	public JSONObject getViewSet(int viewSetID) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/viewsets/" + viewSetID);
	}
	
	public int insertViewSet(JSONObject jsonViewSet) throws Exception {
		return ((Long)serverConnection.doRequest("POST", "/viewsets", jsonViewSet)).intValue();
	}
	
	public int deleteViewSet(int viewSetID) throws Exception {
		return ((Long)serverConnection.doRequest("DELETE", "/viewsets/" + viewSetID, null)).intValue();
	}

	public JSONObject getViewDefinition(int viewDefID) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/views/" + viewDefID + "?include=fields");
	}
	
	public int insertViewDefinition(JSONObject jsonViewDef) throws Exception {
		return ((Long)serverConnection.doRequest("POST", "/views", jsonViewDef)).intValue();
	}

	public JSONObject insertJob(JSONObject jsonJob) throws Exception {
		return (JSONObject)serverConnection.doRequest("POST", "/jobs", jsonJob);
	}
	
	public JSONObject getJobById(int jobID) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/jobs/" + jobID);
	}
	
	public JSONObject getJobs(int offset, int numItems) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/jobs?skip=" + offset + "&take=" + numItems);
	}

    public JSONObject getJobs(int offset, int numItems, String sortBy, String sortDir) throws Exception {
        return (JSONObject)serverConnection.doGetRequest("/jobs?skip=" + offset + "&take=" + numItems
                + "&sortBy=" + sortBy + "&sortDir=" + sortDir);
    }	
	
	/**
	 * Get a page of jobs according to complex query criteria.
	 * The values of the filter fragments are url-encoded here.
	 * 
	 * @param queries		one or more queries, each of which contains one or more filter fragments, where each fragment is a name-value pair, e.g.
	 * {	{ {"sourceClipID", "1"},					// query 1 with sourceClipID=1
	 * 		  {"atServiceState", "Pending"}
	 *     }, 
	 *     { {"sourceClipID", "2"},					// query 2 with sourceClipID=2
	 * 		  {"atServiceState", "Pending"}
	 * 	   }
	 * }
	 * 
	 * @param period		addition date-range filter to AND with each query, e.g. "1d" for last 24 hours, null for no overriding date range
	 * @param offset		paginated query async start point in complete result set
	 * @param numItems		paginated query async length point
	 * @return
	 * @throws Exception
	 */
	
	public JSONObject getJobsByComplexCriteria(String[][][] queries, String period, Integer offset, Integer numItems) throws Exception {
		// Queries are numbered from 1 and every fragment name gets that number as a suffix. For
		// example, the two queries in the javadoc give
		// "/jobs?queries=2&sourceClipID1=1&atServiceState1=Pending&sourceClipID2=2&atServiceState2=Pending".
		// Only values are URL-encoded; names are appended as they stand.
		String requestUrl = "/jobs?queries=" + queries.length;
		int queryNum = 1;
		for (String[][] query: queries) {
		
			for (String[] queryEntry: query) {	
				requestUrl += ("&" + queryEntry[0] + queryNum + "=" + urlParam(queryEntry[1]));
			}
			
			if (period != null) {
				// The same period is repeated for each query as newerN, so every query carries its
				// own copy of the date range.
				requestUrl += ("&newer" + queryNum + "=" + period);
			}
			queryNum++;
		}
		
		// Paging is added only when both offset and numItems are given; one without the other is
		// ignored.
		if (offset != null && numItems != null) {
			requestUrl += ("&skip=" + offset + "&take=" + numItems);
		}
		
		return (JSONObject)serverConnection.doGetRequest(requestUrl);
	}
	
	/**
	 * Gets jobs for multiple clips for the given service type.
	 * The per-clip queries are sent in batches, each keeping the request URL within 2046 characters.
	 * A limit can be set, at which point no further jobs will be queried.
	 *
	 * @param serviceType
	 * @param clipIDs
	 * @param jobStatusCode
	 * @param limit
	 * @return jobs
	 * @throws Exception
	 */
	public JSONArray findJobsForDisplayForClips(String serviceType, List<Integer> clipIDs, Integer jobStatusCode, int limit) throws Exception {
		JSONArray jsonJobs = new JSONArray();

		// "queries=0" is a placeholder that is rewritten with the real count when the batch is
		// sent. With an empty clip list the loop is skipped and one request with queries=0 is
		// still made.
		StringBuilder requestUrl = new StringBuilder("/jobs?queries=0");
		int queryNo = 0;
		for (int clipIndex = 0; clipIndex < clipIDs.size(); clipIndex++) {
			queryNo++;

			String clipQuery = getJobsForDisplayClipQuery(queryNo, serviceType, clipIDs.get(clipIndex), jobStatusCode);
			
			// The check runs before this clip's fragment is appended. A batch is sent as soon as
			// the next fragment would take the URL past 2046 characters, and the fragment then
			// starts the next batch.
			if (requestUrl.length() + clipQuery.length() > 2046) {
			
				// Need to make the request now if the next query would be too long
				requestUrl.append("&take=").append(limit - jsonJobs.size());
				
				// Fix up the number of queries and execute
				String requestUrlStr = requestUrl.toString().replace("queries=0", "queries=" + (queryNo-1));
				JSONObject resultSet = (JSONObject)serverConnection.doGetRequest(requestUrlStr);
				// A null result set adds nothing, and the loop carries on with the next batch.
				if (resultSet != null)
					jsonJobs.addAll(resultSet.getJSONArray("items"));
				
				// Return if the limit is reached. Else, continue with new request.
				if (jsonJobs.size() >= limit) {
					return jsonJobs;
				} else {
					requestUrl = new StringBuilder("/jobs?queries=0");
					// The clip that overflowed becomes query 1 of the new batch, so its fragment
					// is rebuilt with that number before it is appended below.
					queryNo = 1;
					clipQuery = getJobsForDisplayClipQuery(queryNo, serviceType, clipIDs.get(clipIndex), jobStatusCode);
				}
			}
			
			requestUrl.append(clipQuery);
		}
		
		// Request the remaining jobs up to the limit.
		requestUrl.append("&take=").append(limit - jsonJobs.size());

		// Fix up the number of queries and execute
		String requestUrlStr = requestUrl.toString().replace("queries=0", "queries=" + queryNo);
		JSONObject resultSet = (JSONObject)serverConnection.doGetRequest(requestUrlStr);
		if (resultSet != null)
			jsonJobs.addAll(resultSet.getJSONArray("items"));

		return jsonJobs;
	}
	
	/**
	 * Builds one numbered query. For example, queryNo 3, clip 17 and status 2 give
	 * "&serviceType3=...&statusCode3=2&clipID3=17". statusCode is left out when jobStatusCode is
	 * null.
	 */
	private String getJobsForDisplayClipQuery(int queryNo, String serviceType, int clipID, Integer jobStatusCode) {

		StringBuilder clipQuery = new StringBuilder();
		clipQuery.append("&serviceType").append(queryNo).append("=").append(serviceType);
		if (jobStatusCode != null) clipQuery.append("&statusCode").append(queryNo).append("=").append(jobStatusCode);
		clipQuery.append("&clipID").append(queryNo).append("=").append(clipID);
		return clipQuery.toString();
	}

	public JSONObject updateJob(JSONObject jsonJob) throws Exception {
		return (JSONObject)serverConnection.doRequest("PUT", "/jobs/" + jsonJob.getMandatoryInteger("ID"), jsonJob);
	}
		
	public JSONObject updateJob(JSONObject jsonJob, String deallocateFromService) throws Exception {
		int jobID = jsonJob.getMandatoryInteger("ID");
		if (deallocateFromService == null)
			return (JSONObject)serverConnection.doRequest("PUT", "/jobs/" + jobID, jsonJob);
		else {
			// Clears allocatedToService on the caller's object before sending, so the JSON passed
			// in is changed.
			jsonJob.put("allocatedToService", null);
			return (JSONObject)serverConnection.doRequest("PUT", "/jobs/" + jobID + "?reassignFromService=" + deallocateFromService, jsonJob);
		}
	}
	
	public boolean deleteJob(int jobID) throws Exception {
		// The response is ignored; true is returned whenever doRequest returns without throwing.
		serverConnection.doRequest("DELETE", "/jobs/" + jobID, null);
		return true;
	}
	
	public JSONObject insertJobResult(JSONObject jsonJobResult) throws Exception {
		return (JSONObject)serverConnection.doRequest("POST", "/jobs/" + jsonJobResult.getMandatoryInteger("jobID") + "/results", jsonJobResult);
	}
	
	public JSONArray getJobResults(int jobID) throws Exception {
		return (JSONArray)serverConnection.doGetRequest("/jobs/" + jobID + "/results");
	}

	
	public JSONObject insertService(JSONObject jsonService) throws Exception {
		return (JSONObject)serverConnection.doRequest("POST", "/services", jsonService);
	}
	
	public JSONObject getServiceById(int serviceID) throws Exception {
		return (JSONObject)serverConnection.doGetRequest("/services/" + serviceID);
	}

	/**
	 * Return a service by UID, or null if not found.
	 * @param uid
	 * @return
	 * @throws Exception
	 */
	public JSONObject getServiceByUID(String uid) throws Exception {
		JSONArray services = (JSONArray)serverConnection.doGetRequest("/services?serviceUID=" + uid);
		// Only the first match is returned, and an empty array yields null.
		return services.size() > 0 ? services.getJsonObject(0) : null;
	}
	
	public JSONArray getServices() throws Exception {
		return (JSONArray)serverConnection.doGetRequest("/services");
	}
	
	public JSONArray getServicesByType(String serviceType) throws Exception {
		return (JSONArray)serverConnection.doGetRequest("/services?serviceType=" + urlParam(serviceType));
	}
	
	public JSONObject updateService(JSONObject jsonService) throws Exception {
		return (JSONObject)serverConnection.doRequest("PUT", "/services/" + jsonService.getMandatoryInteger("ID"), jsonService);
	}
	
	public boolean deleteService(int serviceID) throws Exception {
		serverConnection.doRequest("DELETE", "/services/" + serviceID, null);
		return true;
	}
	
	private String urlParam(String str) throws Exception {
		// Form encoding: spaces become "+" and other bytes outside the unreserved set are
		// percent-encoded as UTF-8. A null input throws NullPointerException.
		return URLEncoder.encode(str, "UTF-8");
	}
	
	/**
	 * Each element is written with toString and joined by commas without encoding, e.g. "12,34";
	 * an empty array gives "".
	 */
	private String urlParam(JSONArray jsonArray) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<jsonArray.size(); i++) {
			if (i>0)
				sb.append(',');
			sb.append(jsonArray.get(i).toString());
		}
		return sb.toString();
	}
}
