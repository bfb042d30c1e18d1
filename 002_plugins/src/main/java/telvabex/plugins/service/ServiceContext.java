/*
 * Wraps a RestAPI client to read, create and update service records, and to set up a plugin's
 * metadata field group, field definitions and panel definition. Each JSON service record that
 * comes back is turned into a ServiceConfig through createServiceConfig, which picks a factory by
 * the record's serviceType and then decrypts its params; params always leave here encrypted. The
 * update methods send a partial record keyed by ID with only the fields they change, and throw
 * ServiceException when the API returns null. setUpFieldDefinitions looks up an existing panel,
 * field group and field definitions before inserting anything, so a later call reuses what an
 * earlier one created.
 */
package telvabex.plugins.service;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class ServiceContext {

	/**
	 * The one REST client every call here goes through; it is protected, so subclasses reach the
	 * same client.
	 */
	protected RestAPI catDVapi;
	
	public ServiceContext(RestAPI catDVapi) {
		
		this.catDVapi = catDVapi;
	}

	/**
	 * Throws ServiceException in two cases: no client key is registered for the code, or the API
	 * returns a non-empty error text for that key. An empty string from the API means the licence
	 * passed.
	 */
	void checkRestAPILicence(String clientCode) throws Exception {
		
		if (!RestAPI.hasClientKey(clientCode))
			
			throw new ServiceException("No plugin licence found for " + clientCode);
			
		String restAPILicenceError = catDVapi.checkRestAPILicence(RestAPI.getClientKey(clientCode));
		
		if (!restAPILicenceError.isEmpty())
			
			throw new ServiceException("Plugin licence invalid for " + clientCode + " - " + restAPILicenceError);
	}

	/**
	 * Behaves exactly like findServiceByUID.
	 */
	@Deprecated
	public ServiceConfig getService(String UID) throws Exception {
		
		JSONObject jsonService = catDVapi.getServiceByUID(UID);
		
		return jsonService != null ? createServiceConfig(jsonService) : null;
	}

	@Deprecated
	public boolean serviceExists(String uid) throws Exception {
		
		JSONObject jsonService = catDVapi.getServiceByUID(uid);
		
		return jsonService != null;
	}
	
	/**
	 * The config is sent with encrypted params, and the record the API returns is rebuilt through
	 * createServiceConfig, so the result holds the returned fields with params decrypted again.
	 */
	public ServiceConfig createService(ServiceConfig serviceConfig) throws Exception {
		
		JSONObject jsonService = serviceConfig.getJSONWithEncryptedParams();
		
		jsonService = catDVapi.insertService(jsonService);
		
		if (jsonService == null)
			
			throw new ServiceException("Create service failed");

		return createServiceConfig(jsonService);
	}
	
	/**
	 * Returns null when no service has this UID; otherwise copies the stored code, name, details
	 * and data into a ServiceStatus.
	 */
	public ServiceStatus getServiceStatus(String uid) throws Exception {
		
		JSONObject jsonService = catDVapi.getServiceByUID(uid);
		
		if (jsonService == null)
			
			return null;
		
		return new ServiceStatus(jsonService.getInteger("statusCode")
				, jsonService.getString("status"), jsonService.getString("statusDetails")
				, jsonService.getJSONObject("statusData"));
	}
	
	/**
	 * With no expected code the status is written unconditionally, and with no status data an
	 * empty object is used.
	 */
	public ServiceConfig updateServiceStatus(ServiceConfig serviceConfig, int statusCode) throws Exception {
		
		return updateServiceStatus(serviceConfig, null, statusCode, null);
	}
	
	/**
	 * Compare-and-set style update: when expectedStatusCode is given, the stored record is fetched
	 * again and the write goes ahead only if it still matches. A skipped write returns the
	 * caller's config unchanged, whereas a null from ServiceStatus.getStatus returns null.
	 */
	public ServiceConfig updateServiceStatus(ServiceConfig serviceConfig, Integer expectedStatusCode, Integer newStatusCode, JSONObject statusData) throws Exception {
		
		// Get latest service config from API
		
		if (expectedStatusCode != null) {
	
			JSONObject jsonCurrentService = catDVapi.getServiceByUID(serviceConfig.getUID());
		
			int currentStatusCode = jsonCurrentService.getInteger("statusCode");
		
			List<Integer> runningOrOnline = Arrays.asList(ServiceStatus.CODE_RUNNING, ServiceStatus.CODE_ONLINE);
		
			// The write proceeds if the stored code equals the expected one (expectedStatusCode
			// unboxes, so this compares values), or if both stored and new codes are RUNNING or
			// ONLINE. Example: expected RUNNING, stored ONLINE, new RUNNING proceeds; expected
			// RUNNING, stored some third code, skips.
			if (!(currentStatusCode == expectedStatusCode || (runningOrOnline.contains(currentStatusCode) && runningOrOnline.contains(newStatusCode)))) {
			
				return serviceConfig;
			}
		}
		
		// ServiceStatus.getStatus always receives an object, empty when the caller passed none.
		if (statusData == null)

			statusData = new JSONObject();
	
		// When getStatus yields null, nothing is sent to the API and the method returns null.
		ServiceStatus newStatus = ServiceStatus.getStatus(newStatusCode, statusData, serviceConfig.getName());
		
		ServiceConfig updatedServiceConfig = null;
		
		if (newStatus != null) {
			
			// The partial record carries only the ID and the four status fields.
			JSONObject jsonServiceStatus = new JSONObject();
			
			jsonServiceStatus.put("ID", serviceConfig.getID());
			jsonServiceStatus.put("statusCode", newStatus.getCode());
			jsonServiceStatus.put("status", newStatus.getName());
			jsonServiceStatus.put("statusDetails", newStatus.getDetails());
			jsonServiceStatus.put("statusData", newStatus.getData());
			
			JSONObject jsonService = catDVapi.updateService(jsonServiceStatus);
			
			if (jsonService == null)
 
				throw new ServiceException("Failed to update service status for " + serviceConfig.getUID());
			
			updatedServiceConfig = createServiceConfig(jsonService);
		}
		
		return updatedServiceConfig;
	}

	/**
	 * The params argument is ignored; new params must already be set on serviceConfig before
	 * calling.
	 */
	@Deprecated
	public ServiceConfig updateServiceConfigParams(ServiceConfig serviceConfig, JSONObject params) throws Exception {
		
		return updateServiceConfigParams(serviceConfig);
	}
	
	/**
	 * Sends only the ID and the encrypted params, under the key config; name, description and data
	 * are left out.
	 */
	public ServiceConfig updateServiceConfigParams(ServiceConfig serviceConfig) throws Exception {
		
		JSONObject jsonServiceConfigParams= new JSONObject();
		
		jsonServiceConfigParams.put("ID", serviceConfig.getID());
		jsonServiceConfigParams.put("config", serviceConfig.getEncryptedParams());
		
		JSONObject jsonService = catDVapi.updateService(jsonServiceConfigParams);
		
		if (jsonService == null)
			
			throw new ServiceException("Failed to update config params for " + serviceConfig.getUID());
		
		return createServiceConfig(jsonService);
	}
	
	/**
	 * Sends the ID, name, description and data, but not the params.
	 */
	public ServiceConfig updateServiceData(ServiceConfig serviceConfig) throws Exception {
		
		JSONObject jsonServiceData = new JSONObject();
		
		jsonServiceData.put("ID", serviceConfig.getID());
		jsonServiceData.put("name", serviceConfig.getName());
		jsonServiceData.put("description", serviceConfig.getDescription());
		jsonServiceData.put("data", serviceConfig.getData());
		
		JSONObject jsonService = catDVapi.updateService(jsonServiceData);
		
		if (jsonService == null)
			
			throw new ServiceException("Failed to update data field for " + serviceConfig.getUID());
		
		return createServiceConfig(jsonService);
	}
	
	/**
	 * Combines the two updates above in one request: the ID, name, description, encrypted params
	 * under config, and data.
	 */
	public ServiceConfig updateServiceParamsAndData(ServiceConfig serviceConfig) throws Exception {

		JSONObject jsonServiceData = new JSONObject();
		
		jsonServiceData.put("ID", serviceConfig.getID());
		jsonServiceData.put("name", serviceConfig.getName());
		jsonServiceData.put("description", serviceConfig.getDescription());
		jsonServiceData.put("config", serviceConfig.getEncryptedParams());
		jsonServiceData.put("data", serviceConfig.getData());
		
		JSONObject jsonService = catDVapi.updateService(jsonServiceData);
		
		if (jsonService == null)
			
			throw new ServiceException("Failed to update params and data for " + serviceConfig.getUID());
		
		return createServiceConfig(jsonService);
	}

	/**
	 * Each returned record goes through createServiceConfig, so every entry has decrypted params;
	 * no matching records gives an empty list.
	 */
	public ArrayList<ServiceConfig> findServicesByType(String serviceType) throws Exception {
		
		ArrayList<ServiceConfig> services = new ArrayList<ServiceConfig>();
		
		JSONArray jsonServices = catDVapi.getServicesByType(serviceType);
		
		for(int i = 0; i < jsonServices.size(); i++) {
			
			JSONObject jsonService = jsonServices.getJsonObject(i);
			
			services.add(createServiceConfig(jsonService));
		}
		
		return services;
	}

	/**
	 * Returns null when no service has this UID.
	 */
	public ServiceConfig findServiceByUID(String UID) throws Exception {
		
		JSONObject jsonService = catDVapi.getServiceByUID(UID);
		
		return jsonService != null ? createServiceConfig(jsonService) : null;
	}	
	
	/**
	 * The factory is chosen by the record's serviceType, and decryptParams runs before returning,
	 * so callers only ever see plain params.
	 */
	private ServiceConfig createServiceConfig(JSONObject jsonService) throws Exception {
		
		String serviceType = jsonService.getString("serviceType");
		
		ServiceConfigFactory factory = ServiceConfigFactoryRegistry.get(serviceType);
		
		ServiceConfig serviceConfig = factory.createServiceConfig(jsonService);
		
		serviceConfig.decryptParams();

		return serviceConfig;
	}
	
	@Deprecated
	public Integer setUpFieldDefinitions(Integer panelDefID, String panelName, String panelDescription
			, JSONObject jsonPanelFieldDefaultOptions, JSONObject jsonFieldGroup
			, List<JSONObject> jsonFieldDefs) throws Exception {
			
		return setUpFieldDefinitions(panelDefID, panelName, panelDescription, jsonPanelFieldDefaultOptions
				, jsonFieldGroup, jsonFieldDefs, new ArrayList<String>());
	}

	/**
	 * Returns the panel definition ID to use, which is the one found by ID, the one found by name
	 * or prefix, or a newly inserted one. Steps run in order: find the panel, find or insert the
	 * field group, find or insert each field definition, then insert the panel or append to it.
	 * The caller's jsonFieldDefs objects are modified when new definitions are inserted.
	 */
	public Integer setUpFieldDefinitions(Integer panelDefID, String panelName, String panelDescription
			, JSONObject jsonPanelFieldDefaultOptions, JSONObject jsonFieldGroup
			, List<JSONObject> jsonFieldDefs, List<String> fieldNamesExcludedFromPanel) throws Exception {
			
		// Both null and 0 mean no known panel; a lookup that fails with a not-found error also
		// leaves this null.
		JSONObject existingPanelDef = panelDefID != null && panelDefID != 0 ? findPanelDefByID(panelDefID) : null;
		
		// Check for existing field group
		
		String identifierPrefix = jsonFieldGroup.getString("identifierPrefix");
		
		if (existingPanelDef == null) {
			
			// If no panel def found by ID yet, try to find by name or field identifier prefix
			
			existingPanelDef = findPanelDefByNameOrPrefix(panelName, identifierPrefix);
	
			// The found panel's ID replaces the one passed in, so the return value points at the
			// panel actually used.
			if (existingPanelDef != null)
			
				panelDefID = existingPanelDef.getInteger("ID");
		}
		
		JSONObject existingFieldGroup = findFieldGroupByIdentifierPrefix(identifierPrefix);
		
		// An existing group with the same prefix is reused; otherwise insertFieldGroup supplies
		// the new group's ID.
		Integer fieldGroupID = existingFieldGroup != null ? existingFieldGroup.getInteger("ID") : catDVapi.insertFieldGroup(jsonFieldGroup);
		
		// Check for existing field definitions
		
		List<String> fieldDefIdentifiers = new ArrayList<String>();
		
		for (JSONObject jsonFieldDef : jsonFieldDefs) {
			
			fieldDefIdentifiers.add(jsonFieldDef.getString("identifier"));
		}
		
		// One API call fetches the definitions under the prefix, filtered to the identifiers given
		// and keyed by identifier.
		Map<String, JSONObject> existingFieldDefs = findFieldDefsByIdentifiers(identifierPrefix, fieldDefIdentifiers);
		
		// Collect panel field defs as we iterate through field definitions.
		
		JSONArray jsonPanelFields = new JSONArray();
		
		for (JSONObject jsonFieldDef : jsonFieldDefs) {
		
			Integer fieldDefID;
			
			boolean newFieldDefinition;
			
			// An existing definition is reused as stored and is not updated from jsonFieldDef.
			if (existingFieldDefs.containsKey(jsonFieldDef.getString("identifier"))) {
				
				fieldDefID = existingFieldDefs.get(jsonFieldDef.getString("identifier")).getInteger("ID");
				
				newFieldDefinition = false;
			}
			
			else {
				
				// Creating a new field definition
				
				jsonFieldDef.put("fieldGroupID", fieldGroupID);
				// A new definition is tied to the field group and takes the group's originInfo as
				// its origin.
				jsonFieldDef.put("origin", jsonFieldGroup.get("originInfo"));
				
				fieldDefID = catDVapi.insertFieldDefinition(jsonFieldDef);
				
				newFieldDefinition = true;
			}
			
			// Excluded fields are not added to the panel view.

			if (!fieldNamesExcludedFromPanel.contains(jsonFieldDef.getString("identifier"))
					&& (existingPanelDef == null || newFieldDefinition)) {
					
				// A field is listed for the panel when it is not excluded and either the panel is
				// new, so every field is listed, or the definition was just created, so an
				// existing panel gets only its new fields. Example: an existing panel plus three
				// fields, one of them new, lists just that one.
				JSONObject jsonPanelFieldOptions = new JSONObject();
		
				jsonPanelFieldOptions.put("hideIfBlank", false);
				// hideIfBlank is put first so the defaults can override it; multiline is put last,
				// so the defaults cannot, and it is true only for identifiers containing history.
				jsonPanelFieldOptions.putAll(jsonPanelFieldDefaultOptions);
				jsonPanelFieldOptions.put("multiline", jsonFieldDef.getString("identifier").contains("history"));
		
				JSONObject jsonPanelField = new JSONObject();
				
				jsonPanelField.put("fieldDefID", fieldDefID);
				jsonPanelField.put("options", jsonPanelFieldOptions);
				
				jsonPanelFields.add(jsonPanelField);
			}
		}
		
		// Create the new panel def if we haven't found one to use
		
		if (existingPanelDef == null) {
			
			// Uses the first panel set found, or a new one when none exists.
			JSONObject jsonPanelSet = findAnyPanelSet();
			
			Integer panelSetID = jsonPanelSet.getInteger("ID");
			
			JSONObject jsonPanelDefinition = new JSONObject();
			
			jsonPanelDefinition.put("name", panelName);
			jsonPanelDefinition.put("description", panelDescription);
			jsonPanelDefinition.put("type", "normal");
			jsonPanelDefinition.put("panelSetID", panelSetID);
			jsonPanelDefinition.put("fields", jsonPanelFields);
			
			panelDefID = catDVapi.insertPanelDefinition(jsonPanelDefinition);
		}
		
		else if (!jsonPanelFields.isEmpty()) {
			
			// Add new field definitions to the existing panel def
			
			JSONArray updatedPanelFields = catDVapi.getPanelFields(existingPanelDef.getInteger("ID"));
			
			// The panel's current fields are fetched and the new ones appended after them, keeping
			// the existing order, and the whole list is written back.
			updatedPanelFields.addAll(jsonPanelFields);
			
			catDVapi.updatePanelFields(existingPanelDef.getInteger("ID"), updatedPanelFields);
		}
		
		return panelDefID;
	}
	
	/**
	 * Scans every field group and returns the first whose non-null identifierPrefix equals the
	 * given prefix, or null if none matches.
	 */
	private JSONObject findFieldGroupByIdentifierPrefix(String identifierPrefix) throws Exception {
		
		JSONArray existingFieldGroups = catDVapi.getFieldGroups();
		
		for (int i = 0; i < existingFieldGroups.size(); i++) {
		
			JSONObject jsonFieldGroup = (JSONObject)existingFieldGroups.get(i);
		
			if (jsonFieldGroup.containsKey("identifierPrefix") && jsonFieldGroup.getString("identifierPrefix") != null
					&& jsonFieldGroup.getString("identifierPrefix").equals(identifierPrefix)) {
					
				return jsonFieldGroup;
			}
		}
		
		return null;
	}
	
	/**
	 * Keyed by identifier; if the API returned two definitions with one identifier, the later one
	 * replaces the earlier.
	 */
	private Map<String, JSONObject> findFieldDefsByIdentifiers(String prefix, List identifiers) throws Exception {
		
		Map<String, JSONObject> matches = new HashMap<String, JSONObject>();
		
		JSONArray fieldDefs = catDVapi.getMetadataFieldDefinitions(prefix);
		
		for (int i = 0; i < fieldDefs.size(); i++) {
		
			JSONObject fieldDef = (JSONObject)fieldDefs.get(i);
		
			if (identifiers.contains(fieldDef.getString("identifier"))) {
				
				matches.put(fieldDef.getString("identifier"), fieldDef);
			}
		}
		
		return matches;
	}
	
	private JSONObject findPanelDefByID(Integer panelDefID) throws Exception {
		
		JSONObject panelDef = null;
		
		if (panelDefID != null) {
		
			try {
				
				panelDef = catDVapi.getPanelDefinition(panelDefID);
			}
			catch (Exception ex) {

				// Not-found failures, a FileNotFoundException or a message containing Not found,
				// are printed and leave the result null; any other exception propagates to the
				// caller.
				if (ex instanceof FileNotFoundException || (ex.getMessage() != null && ex.getMessage().contains("Not found")))

					ex.printStackTrace();  // Ignore but log
				
				else
					throw ex;
			}
		}
		
		return panelDef;
	}
	
	/**
	 * Returns the first panel definition, in API order, whose name equals the given name or whose
	 * first field's definition identifier starts with the prefix. Each panel with fields costs one
	 * getFieldDefinition call, so the time taken grows with the number of panels.
	 */
	public JSONObject findPanelDefByNameOrPrefix(String name, String prefix) throws Exception {
		
		JSONArray existingPanelDefs = catDVapi.getPanelDefinitions(true);
		
		for (int i = 0; i < existingPanelDefs.size(); i++) {
		
			JSONObject jsonPanelDef = (JSONObject)existingPanelDefs.get(i);
		
			if (jsonPanelDef.getString("name").equals(name)) {
				
				return jsonPanelDef;
			}
			
			JSONArray jsonFields = jsonPanelDef.getJSONArray("fields");
			
			if (jsonFields == null || jsonFields.isEmpty())
				
				continue;
				
			JSONObject firstViewField = (JSONObject) jsonFields.get(0);
			
			int fieldDefID = firstViewField.getInteger("fieldDefID");
			
			JSONObject jsonFieldDef = catDVapi.getFieldDefinition(fieldDefID);
			
			// A missing definition yields an empty identifier, which matches only an empty prefix.
			String fieldIdentifier = jsonFieldDef != null ? jsonFieldDef.getString("identifier") : "";
			
			if (fieldIdentifier != null && fieldIdentifier.startsWith(prefix)) {
				
				return jsonPanelDef;
			}
		}
		
		return null;
	}
	
	/**
	 * With no panel sets, inserts one named Default and returns the local object with its new ID
	 * added, not a record fetched again from the API.
	 */
	private JSONObject findAnyPanelSet() throws Exception {
		
		JSONArray existingPanelSets = catDVapi.getPanelSets();
		
		JSONObject jsonPanelSet = null;
		
		if (existingPanelSets.isEmpty()) {
			
			jsonPanelSet = new JSONObject();
			
			jsonPanelSet.put("name", "Default");
			jsonPanelSet.put("description", "Default generated for plugins");
			
			Integer panelSetID = catDVapi.insertPanelSet(jsonPanelSet);
		
			jsonPanelSet.put("ID", panelSetID);
			
			return jsonPanelSet;
		}
		
		return (JSONObject)existingPanelSets.get(0);
	}
}
