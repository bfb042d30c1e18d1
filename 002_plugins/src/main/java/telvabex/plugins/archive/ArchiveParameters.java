/*
 * Holds the archive state of one media clip as string key-value pairs in the inherited params map,
 * under a prefix formed from METADATA_PREFIX and the archive type. Its typed accessors store flags
 * as "1" or "0" and counts as decimal text. saveLastArchived snapshots the params as a
 * Map.toString string, which reinstateLastArchived later parses back into this object and
 * getAndConvertLastArchivedParams parses into a fresh object of the same class.
 * generateClipArchiveStatus writes a one-line status string that updateFromClipArchiveStatus
 * parses back into service, grouping, location and date. History entries, purge results and
 * field-group definitions for media fields are also built here.
 */
package telvabex.plugins.archive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.job.Job;
import telvabex.plugins.service.ServiceMediaParameters;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class ArchiveParameters extends ServiceMediaParameters {

    /**
     * Both constructors join this, a dot and the archive type into the metadata prefix passed to
     * the superclass, so each archive type keeps its fields apart.
     */
    static final String METADATA_PREFIX = "telvabex.catdv.archive";

    /**
     * Short field names; reads and writes pass them through getParamName, and
     * getFieldNamesExcludedFromLastArchivedParams lists the same short form.
     */
    protected static final String PARAM_ACCOUNT_IDENTIFIER = "accountIdentifier";
    protected static final String PARAM_DATE_LAST_ARCHIVED = "dateLastArchived";
    protected static final String PARAM_DATE_LAST_RESTORED = "dateLastRestored";
    protected static final String PARAM_NUM_ARCHIVES = "numArchives";

    protected static final String PARAM_LOCATION = "location";
    protected static final String PARAM_RESTORE_LOCATION = "restoreLocation";
    protected static final String PARAM_LAST_ARCHIVED_PARAMS = "lastArchivedParams";

    protected static final String PARAM_PURGE_ERROR = "purgeError";
    protected static final String PARAM_DELETE_ERROR = "deleteError";

    protected static final String PARAM_PURGED = "purged";
    protected static final String PARAM_DELETED = "deleted";

    /**
     * A String.format template with a single %s slot.
     */
    public static final String STATUS_LINKED_TO_ARCHIVE = "Linked to existing %s archive";


    /**
     * Starts with no stored values; the second constructor seeds the superclass from paramsIn
     * under the same prefix.
     */
    public ArchiveParameters(String archiveType) {
        super(METADATA_PREFIX + "." + archiveType, archiveType);
    }

    public ArchiveParameters(String archiveType, Map<String, String> paramsIn) {
        super(METADATA_PREFIX + "." + archiveType, archiveType, paramsIn);
    }

    // generic getters and setters

    public void setAccountIdentifier(String accountIdentifier) {
        params.put(getParamName(PARAM_ACCOUNT_IDENTIFIER), accountIdentifier);
    }
    public String getAccountIdentifier() {
        // Falls back to an empty string when no account identifier is stored.
        return getString(getParamName(PARAM_ACCOUNT_IDENTIFIER), "");
    }
    /**
     * Collections.singletonMap gives an immutable single-entry map keyed by the full parameter
     * name.
     */
    public Map<String, String> getAccountIdentifierAsMap() {
        return Collections.singletonMap(getParamName(PARAM_ACCOUNT_IDENTIFIER), getAccountIdentifier());
    }

    public void setDateLastArchived(String value) {
        params.put(getParamName(PARAM_DATE_LAST_ARCHIVED), value);
    }
    public String getDateLastArchived() {
        // Returns null when the key was never stored and the stored string otherwise, so an unset
        // date can be told apart from one cleared to "".
        return (params.containsKey(getParamName(PARAM_DATE_LAST_ARCHIVED)) ? getString(getParamName(PARAM_DATE_LAST_ARCHIVED), "") : null);
    }
    /**
     * Parsing is left to convertISODateToMillis; isRestoreLocationUpdatedSinceArchive treats a
     * result of 0 or less as no archive date.
     */
    public long getDateLastArchivedInMillis() {
        return convertISODateToMillis(getDateLastArchived());
    }

    public void setDateLastRestored(String value) {
        params.put(getParamName(PARAM_DATE_LAST_RESTORED), value);
    }
    public String getDateLastRestored() {
        // Same null-versus-stored rule as getDateLastArchived; addPurgeEntryToHistory writes ""
        // here, so after a media purge this returns an empty string, not null.
        return (params.containsKey(getParamName(PARAM_DATE_LAST_RESTORED)) ? getString(getParamName(PARAM_DATE_LAST_RESTORED), "") : null);
    }
    public long getDateLastRestoredInMillis() {
        return convertISODateToMillis(getDateLastRestored());
    }

    public void setPurgeError(String errorMsg) {
        params.put(getParamName(PARAM_PURGE_ERROR), errorMsg);
    }
    public String getPurgeError() {
        return getString(getParamName(PARAM_PURGE_ERROR), "");
    }

    public void setDeleteError(String errorMsg) {
        params.put(getParamName(PARAM_DELETE_ERROR), errorMsg);
    }
    public String getDeleteError() {
        return getString(getParamName(PARAM_DELETE_ERROR), "");
    }

    /**
     * Setter overload sharing the getter's name; the flag is kept as "1" or "0" because the map
     * holds only strings.
     */
    public void isPurged(boolean purged) {
        params.put(getParamName(PARAM_PURGED), (purged ? "1" : "0"));
    }
    /**
     * Anything but the exact string "1", including an absent key, reads as false.
     */
    public boolean isPurged() {
        return (getString(getParamName(PARAM_PURGED), "0").equals("1"));
    }

    public void isDeleted(boolean deleted) {
        params.put(getParamName(PARAM_DELETED), (deleted ? "1" : "0"));
    }
    public boolean isDeleted() {
        return (getString(getParamName(PARAM_DELETED), "0").equals("1"));
    }

    public void setNumArchives(int value) {
        params.put(getParamName(PARAM_NUM_ARCHIVES), Integer.toString(value));
    }
    public int getNumArchives() {
       // An absent key yields 0; a stored value that is not a decimal integer makes
       // Integer.parseInt throw NumberFormatException.
       return Integer.parseInt(getString(getParamName(PARAM_NUM_ARCHIVES), "0"));
    }

    public void setLocation(String location) {
        params.put(getParamName(PARAM_LOCATION), location);
    }
    public String getLocation() {
        return getString(getParamName(PARAM_LOCATION), "");
    }
    public boolean isArchivePathOffline() {
        // Tests the media file path, not the archive location: true when that path is empty or
        // nothing exists at it on the local file system.
        return getMediaFilePath().isEmpty() || !Files.exists(Paths.get(getMediaFilePath()));
    }

    public void setRestoreLocation(String restoreLocation) {
        params.put(getParamName(PARAM_RESTORE_LOCATION), restoreLocation);
    }
    public String getRestoreLocation() {
        return getString(getParamName(PARAM_RESTORE_LOCATION), "");
    }
    public Map<String, String> getRestoreLocationAsMap() {
        return Collections.singletonMap(getParamName(PARAM_RESTORE_LOCATION), getRestoreLocation());
    }
    public boolean restoreLocationExists() {
        return Files.exists(Paths.get(getRestoreLocation()));
    }
    public boolean isRestoreLocationUpdatedSinceArchive() {
        // True only when both an archive date and a modification time are known, the restore
        // location exists and it changed after archiving; archived at 1000 ms and modified at 2000
        // ms gives true, while an unreadable location leaves the time at 0 and gives false.
        long dateLastArchived = getDateLastArchivedInMillis();
        long restoreLocationLastModified = 0;
        try {
            restoreLocationLastModified = Files.getLastModifiedTime(
                    Paths.get(getRestoreLocation())).toMillis();
        }
        catch (IOException e) {}  // leave as 0
        return (dateLastArchived > 0 && restoreLocationLastModified > 0) &&
                restoreLocationExists() && (restoreLocationLastModified > dateLastArchived);
    }

    public Map<String, String> getMediaFilePathAsMap() {
        // Unlike the singletonMap helpers this returns a mutable HashMap; the value is an empty
        // string when no media file path is stored.
        Map<String, String> mediaFilePathAsMap = new HashMap<>();
        mediaFilePathAsMap.put(getParamName("mediaFilePath"), getString(getParamName("mediaFilePath"), ""));
        return mediaFilePathAsMap;
    }

    public Map<String, String> getHistoryJSONAsMap() {
        Map<String, String> asMap = new HashMap<>();
        // Reads the raw stored history string rather than the parsed object from getHistoryJSON.
        asMap.put(getParamName("historyJson"), getString(getParamName("historyJson"), ""));
        return asMap;
    }


    // params cloned for use on restore

    public void setParamsForRestore(ArchiveParameters paramsIn) {
        // Copies identity and archive-history fields from paramsIn; restore location, purge and
        // delete state and every other field keep their current values here.
        setAccountIdentifier(paramsIn.getAccountIdentifier());
        setHistory(paramsIn.getHistory());
        // A failure copying the JSON history is printed and ignored so the remaining fields are
        // still copied.
        try {
            setHistoryJSON(paramsIn.getHistoryJSON());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        setNumArchives(paramsIn.getNumArchives());
        setDateLastArchived(paramsIn.getDateLastArchived());
        setObjectId(paramsIn.getObjectId());

        // Guarded so an absent or empty snapshot in paramsIn cannot overwrite one already held
        // here.
        if (paramsIn.hasLastArchivedParams()) {
            setLastArchivedParams(paramsIn.getLastArchivedParams());
        }

        // An empty source path is skipped so the current media file path is not blanked.
        if (!paramsIn.getMediaFilePath().isEmpty()) {
            setMediaFilePath(paramsIn.getMediaFilePath());
        }
    }

    /**
     * Short field names: saveLastArchived maps them through getParamName, while
     * reinstateLastArchived compares them with the short names it parses. Subclasses can override
     * to exclude more. Listing PARAM_LAST_ARCHIVED_PARAMS keeps a snapshot from containing the
     * previous one.
     */
    protected String[] getFieldNamesExcludedFromLastArchivedParams() {
        return new String[] {
            "history", "historyJson", PARAM_LAST_ARCHIVED_PARAMS,
            PARAM_RESTORE_LOCATION, PARAM_DATE_LAST_RESTORED,
            PARAM_PURGED, PARAM_PURGE_ERROR, PARAM_DELETED, PARAM_DELETE_ERROR
        };
    }

    public Map<String, String> saveLastArchived() {
        // Works on a copy so the live params keep every field. The stored form is Map.toString,
        // e.g. {P.location=/a, P.numArchives=2} for keys of the form prefix P, a dot and a field
        // name.
        Map<String, String> lastArchivedParams = new HashMap<>(params);

        // remove fields that shouldn't apply to a restored archive entry
        String[] excludedFieldNames = getFieldNamesExcludedFromLastArchivedParams();
        for (String fieldName : excludedFieldNames) {
            lastArchivedParams.remove(getParamName(fieldName));
        }

        setLastArchivedParams(lastArchivedParams.toString());
        return lastArchivedParams;
    }


    /**
     * Writes the snapshot's non-excluded fields back into params; fields missing from the snapshot
     * keep their current values. migrationAccountIdentifier is checked, and so must be non-null,
     * only when the snapshot has no account identifier, and it is applied only if non-empty.
     */
    public void reinstateLastArchived(String migrationAccountIdentifier) {
        // Captured before the loop and written back after it, so a media file path in the snapshot
        // never replaces the current one.
        String currentMediaFilePath = getMediaFilePath();
        List<String> excludedFieldNames = Arrays.asList(getFieldNamesExcludedFromLastArchivedParams());
        if (hasLastArchivedParams()) {
            String lastArchivedParamsStr = getLastArchivedParams();
            // Strips the braces that Map.toString puts around the entries.
            lastArchivedParamsStr = lastArchivedParamsStr.substring(1, lastArchivedParamsStr.length()-1);
            // Splits on the prefix and its separator so each piece starts with a short field name;
            // with prefix P, the text P.location=/a, P.numArchives=2 yields "", "location=/a, "
            // and "numArchives=2".
            String[] lastArchivedParams = lastArchivedParamsStr.split(prefix + ".");
            boolean paramsHaveAccountIdentifier = false;
            int paramIndex = 0;
            for (String param : lastArchivedParams) {
                paramIndex++;
                // Skips the empty piece that precedes the first prefix.
                if (!param.isEmpty()) {
                    // Every piece but the last still ends with the two-character ", " separator,
                    // which is trimmed here; "location=/a, " becomes "location=/a".
                    if (paramIndex < lastArchivedParams.length) {
                        param = param.substring(0, param.length()-2);
                    }

                    // Splits at the first "=", so later "=" characters stay in the value, and the
                    // short field name is turned back into a full parameter name.
                    int splitIndex = param.indexOf("=");
                    String fieldName = param.substring(0, splitIndex);
                    String paramName = getParamName(fieldName);
                    String paramValue = param.substring(splitIndex+1);

                    if (paramName.equals(getParamName(PARAM_ACCOUNT_IDENTIFIER))) {
                        paramsHaveAccountIdentifier = true;
                    }

                    if (!excludedFieldNames.contains(fieldName)) {
                        params.put(paramName, paramValue);
                    }
                }
            }
            if (!paramsHaveAccountIdentifier && !migrationAccountIdentifier.isEmpty()) {
                setAccountIdentifier(migrationAccountIdentifier);
            }
            setMediaFilePath(currentMediaFilePath);
        }
    }


    // get service-specific field definitions -------------------------------------------------------------------------

    @Override
    public List<JSONObject> getFieldDefinitionValues() {
        // Builds one definition per field listed below; each label starts with
        // getFieldDefinitionNamePrefix and the last argument is the data type (text, date,
        // checkbox, number, json or multiline), with the JSON history also passing
        // getHistoryJsonFieldFormat.
        List<JSONObject> jsonFieldDefinitions = new ArrayList<>();
        String namePrefix = getFieldDefinitionNamePrefix();

        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("serviceType"), namePrefix + " Archive Type",
                "Archive type code", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("serviceName"), namePrefix + " Archive Name",
                "User readable archive name", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("status"), namePrefix + " Archive Status",
                "Current archive status", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_ACCOUNT_IDENTIFIER), namePrefix + " Account Identifier",
                getServiceName() + " archive account identifier", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_LOCATION), namePrefix + " Archive Location",
                "Full location of this media in the archive", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_RESTORE_LOCATION), namePrefix + " Restore Location",
                "Location this media is being / was last restored to", "text"));

        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("date"), namePrefix + " Date Updated",
                "Date the archive details were last updated", "date"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_DATE_LAST_ARCHIVED), namePrefix + " Date Last Archived",
                "Date this media was last archived", "date"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_DATE_LAST_RESTORED), namePrefix + " Date Last Restored",
                "Date this media was last restored", "date"));

        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_PURGED), namePrefix + " Purged",
                "Purged from local storage flag", "checkbox"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_PURGE_ERROR), namePrefix + " Purge Error",
                "Error from purge failure", "text"));

        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_DELETED), namePrefix + " Deleted",
                "Deleted from archive flag", "checkbox"));

        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_NUM_ARCHIVES), namePrefix + " Archive Count",
                "Number of times this media has been archived", "number"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("archiveKey"), namePrefix + " Archive Key",
                "Identifies this media in the archive", "text"));

        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("batchID"), namePrefix + " Archive Batch ID",
                "Identifies the batch of files with which the clip was archived", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("jobID"), namePrefix + " Job ID",
                "ID of archive job for current / most recent transfer", "number"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("parentJobID"), namePrefix + " Bulk Job ID",
                "ID of bulk job responsible for transfer", "number"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("userId"), namePrefix + " User ID",
                "ID of user who initiated current / most recent transfer", "number"));

        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("mediaFilePath"), namePrefix + " Media File Path",
                "Media file path of clip when last archived", "text"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName(PARAM_LAST_ARCHIVED_PARAMS), namePrefix + " Last Archived Params",
                "Copy of params when last archived (for restore)", "text"));

        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("historyJson"), namePrefix + " History (json)",
                "Log of activity in json format", "json", getHistoryJsonFieldFormat()));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("history"), namePrefix + " History (legacy)",
                "Log of activity", "multiline"));
        jsonFieldDefinitions.add(getFieldDefinitionValues(getParamName("membersStatus"), namePrefix + " Members Status",
                "Status of members for composite clips", "json"));

        return jsonFieldDefinitions;
    }

    /**
     * Unlike getFieldNamesExcludedFromLastArchivedParams, these are full parameter names already
     * passed through getParamName.
     */
    @Override
    public String[] getFieldNamesExcludedFromServicePanel() {
        return new String[] {
            getParamName("batchID"), getParamName("userId"), getParamName("mediaFilePath"),
            getParamName("parentJobID"), getParamName("history"), getParamName(PARAM_LAST_ARCHIVED_PARAMS),
            getParamName(PARAM_DELETED), getParamName("membersStatus")
        };
    }

    /**
     * Describes the group of media fields under prefix; origin is stored as given and the origin
     * type is fixed to plugin.
     */
    @Override
    public JSONObject getFieldGroupValues(String origin) {
        JSONObject jsonFieldGroup = new JSONObject();
        jsonFieldGroup.put("name", getServiceName() + " Archive Fields");
        jsonFieldGroup.put("description", "Fields defining the " + getServiceName() + " archive state");
        jsonFieldGroup.put("objectClass", "media");
        jsonFieldGroup.put("identifierPrefix", prefix);
        jsonFieldGroup.put("originInfo", origin);
        jsonFieldGroup.put("originType", "plugin");
        return jsonFieldGroup;
    }

    /**
     * Constant label used for bulk jobs in this class.
     */
    public String getIdentifierForBulkJob() {
        return "All clips";
    }

    /**
     * Success shorthand: ERROR_NONE with an empty message, which also clears any earlier purge
     * error.
     */
    public void addPurgeEntryToHistory(String userName, String fileType) throws Exception {
        addPurgeEntryToHistory(userName, fileType, ArchiveError.ERROR_NONE, "");
    }
    /**
     * Logs the outcome, records errorMsg as the purge error and, for media, updates the purge
     * state. For fileType "media" the text is "Purged media" for ERROR_NONE, "Purge media
     * incomplete" for ERROR_PURGE_ANCESTORS_FAILED and "Purge media failed" for any other code.
     */
    public void addPurgeEntryToHistory(String userName, String fileType, int errorCode, String errorMsg) throws Exception {
        String purgeText = (errorCode == ArchiveError.ERROR_NONE ? "Purged " + fileType :
            (errorCode == ArchiveError.ERROR_PURGE_ANCESTORS_FAILED ? "Purge " + fileType + " incomplete" : "Purge " + fileType + " failed"));
        try {
            addHistoryEntry(null, userName, purgeText, errorMsg);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Error adding entry to json history: " + getRawHistoryJSON());
            throw ex;
        }
        setPurgeError(errorMsg);
        // Only media purges change state; an offline media file counts like a full or partial
        // purge, while other file types only log and record the error.
        if (fileType.equals("media") && (errorCode == ArchiveError.ERROR_NONE || errorCode == ArchiveError.ERROR_PURGE_ANCESTORS_FAILED || errorCode == ArchiveError.ERROR_MEDIA_FILE_OFFLINE)) {
            long nowInMillis = Calendar.getInstance().getTimeInMillis();
            // Local time in yyyy-MM-dd HH:mm:ss; generateClipArchiveStatus shows this date for
            // purged clips.
            setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(nowInMillis));
            // Cleared to an empty string rather than removed, so getDateLastRestored then returns
            // "".
            setDateLastRestored("");
            isPurged(true);
        }
    }

    /**
     * jobType "Copy" logs "Copy skipped" when skipped and "Copy failed to queue" otherwise;
     * history failures are printed with the raw JSON and rethrown.
     */
    public void addQueueFailedEntryToHistory(String jobType, String userName, boolean skipped, String errorMsg) throws Exception {
        String logText = jobType + (skipped ? " skipped" : " failed to queue");
        try {
            addHistoryEntry(null, userName, logText, errorMsg);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Error adding entry to json history: " + getRawHistoryJSON());
            throw ex;
        }
    }

    /**
     * Builds state [description] to 'service / grouping' (location) at date, the form
     * updateFromClipArchiveStatus parses. With two archives, not purged, a snapshot holding a
     * media path, description D, service S, grouping G and location /x the result is "Archived [D]
     * to 'S / G' (/x) at " plus the snapshot's date.
     */
    public String generateClipArchiveStatus(String jobType, int jobStatusCode) {
        // Only Copy and Move jobs count as archive jobs; queued, running or waiting means in
        // progress.
        boolean isArchiveJob = (jobType.equals("Copy") || jobType.equals("Move"));
        boolean archiveInProgress = isArchiveJob && (jobStatusCode == Job.STATUS_CODE_QUEUED || jobStatusCode == Job.STATUS_CODE_RUNNING || jobStatusCode == Job.STATUS_CODE_WAITING);
        boolean archiveFailed = isArchiveJob && jobStatusCode == Job.STATUS_CODE_FAILED;    // failed

        ArchiveParameters latestParams = null;
        String clipArchiveStatus = "";
        // A recorded archive outranks the job state; without a snapshot latestParams stays null
        // and the result is just "Archived [D]" or "Purged [D]".
        if (getNumArchives() > 0) {
            clipArchiveStatus = (isPurged() ? "Purged" : "Archived");
            if (hasLastArchivedParams()) {
                latestParams = getAndConvertLastArchivedParams();
                // An empty media path in the snapshot reports the clip as Linked.
                if (latestParams.getMediaFilePath().isEmpty()) {
                    clipArchiveStatus = "Linked";
                }
            }
        }
        else if (archiveInProgress) {
            latestParams = this;
            clipArchiveStatus = "Archiving";
        }
        else if (archiveFailed) {
            latestParams = this;
            clipArchiveStatus = "Archive failed";
        }

        // An unknown job status falls back to the stored status text.
        String defaultStatusDescription = (jobStatusCode != Job.STATUS_CODE_UNKNOWN ? Job.JobHelper.getDefaultStatusDescription(jobType, jobStatusCode) : getStatus());

        // don't include [status] for 'Linked'
        if (!clipArchiveStatus.equals("Linked")) {
            // When no case matched the state is empty, so the result starts with a space, e.g. "
            // [D]".
            clipArchiveStatus += " [" + defaultStatusDescription + "]";
        }

        if (latestParams != null) {
            // Grouping appears only when non-empty; purged clips show this object's date, set when
            // purged, and others the snapshot's date.
            clipArchiveStatus += " to '" + latestParams.getServiceName() + (!latestParams.getGrouping().isEmpty() ? " / " + latestParams.getGrouping() : "") +
                "' (" + latestParams.getLocation() + ") at " + (clipArchiveStatus.startsWith("Purged") ? getDate() : latestParams.getDate());
        }
        return clipArchiveStatus;
    }

    /**
     * Parses a generateClipArchiveStatus string and, for an Archived, Purged or Linked entry of
     * requiredServiceName, hands its parts to updateFromArchiveStatusElements; anything else
     * returns unchanged. "Archived [D] to 'S / G' (/x) at T" splits into "Archived [D]" and "'S /
     * G' (/x) at T"; the state is cut at the first space, S / G lies between the leading quote and
     * "' (", and skipping its length plus three characters leaves "(/x) at T", giving /x and T.
     */
    public void updateFromClipArchiveStatus(String requiredServiceName, String archiveStatus) {
        if (archiveStatus == null || !archiveStatus.contains(" to ")) return;

        String[] parts = archiveStatus.split(" to ");
        String status = parts[0];
        if (status.contains("[")) {
            status = status.substring(0, status.indexOf(' '));
        }

        if (!status.equals("Archived") && !status.equals("Purged") && !status.equals("Linked")) return;

        String destination = parts[1].substring(1, parts[1].indexOf("' ("));
        String grouping = "";
        String serviceName;
        if (destination.contains(" / ")) {
            String[] destParts = destination.split(" / ");
            serviceName = destParts[0];
            // A grouping of NONE is treated as no grouping.
            if (!destParts[1].equals("NONE")) {
                grouping = destParts[1];
            }
        }
        else {
            serviceName = destination;
        }

        parts = parts[1].substring(destination.length()+3).split(" at ");
        String location = parts[0].substring(1, parts[0].length()-1);
        String date = parts[1];

        if (!serviceName.equals(requiredServiceName)) return;

        updateFromArchiveStatusElements(serviceName, grouping, location, date);
    }


    public void updateFromArchiveStatusElements(String serviceName, String grouping, String location, String date) {
        // Always throws here, so updateFromClipArchiveStatus only completes for archive types that
        // override this.
        throw new UnsupportedOperationException("Update from archive status elements not supported for " + getServiceName());
    }


    public void updateFromCompleteArchiveJob(ArchiveJob job) {
        // A null job is ignored. The archive date comes from the job's last update only when none
        // is stored, and the count is set to 1 whatever it was.
        if (job != null) {
            setJobId(job.getId());
            if (job.getParentJobId() != null) {
                setParentJobId(job.getParentJobId());
            }
            setStatus(job.getStatus());
            if (getDateLastArchived() == null || getDateLastArchived().isEmpty()) {
                setDateLastArchived(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(job.getDateLastUpdated()));
            }
            setNumArchives(1);
        }
    }

    public Map<String, String> extractArchiveLocationsFromHistory() throws Exception {
        // Maps each history date to the destination of a Copy complete or Move complete entry, the
        // text after the first " to ": "Copy complete to /vol/a" gives /vol/a. Entries with
        // nothing after " to " are skipped and an empty history gives an empty map.
        Map<String, String> datesToLocations = new HashMap<>();
        JSONObject historyJson = getHistoryJSON();
        if (!historyJson.isEmpty()) {
            JSONArray historyEntries = historyJson.getJSONArray("entries");

            // iterate in reverse so entries nearer the start of the list take precedence
            for (int i=historyEntries.size()-1; i>=0; i--) {
                JSONObject historyEntryJson = historyEntries.getJsonObject(i);
                String historyDate = historyEntryJson.getString("Date");
                String historyUpdate = historyEntryJson.getString("Update");
                if ((historyUpdate.startsWith("Copy complete") || historyUpdate.startsWith("Move complete")) &&
                        historyUpdate.contains(" to ")) {
                    int locationIndex = historyUpdate.indexOf(" to ") + 4;
                    if (historyUpdate.length() > locationIndex) {
                        // HashMap.put replaces any value already held for the same date, which
                        // gives the reverse loop its effect.
                        datesToLocations.put(historyDate, historyUpdate.substring(locationIndex));
                    }
                }
            }
        }
        return datesToLocations;
    }

    public boolean hasLastArchivedParams() {
        // Absent and empty snapshots both count as missing; getLastArchivedParams returns null
        // when absent, so callers check here first.
        return (params.containsKey(getParamName(PARAM_LAST_ARCHIVED_PARAMS)) && !getLastArchivedParams().isEmpty());
    }

    public void setLastArchivedParams(String lastArchivedParams) {
        params.put(getParamName(PARAM_LAST_ARCHIVED_PARAMS), lastArchivedParams);
    }

    public String getLastArchivedParams() {
        return params.get(getParamName(PARAM_LAST_ARCHIVED_PARAMS));
    }

    /**
     * Rebuilds a parameters object from the snapshot, of this runtime class when it has a public
     * String constructor, otherwise of this base class; without a snapshot only the service type
     * is set. Splitting on ", " or "=" turns {P.location=/a, P.numArchives=2} into P.location, /a,
     * P.numArchives, 2, stored in pairs under full parameter names; the loop bound drops an odd
     * trailing token.
     */
    private ArchiveParameters getAndConvertLastArchivedParams() {
        ArchiveParameters latestParams = new ArchiveParameters(getServiceType());
        if (hasLastArchivedParams()) {

            // create a new params object of the relevant sub-class
            try {
                latestParams = (ArchiveParameters)Class.forName(this.getClass().getName()).getConstructor(
                                    String.class).newInstance(getServiceType());
            }
            catch (Exception ex) {
                latestParams = new ArchiveParameters(getServiceType());
            }

            // parse the saved map string format to initialise the params
            String lastArchivedParamsStr = getLastArchivedParams();
            lastArchivedParamsStr = lastArchivedParamsStr.substring(1, lastArchivedParamsStr.length()-1);
            String[] tokens = lastArchivedParamsStr.split(", |=");
            for (int i=0; i<tokens.length-1;) {
                latestParams.params.put(tokens[i++], tokens[i++]);
            }
        }
        return latestParams;
    }


    public boolean isArchived() {
        // Counts as archived when at least one archive is recorded and the status does not start
        // with the default failure text of a Copy or Move job.
        String copyFailed = Job.JobHelper.getDefaultStatusDescription("Copy", Job.STATUS_CODE_FAILED);
        String moveFailed = Job.JobHelper.getDefaultStatusDescription("Move", Job.STATUS_CODE_FAILED);
        return (getNumArchives() > 0 && !getStatus().startsWith(copyFailed) && !getStatus().startsWith(moveFailed));
    }
    public List<String> getMissingParamsToFindOnArchive() {
        // This class requires only an object id; entries are readable labels for the missing
        // values.
        List<String> missing = new ArrayList<>();
        if (getObjectId().isEmpty()) {
            missing.add("object id");
        }
        return missing;
    }


    public void setGrouping(String grouping) {
        // Always throws in this class, so setting a grouping needs a subclass override.
        throw new UnsupportedOperationException("setGrouping is not yet implemented for " + getClass().getName());
    }

}
