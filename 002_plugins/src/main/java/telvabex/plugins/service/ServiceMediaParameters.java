/*
 * Keeps one service's per-clip state as a flat map of string fields whose keys are the prefix, a
 * dot and a parameter name, so several services' fields can sit in one media record without
 * clashing. Typed setters and getters convert to and from those strings, and fall back to a
 * default when a key is absent. History is stored twice, as a newest-first text log and as a JSON
 * object holding an entries array, and addHistoryEntry updates both. The map can be seeded from a
 * larger record, keeping only prefixed keys, merged from another instance, and exported with toMap
 * or toJSONObject; the class also builds the definitions that describe these fields as media
 * fields.
 */
package telvabex.plugins.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class ServiceMediaParameters {
    public static final String GROUPING_NONE = "NONE";

    /**
     * Each parameter name is joined to the prefix by getParamName; for example, prefix svc and
     * PARAM_STATUS give the key svc.status.
     */
    protected static final String PARAM_SERVICE_TYPE = "serviceType";
    protected static final String PARAM_SERVICE_NAME = "serviceName";
    /**
     * The object id is stored under the field name archiveKey, not objectId.
     */
    protected static final String PARAM_OBJECT_ID = "archiveKey";
    protected static final String PARAM_BATCH_ID = "batchID";
    protected static final String PARAM_JOB_ID = "jobID";
    protected static final String PARAM_PARENT_JOB_ID = "parentJobID";
    protected static final String PARAM_STATUS = "status";
    protected static final String PARAM_USER_ID = "userId";
    protected static final String PARAM_DATE = "date";
    protected static final String PARAM_HISTORY = "history";
    protected static final String PARAM_HISTORY_JSON = "historyJson";
    protected static final String PARAM_MEDIA_FILE_PATH = "mediaFilePath";
    protected static final String PARAM_MEMBERS_STATUS = "membersStatus";

    /**
     * Keys of each JSON history entry object, also used as the column names of the history table
     * template.
     */
    protected static final String HISTORY_DATE = "Date";
    protected static final String HISTORY_USERNAME = "Username";
    protected static final String HISTORY_UPDATE = "Update";
    protected static final String HISTORY_ERROR = "Error";

    protected String prefix;
    /**
     * Kept alongside the map entry, and getServiceType reads this field, so a serviceType value
     * copied in from an input map or by update changes the map but not this field.
     */
    protected String serviceType;
    /**
     * Holds every stored value keyed by full field name; the typed accessors, toMap and
     * toJSONObject all read this one map.
     */
    protected Map<String, String> params;

    /**
     * Create a new ServiceMediaParameters object.
     *
     * @param prefix field prefix for these parameters
     * @param serviceType name of the service type they are for e.g. "gcs"
     */
    public ServiceMediaParameters(String prefix, String serviceType) {
        // The map must exist before setServiceType and setDate run, because both write into it.
        this.params = new HashMap<String, String>();
        this.prefix = prefix;
        setServiceType(serviceType);
        // The default date is the current local time, in the same yyyy-MM-dd HH:mm:ss form that
        // convertISODateToMillis parses.
        long nowInMillis = java.util.Calendar.getInstance().getTimeInMillis();
        setDate((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(nowInMillis));
    }

    /**
     * Create a new ServiceMediaParameters object pre-populated with the specified parameters
     * that must first be filtered to get the parameter values starting with the specified prefix.
     *
     * @param prefix field prefix for these parameters
     * @param serviceType service type e.g. "gcs"
     * @param paramsIn map of parameters that may include parameters with other prefixes,
     *                 hence we must filter
     */
    public ServiceMediaParameters(String prefix, String serviceType, Map<String,String> paramsIn) {
        this(prefix, serviceType);

        // Only keys beginning with the prefix are copied, so fields of other services in the same
        // record are ignored; copied values replace the defaults just set, the date included.
        for (Map.Entry<String,String> entry : paramsIn.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        long nowInMillis = java.util.Calendar.getInstance().getTimeInMillis();
        // If the incoming map held an empty date, it overwrote the default, so the current time is
        // set again.
        if (this.getDate().isEmpty()) {
            setDate((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(nowInMillis));
        }
    }

    /**
     * Copies the other instance's entries whose keys begin with this prefix, replacing existing
     * values and leaving other keys alone; each value is cast back to String because it comes
     * through a JSONObject.
     */
    public void update(ServiceMediaParameters params) {
        for (Map.Entry<String,Object> entry : params.toJSONObject().entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                this.params.put(entry.getKey(), (String)entry.getValue());
            }
        }
    }

    /* general METHODS */

    /**
     * Get the name of the media field to use to store the specified parameter
     * based on the specified prefix and parameter name.
     *
     * @param prefix prefix for the field e.g. gcs.roolau
     * @param paramName name of the parameter e.g. "serviceType"
     * @return the parameter name e.g. "gcs.roolau.serviceType"
     */
    protected static String getParamName(String prefix, String paramName) {
        return prefix + "." + paramName;
    }

    /**
     * Get the name of the media field to use to store the specified parameter
     * based on the configured prefix.
     *
     * @param paramName name of the parameter e.g. "serviceType"
     * @return the parameter name e.g. "gcs.roolau.serviceType"
     */
    public String getParamName(String paramName) {
        return getParamName(this.prefix, paramName);
    }

    /* Individual parameter METHODS */

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
        params.put(getParamName(prefix, PARAM_SERVICE_TYPE), serviceType);
    }

    public String getServiceType() {
        return this.serviceType;
    }

    public void setServiceName(String value) {
        params.put(getParamName(PARAM_SERVICE_NAME), value);
    }

    public String getServiceName() {
        // An absent name comes back as an empty string rather than null, by way of getString.
        return getString(getParamName(PARAM_SERVICE_NAME), "");
    }

    public String getGrouping() {
        return GROUPING_NONE;
    }

    public void setObjectId(String objectId) {
        params.put(getParamName(PARAM_OBJECT_ID), objectId);
    }

    public String getObjectId() {
        return getString(getParamName(PARAM_OBJECT_ID), "");
    }

    /**
     * Convenience method to get the {@linkplain #getObjectId() object id} as a Map.
     * @return the object id as a Map with the field name.
     */
    public Map<String,String> getObjectIdAsMap() {
        // The map's single key is the full field name, for example svc.archiveKey.
        return Collections.singletonMap(getParamName(PARAM_OBJECT_ID),getObjectId());
    }

    public void setBatchId(String batchId) {
        params.put(getParamName(PARAM_BATCH_ID), batchId);
    }

    public String getBatchId() {
        return getString(getParamName(PARAM_BATCH_ID), "");
    }

    public void setJobId(int jobId) {
        // Stored as decimal text; a missing job id reads as 0, and text that is not a whole number
        // makes Integer.valueOf throw NumberFormatException.
        params.put(getParamName(PARAM_JOB_ID), Integer.toString(jobId));
    }

    public int getJobId() {
        return Integer.valueOf(getString(getParamName(PARAM_JOB_ID), "0"));
    }

    public void setParentJobId(int jobId) {
        params.put(getParamName(PARAM_PARENT_JOB_ID), Integer.toString(jobId));
    }

    public Integer getParentJobId() {
        // Unlike getJobId, an absent parent job id gives null rather than 0, so callers can tell
        // an unset value from zero.
        if (params.containsKey(getParamName(PARAM_PARENT_JOB_ID))) {
            return Integer.parseInt(getString(getParamName(PARAM_PARENT_JOB_ID), "0"));
        } else {
            return null;
        }
    }

    public void setStatus(String value) {
        this.params.put(getParamName(PARAM_STATUS), value);
    }

    public String getStatus() {
        return getString(getParamName(PARAM_STATUS), "");
    }

    public void setUserId(int value) {
        params.put(getParamName(PARAM_USER_ID), Integer.toString(value));
    }

    public int getUserId() {
        // A missing user id reads as 0.
        return Integer.parseInt(getString(getParamName(PARAM_USER_ID), "0"));
    }

    public void setDate(String value) {
        params.put(getParamName(PARAM_DATE), value);
    }

    public String getDate() {
        return getString(getParamName(PARAM_DATE), "");
    }

    public long getDateInMillis() {
        // Parses the stored date as yyyy-MM-dd HH:mm:ss in the default time zone, and gives 0 when
        // the date is empty or does not parse.
        return convertISODateToMillis(getDate());
    }

    public void setHistory(String value) {
        params.put(getParamName(PARAM_HISTORY), value);
    }

    public String getHistory() {
        return getString(getParamName(PARAM_HISTORY), "");
    }

    public void setHistoryJSON(JSONObject historyJSON) {
        // The JSON is kept as text in the map and getHistoryJSON parses it again on each call, so
        // changes to a returned object are stored only by passing it back here.
        params.put(getParamName(PARAM_HISTORY_JSON), JSON.stringify(historyJSON));
    }

    public JSONObject getHistoryJSON() throws Exception {
        String history = getString(getParamName(PARAM_HISTORY_JSON), "");
        if (!history.isEmpty()) {
            // An empty or absent value gives a new empty object instead; text that parses to
            // something other than a JSON object makes the cast throw ClassCastException.
            return (JSONObject)JSON.parse(history);
        } else {
            return new JSONObject();
        }
    }

    public int getNumHistoryJSONEntries() throws Exception {
        JSONObject historyJson = this.getHistoryJSON();
        JSONArray historyEntries = historyJson.getJSONArray("entries");
        // A history with no entries array counts as zero entries.
        return (historyEntries != null) ? historyEntries.size() : 0;
    }

    public String getRawHistoryJSON() {
        return getString(getParamName(PARAM_HISTORY_JSON), "");
    }

    protected JSONObject generateHistoryEntry(String date, String userName, String update, String errorMsg) {
        JSONObject historyEntryJson = new JSONObject();
        historyEntryJson.put(HISTORY_DATE, date);
        historyEntryJson.put(HISTORY_USERNAME, userName);
        historyEntryJson.put(HISTORY_UPDATE, update);
        historyEntryJson.put(HISTORY_ERROR, errorMsg);
        return historyEntryJson;
    }

    @Deprecated
    public void updateHistory(String date, String userName, String update, String errorMsg) throws Exception {
        addHistoryEntry(date, userName, update, errorMsg);
    }

    public void addHistoryEntry(String date, String userName, String update, String errorMsg) throws Exception {
        // A null or empty date is replaced by the current local time, so every entry carries one.
        if(date == null || date.isEmpty()) {
            long nowInMillis = java.util.Calendar.getInstance().getTimeInMillis();
            date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(nowInMillis);
        }
        // The text log is updated first; then the new entry goes to index 0 of the JSON entries,
        // so both logs keep the newest entry first.
        addOldHistoryEntry(date, userName, update, errorMsg);
        JSONObject historyJson = this.getHistoryJSON();
        JSONArray entries = historyJson.getJSONArray("entries");
        if (entries == null) {
            entries = new JSONArray();
        }
        entries.add(0, generateHistoryEntry(date, userName, update, errorMsg));
        historyJson.put("entries", entries);
        // The whole history is written back as text, because getHistoryJSON returned a parsed
        // copy.
        this.setHistoryJSON(historyJson);
    }

    public JSONObject getHistoryEntry(int index) throws Exception {
        JSONObject historyJson = this.getHistoryJSON();
        JSONArray entries = historyJson.getJSONArray("entries");
        // Gives null when there is no entries array or it is empty; otherwise the index goes
        // straight to the array, where 0 is the newest entry.
        return ((entries != null) && !entries.isEmpty()) ? entries.getJsonObject(index) : null;
    }

    private void addOldHistoryEntry(String date, String userName, String update, String errorMsg) {
        // Builds a line of the date, two spaces, the user, two spaces and the update, with a colon
        // and the error added only when an error is given; for example, user admin, update Copy
        // done and no error give the date followed by two spaces, admin, two spaces, Copy done.
        String logEntry = date + "  " + userName;
        logEntry += "  " + update;
        logEntry += (errorMsg != null && !errorMsg.isEmpty()) ? " : " + errorMsg : "";
        String archiveHistory = getHistory();
        // The new line goes on top, and a newline is added only when earlier lines exist, so the
        // first entry leaves no trailing newline.
        archiveHistory = logEntry + ((archiveHistory != null && !archiveHistory.isEmpty()) ? "\n" + archiveHistory : "");
        setHistory(archiveHistory);
    }

    //If the previous attempt of this job type failed with the same error, remove the
    //queued, waiting (or failed) and running entries of that retry from the history
    public void removeDuplicateWaitFromHistory(String jobType, String errorMsg) throws Exception {
        JSONObject historyJson = this.getHistoryJSON();
        JSONArray historyEntries = historyJson.getJSONArray("entries");

        //to remove this waiting entry, the clip history should have at least 6 entries
        if (historyEntries == null || historyEntries.size() < 6) return;

        // Entries run newest first, so index 2 is the current queued retry, 3 the previous waiting
        // or failed entry and 4 its running entry; an empty previous error never matches.
        String lastAttemptError = historyEntries.getJsonObject(3).getString(HISTORY_ERROR);
        if (!lastAttemptError.isEmpty() && lastAttemptError.equals(errorMsg)) {
            //check the entries are a queued, waiting or failed, and running sequence for this job type
            String currentQueuedUpdate = historyEntries.getJsonObject(2).getString(HISTORY_UPDATE);
            String lastWaitingUpdate = historyEntries.getJsonObject(3).getString(HISTORY_UPDATE);
            String lastRunningUpdate = historyEntries.getJsonObject(4).getString(HISTORY_UPDATE);
            if (currentQueuedUpdate.startsWith(jobType + " queued")
                    && (lastWaitingUpdate.startsWith(jobType + " waiting") || lastWaitingUpdate.startsWith(jobType + " failed"))
                    && lastRunningUpdate.startsWith(jobType + " running")) {
                //remove entries at index 4 (Running), 3 (Waiting) and 2 (Queued)
                historyEntries.remove(4);
                // Removing from the highest index down keeps indices 3 and 2 pointing at the
                // intended entries; for example, with jobType Archive, six entries and a matching
                // error, the array shrinks to three, keeping the two newest entries and the oldest
                // one.
                historyEntries.remove(3);
                historyEntries.remove(2);
            }
        }
        // The history is written back even when nothing was removed.
        historyJson.put("entries", historyEntries);
        this.setHistoryJSON(historyJson);
    }

    public void setMediaFilePath(String mediaFilePath) {
        params.put(getParamName(PARAM_MEDIA_FILE_PATH), mediaFilePath);
    }

    public String getMediaFilePath() {
        return getString(getParamName(PARAM_MEDIA_FILE_PATH), "");
    }

    public void setMembersStatus(JSONObject membersStatus) {
        // Stored like the JSON history, as text that getMembersStatus parses again, giving an
        // empty object when absent.
        params.put(getParamName(PARAM_MEMBERS_STATUS), JSON.stringify(membersStatus));
    }

    public JSONObject getMembersStatus() throws Exception {
        String membersStatus = getString(getParamName(PARAM_MEMBERS_STATUS), "");
        if (!membersStatus.isEmpty()) {
            return (JSONObject)JSON.parse(membersStatus);
        } else {
            return new JSONObject();
        }
    }

    public List<JSONObject> getFieldDefinitionValues(){
        List<JSONObject> jsonFieldDefinitions = new ArrayList<JSONObject>();
        // The display name of each field starts with the service name, or with the service type
        // when no name is set.
        String namePrefix = getFieldDefinitionNamePrefix();
        // Thirteen definitions are built, one for each stored parameter, and all of them have
        // memberOf set to media.
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_SERVICE_TYPE),
                namePrefix + " Type",
                "Service type code",
                "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_SERVICE_NAME),
                namePrefix + " Name",
                "User readable service name",
                "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_STATUS),
                namePrefix + " Status",
                "Current status",
                "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_DATE),
                namePrefix + " Date Updated",
                "Date the details were last updated",
                "date"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_OBJECT_ID),
                namePrefix + " Object ID",
                "Identifies this media to the service",
                "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_BATCH_ID),
                namePrefix + " Batch ID",
                "Identifies the batch of files with which the clip was archived",
                "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_JOB_ID),
                namePrefix + " Job ID",
                "ID of current / most recent job associted with the clip",
                "number"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_USER_ID),
                namePrefix + " User ID",
                "ID of user who carried out last update",
                "number"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_MEDIA_FILE_PATH),
                namePrefix + " Media File Path",
                "Media file path of clip for last update",
                "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_PARENT_JOB_ID),
                namePrefix + " Bulk Job ID",
                "ID of bulk job responsible for transfer",
                "number"));
        // Only the JSON history definition carries a data value, which is the table template from
        // getHistoryJsonFieldFormat.
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_HISTORY_JSON),
                namePrefix + " History (json)",
                "Log of activity in json format",
                "json",
                getHistoryJsonFieldFormat()));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_HISTORY),
                namePrefix + " History",
                "Log of activity",
                "multiline"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_MEMBERS_STATUS),
                namePrefix + " Members Status",
                "Status of members for composite clips",
                "json"));
        return jsonFieldDefinitions ;
    }

    public String[] getFieldNamesExcludedFromServicePanel() {
        // Six field names are listed here; status, date, job id and the JSON history, among
        // others, are not in the list.
        String[] excluded = {
            this.getParamName(PARAM_BATCH_ID),
            this.getParamName(PARAM_USER_ID),
            this.getParamName(PARAM_MEDIA_FILE_PATH),
            this.getParamName(PARAM_PARENT_JOB_ID),
            this.getParamName(PARAM_HISTORY),
            this.getParamName(PARAM_MEMBERS_STATUS)
        };
        return excluded;
    }

    protected String getHistoryJsonFieldFormat() {
        // Builds a table template with one header cell per history field name, followed by a row
        // repeated once for each item in entries, where each cell refers to entry dot field name;
        // the four default names give four header cells and four cells per row.
        String fieldFormat = "<table style=\"border-spacing: 5px 0;border-collapse: separate;\">\n  <tr>\n";

        // Header and data cells both come from getHistoryJsonFieldNames, so overriding that method
        // changes both in step.
        for (String fieldName : getHistoryJsonFieldNames()) {
            fieldFormat += "    <th>" + fieldName + "</th>\n";
        }
        fieldFormat += "  </tr>\n  <%for(entry:entries)%>\n  <tr>\n";
        for (String fieldName : getHistoryJsonFieldNames()) {
            fieldFormat += "    <td style=\"word-wrap:break-word\">${entry." + fieldName + "}</td>\n";
        }
        fieldFormat += "  </tr>\n<%endfor%>\n</table>";

        return fieldFormat;
    }

    protected String[] getHistoryJsonFieldNames() {
        // The order here sets the column order of the history table.
        return new String[]{HISTORY_DATE, HISTORY_USERNAME, HISTORY_UPDATE, HISTORY_ERROR};
    }

    protected String getFieldDefinitionNamePrefix() {
        // Falls back to the service type when the service name is empty or absent.
        return getServiceName().isEmpty() ? getServiceType() : getServiceName();
    }

    protected JSONObject getFieldDefinitionValues(String identifier, String name, String description, String fieldType) {
        return getFieldDefinitionValues(identifier, name, description, fieldType, null);
    }

    protected JSONObject getFieldDefinitionValues(String identifier, String name, String description, String fieldType, String data) {
        JSONObject jsonFieldDefinition = new JSONObject();
        jsonFieldDefinition.put("memberOf", "media");
        jsonFieldDefinition.put("identifier", identifier);
        jsonFieldDefinition.put("name", name);
        jsonFieldDefinition.put("description", description);
        jsonFieldDefinition.put("fieldType", fieldType);
        // The data key is left out entirely when no data is given, as in the four-argument
        // overload.
        if (data != null) {
            jsonFieldDefinition.put("data", data);
        }
        return jsonFieldDefinition;
    }

    public JSONObject getFieldGroupValues(String origin) {
        JSONObject jsonFieldGroup = new JSONObject();
        // The group name and description use getServiceName directly, which is empty when unset,
        // whereas the field definitions fall back to the type.
        jsonFieldGroup.put("name", this.getServiceName() + " Fields");
        jsonFieldGroup.put("description", "Fields defining the " + this.getServiceName() + " state");
        jsonFieldGroup.put("objectClass", "media");
        // The bare prefix, which starts every field identifier built by getParamName.
        jsonFieldGroup.put("identifierPrefix", this.prefix);
        jsonFieldGroup.put("originInfo", origin);
        jsonFieldGroup.put("originType", "plugin");
        return jsonFieldGroup;
    }

    public Map<String,String> toMap() {
        // Returns a read-only view over the live map, so later setter calls show through it.
        return Collections.unmodifiableMap(this.params);
    }

    public JSONObject toJSONObject() {
        JSONObject jsonParams = new JSONObject();
        // Copies each entry into a new JSON object; update reads another instance's values through
        // this.
        jsonParams.putAll(this.params);
        return jsonParams;
    }

    protected String getString(String paramName, String defaultValue) {
        // Only presence is checked, so a key stored with a null value returns null, not the
        // default.
        return params.containsKey(paramName) ? params.get(paramName) : defaultValue;
    }
    
    protected long convertISODateToMillis(String isoDate) {
        long dateInMillis = 0;
        if (isoDate != null) {
            try {
                // Parsing uses the default time zone; a null date skips parsing and also gives 0.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(isoDate);
                dateInMillis = date.getTime();
            } catch (ParseException e) {
                // an unparseable date gives 0
            }
        }
        return dateInMillis;
    }
}
