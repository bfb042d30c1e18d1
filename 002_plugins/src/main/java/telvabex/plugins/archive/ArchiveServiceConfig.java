/*
 * Holds an archive service's settings in the data object of ServiceConfig: yes/no flags kept as
 * strings, the location mapping, which overrides each operation exposes, and per-user default
 * override values. initialiseDefaultData fills only the data keys that are missing. Each setter
 * marks its key as updated only when the value really changes. Subclasses supply archive
 * parameters, accounts and how overrides are applied. This class builds override input fields from
 * the selected overrides, the default account and the user's stored defaults, and turns media
 * paths into archive object keys. getDefaultParams creates and prunes per-user default storage
 * whenever it is read, and updateUserDefaults and initUserDefaultJobPriority both go through it.
 */
package telvabex.plugins.archive;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.text.WordUtils;

import telvabex.catdv.plugin.CommandArgument;
import telvabex.plugins.job.JobPriority;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServicePath;
import telvabex.plugins.service.ServiceStatus;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public abstract class ArchiveServiceConfig extends ServiceConfig {
    public static final String CONNECTION_WARNING = "WARNING: Changing the connection details may cause some pending transfers to fail. Any waiting transfers will be auto-failed. Queued transfers will proceed using the new location. However, restores will fail unless the files were previously archived to the new location.";

    /**
     * Data key for a JSON object keyed by the user ID as a string, each entry holding that user's
     * default override values; getDefaultParams creates it on demand.
     */
    private static final String USER_DEFAULT_PARAMS = "archiveUserDefaultParams";
    /*
     * Data fields
     */
    protected static final String DATA_ARCHIVE_OVERRIDES = "Archive overrides";
    protected static final String DATA_RESTORE_OVERRIDES = "Restore overrides";
    protected static final String DATA_PURGE_OVERRIDES = "Purge overrides";
    protected static final String DATA_LOCATION_MAPPING = "Location mapping";
    private static final String DATA_PURGE_DIRECTORIES = "Purge directories";
    private static final String DATA_FORCE_PURGE = "Force purge";
    private static final String DATA_FORCE_RESTORE = "Force restore";
    private static final String DATA_EXCLUDE_ARCHIVED_FROM_ARCHIVE = "Exclude archived files from archive";
    private static final String DATA_EXCLUDE_EXISTING_FROM_RESTORE = "Exclude existing files from restore";
    private static final String DATA_FILES_ACCESSIBLE_FROM = "Files accessible from";
    private static final String DATA_RESTORE_TO_MEDIA_PATH = "Use media path as restore location";
    /**
     * Public because the same name also serves as an override parameter that getChoicesForOverride
     * answers with "no"/"yes".
     */
    public static final String DATA_RECOVER_ON_RESTORE = "Recover on restore";
    /*
     * Location mapping values
     */
    public static final String LOCATION_MAPPING_BATCH_MIRROR = "batchMirror";
    public static final String LOCATION_MAPPING_MIRROR = "mirror";
    /**
     * getLocationMapping reports a stored "mediaStore" as the relative variant, and
     * getChoicesForLocationMapping never offers it.
     */
    public static final String LOCATION_MAPPING_MEDIA_STORE = "mediaStore";
    public static final String LOCATION_MAPPING_MEDIA_STORE_RELATIVE =
        "mediaStoreRelative";

    public static final String LOCATION_MAPPING_MEDIA_STORE_ABSOLUTE =
        "mediaStoreAbsolute";

    /*
     * Files accessible from values
     */
    public static final String FILES_ACCESSIBLE_FROM_BOTH = "server & service";
    public static final String FILES_ACCESSIBLE_FROM_SERVICE_ONLY =
        "service only";
    /*
     * Override config params.
     */
    public static final String OVERRIDE_PARAM_ARCHIVE_LOCATION =
        "archiveLocation";
    public static final String OVERRIDE_PARAM_RESTORE_LOCATION =
        "restoreLocation";
    /**
     * Its value is a JobPriority label; the recover override sets drop it.
     */
    public static final String OVERRIDE_PARAM_JOB_PRIORITY = "jobPriority";

    /**
     * Both levels appear among the choices from getChoicesForRestrictCommandAccess.
     */
    public static final String RESTRICT_ACCESS_ARCHIVE = "config / archive";
    public static final String RESTRICT_ACCESS_ARCHIVE_PURGE =
        "config / archive / purge";

    public ArchiveServiceConfig(JSONObject jsonService) {
        super(jsonService);
    }

    public ArchiveServiceConfig(Integer id, String uid, String type,
        String name, String description, long dateCreated,
        long dateLastUpdated, ServiceStatus status, JSONObject params,
        JSONObject data, String jobDataTemplate) {
        super(id, uid, type, name, description, dateCreated, dateLastUpdated,
            status, params, data, jobDataTemplate);
    }

    /**
     * Pairs names with values by position: the i-th member name of overrides gets
     * overrideValues[i], so the array must have at least as many entries as overrides has members,
     * or indexing throws. Null values become "". Other values are trimmed and lose every trailing
     * slash or backslash, e.g. " /mnt/arch\/ " becomes "/mnt/arch", and a value of just "/"
     * becomes "".
     */
    public static JSONObject getOverrides(JSONObject overrides,
        String[] overrideValues) {
        JSONObject jsonOverrideValues = new JSONObject();

        String pathSeparators = "\\/";
        int overrideIndex = 0;
        // Correct pairing depends on getMemberNames returning names in the same order the values
        // were collected.
        for (String overrideName : overrides.getMemberNames()) {
            String overrideValue = overrideValues[overrideIndex++];

            if (overrideValue != null) {
                overrideValue = overrideValue.trim();

                // strip trailing path separators
                while (!overrideValue.isEmpty() &&
                    pathSeparators.indexOf(
                        overrideValue.charAt(overrideValue.length() - 1)) != -1)
                    overrideValue =
                        overrideValue.substring(0, overrideValue.length() - 1);
            } else
                overrideValue = "";

            jsonOverrideValues.put(overrideName, overrideValue);
        }

        return jsonOverrideValues;
    }

    /*
     * (non-Javadoc)
     * @see
     * telvabex.plugins.service.ServiceConfig#initialiseDefaultData()
     */
    @Override
    protected void initialiseDefaultData() {
        // Base defaults are set first so this class only adds its own keys on top.
        super.initialiseDefaultData();

        // These three defaults test whether the purge directories key already exists: if it was
        // already stored they default to "no", otherwise to "yes". They must run before the purge
        // directories default below is written, or hasData would always be true here and all three
        // would become "no".
        if (!hasData(DATA_EXCLUDE_ARCHIVED_FROM_ARCHIVE))
            setExcludeArchivedFromArchive(
                hasData(DATA_PURGE_DIRECTORIES) ? "no" : "yes");
        if (!hasData(DATA_EXCLUDE_EXISTING_FROM_RESTORE))
            setExcludeExistingFromRestore(
                hasData(DATA_PURGE_DIRECTORIES) ? "no" : "yes");
        if (!hasData(DATA_RESTORE_TO_MEDIA_PATH))
            setRestoreToMediaPath(hasData(DATA_PURGE_DIRECTORIES) ? "no" : "yes");
        if (!hasData(DATA_PURGE_DIRECTORIES))
            setPurgeDirectories("yes");
        if (!hasData(DATA_FORCE_PURGE))
            setForcePurge("no");
        if (!hasData(DATA_FORCE_RESTORE))
            setForceRestore("no");
        if (!hasData(DATA_FILES_ACCESSIBLE_FROM))
            setFilesAccessibleFrom(FILES_ACCESSIBLE_FROM_BOTH);
        if (!hasData(DATA_RECOVER_ON_RESTORE))
            setRecoverOnRestore("no");

        // Override selections default to empty objects unless a subclass overrides the
        // getDefault*Overrides methods.
        if (!hasData(DATA_ARCHIVE_OVERRIDES))
            setArchiveOverrides(getDefaultArchiveOverrides());
        if (!hasData(DATA_RESTORE_OVERRIDES))
            setRestoreOverrides(getDefaultRestoreOverrides());
        if (!hasData(DATA_PURGE_OVERRIDES))
            setPurgeOverrides(getDefaultPurgeOverrides());
    }

    @Override
    public ArchiveParameters createServiceMediaParameters() {
        // No service path is known here, so subclasses must accept a null path in
        // createArchiveParameters.
        return createArchiveParameters(null);
    }

    public abstract ArchiveParameters createArchiveParameters(
        ServicePath servicePath);

    public abstract void applyOverrides(ArchiveParameters archiveParams,
        JSONObject overrides);

    /**
     * Recover uses the archive rules by default; subclasses can override this to treat recover
     * differently.
     */
    public void applyOverridesForRecover(ArchiveParameters archiveParams,
        JSONObject overrides) {
        applyOverrides(archiveParams, overrides);
    }

    /**
     * Builds a media file entry for an object that already exists in the archive, with parameters
     * that record one archive and no job. The last-modified time is formatted with the default
     * time zone. When it is null, the date string is empty and the last-archived date is left
     * unset.
     */
    public ServiceMediaFile createArchivedServiceMediaFile(
        String accountIdentifier, String containerName,
        ArchiveServiceFile archiveServiceFile) throws Exception {
        String dateLastModified =
            archiveServiceFile.lastModified != null ? new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss")
                    .format(archiveServiceFile.lastModified) : "";

        ServicePath servicePath = new ServicePath();
        servicePath.accountIdentifier = accountIdentifier;
        servicePath.containerName = containerName;

        ArchiveParameters archiveParams = createArchiveParameters(servicePath);

        // The archive key becomes the object ID. Job, parent job and user are zeroed because no
        // job produced this link.
        archiveParams.setObjectId(archiveServiceFile.key);
        archiveParams.setBatchId("");

        archiveParams.setJobId(0);
        archiveParams.setParentJobId(0);
        archiveParams.setUserId(0);

        archiveParams.setStatus(String.format("Linked to existing %s archive",
            archiveParams.getServiceName()));

        // The parameter falls back to "", while the returned file's path falls back to a path
        // built from the service type.
        archiveParams.setMediaFilePath(
            archiveServiceFile.fileParams.getOrDefault("mediaFilePath", ""));

        archiveParams.setNumArchives(1);

        if (!dateLastModified.isEmpty())
            archiveParams.setDateLastArchived(dateLastModified);

        // The history entry reuses the parameters' own date and the status set just above.
        archiveParams.addHistoryEntry(archiveParams.getDate(),
            "Administrator", archiveParams.getStatus(), "");

        archiveParams
            .setLocation(archiveParams.getLocation());

        // Saved only after every field is set, so the last-archived snapshot holds the final
        // values.
        archiveParams.saveLastArchived();

        // Fallback path example: type "demo", account "acc", container "box", key "a/b.mov" give
        // "/demo/acc/box/a/b.mov".
        String mediaFilePath =
            archiveServiceFile.fileParams.getOrDefault("mediaFilePath", "/" +
                getType() + "/" + accountIdentifier + "/" + containerName +
                "/" + archiveServiceFile.key);

        return new BasicServiceMediaFile(0, mediaFilePath,
            archiveServiceFile.fileSize, null, archiveParams);
    }

    @Override
    public String[] getChoicesForRestrictCommandAccess() {
        // Ordered from least to most restricted, as offered to the user.
        return new String[] {
            "none",
            "config",
            RESTRICT_ACCESS_ARCHIVE,
            RESTRICT_ACCESS_ARCHIVE_PURGE,
            "all (excl queue)",
            "all", };
    }

    /*
     * Overrides
     */
    public void setArchiveOverrides(JSONObject value) {
        setDataValue(DATA_ARCHIVE_OVERRIDES, value);
    }

    public JSONObject getArchiveOverrides() {
        return getData().getJSONObject(DATA_ARCHIVE_OVERRIDES);
    }

    public JSONObject getDefaultArchiveOverrides() {
        return new JSONObject();
    }

    /**
     * Maps every overridable archive parameter to its label. The base class offers only the
     * archive location. getDefaultParams uses the getAll* sets to decide which stored user
     * defaults to prune.
     */
    public JSONObject getAllArchiveOverrides() {
    	JSONObject overridableConfigParams = new JSONObject();
    	overridableConfigParams.put(OVERRIDE_PARAM_ARCHIVE_LOCATION, "Location");
        return overridableConfigParams;
    }

    public void setRestoreOverrides(JSONObject value) {
        setDataValue(DATA_RESTORE_OVERRIDES, value);
    }

    public JSONObject getRestoreOverrides() {
        return getData().getJSONObject(DATA_RESTORE_OVERRIDES);
    }

    public JSONObject getDefaultRestoreOverrides() {
        return new JSONObject();
    }

    public JSONObject getAllRestoreOverrides() {
    	JSONObject overridableConfigParams = new JSONObject();
    	overridableConfigParams.put(OVERRIDE_PARAM_RESTORE_LOCATION, "Location");
        return overridableConfigParams;
    }

    public void setPurgeOverrides(JSONObject value) {
        setDataValue(DATA_PURGE_OVERRIDES, value);
    }

    public JSONObject getPurgeOverrides() {
        return getData().getJSONObject(DATA_PURGE_OVERRIDES);
    }

    public JSONObject getDefaultPurgeOverrides() {
        return new JSONObject();
    }

    /**
     * The base class offers no purge overrides, so purge adds nothing to the pruning set.
     */
    public JSONObject getAllPurgeOverrides() {
        return new JSONObject();
    }

    /**
     * Recover overrides are the selected archive overrides without job priority. The removal is
     * made on the result of shallowOrderedCopy, not on the stored archive selection.
     */
    public JSONObject getRecoverOverrides() {
        JSONObject overrides = getArchiveOverrides().shallowOrderedCopy();
        overrides.remove(OVERRIDE_PARAM_JOB_PRIORITY);
        return overrides;
    }

    /**
     * The same derivation applied to the full archive set, so recover choices mirror archive
     * choices minus job priority.
     */
    public JSONObject getAllRecoverOverrides() {
        JSONObject allOverrides =
            getAllArchiveOverrides().shallowOrderedCopy();
        allOverrides.remove(OVERRIDE_PARAM_JOB_PRIORITY);
        return allOverrides;
    }

    /**
     * value must be non-null, since equals is called on it. The update mark is set before storing,
     * only when the new value differs from the current one.
     */
    public void setLocationMapping(String value) {
        if (!value.equals(getLocationMapping()))
            setDataUpdated(DATA_LOCATION_MAPPING);

        setDataValue(DATA_LOCATION_MAPPING, value);
    }

    /**
     * Returns "" when nothing is stored.
     */
    public String getLocationMapping() {
        String locationMapping =
            getData().getString(DATA_LOCATION_MAPPING, "");

        if (locationMapping.equals(LOCATION_MAPPING_MEDIA_STORE))
            locationMapping = LOCATION_MAPPING_MEDIA_STORE_RELATIVE;

        return locationMapping;
    }

    public String[] getChoicesForLocationMapping() {
        return new String[] { LOCATION_MAPPING_BATCH_MIRROR,
                LOCATION_MAPPING_MIRROR, LOCATION_MAPPING_MEDIA_STORE_RELATIVE,
                LOCATION_MAPPING_MEDIA_STORE_ABSOLUTE };
    }

    /**
     * Same change-then-store pattern as setLocationMapping; the other yes/no setters below follow
     * it too.
     */
    public void setFilesAccessibleFrom(String value) {
        if (!value.equals(getFilesAccessibleFrom()))
            setDataUpdated(DATA_FILES_ACCESSIBLE_FROM);

        setDataValue(DATA_FILES_ACCESSIBLE_FROM, value);
    }

    public String getFilesAccessibleFrom() {
        return getData().getString(DATA_FILES_ACCESSIBLE_FROM);
    }

    public boolean filesAreAccessibleFromServer() {
        return getFilesAccessibleFrom().equals(FILES_ACCESSIBLE_FROM_BOTH);
    }

    public String[] getChoicesForFilesAccessibleFrom() {
        return new String[] { FILES_ACCESSIBLE_FROM_BOTH,
            FILES_ACCESSIBLE_FROM_SERVICE_ONLY };
    }

    /**
     * Stored as "yes" or "no" by initialiseDefaultData.
     */
    public void setPurgeDirectories(String value) {
        if (!value.equals(getPurgeDirectories()))
            setDataUpdated(DATA_PURGE_DIRECTORIES);

        setDataValue(DATA_PURGE_DIRECTORIES, value);

    }

    public String getPurgeDirectories() {
        return getData().getString(DATA_PURGE_DIRECTORIES);
    }

    /**
     * Defaults to "no" in initialiseDefaultData.
     */
    public void setForcePurge(String value) {
        if (!value.equals(getForcePurge()))
            setDataUpdated(DATA_FORCE_PURGE);

        setDataValue(DATA_FORCE_PURGE, value);
    }

    public String getForcePurge() {
        return getData().getString(DATA_FORCE_PURGE);
    }

    /**
     * Defaults to "no" in initialiseDefaultData.
     */
    public void setForceRestore(String value) {
        if (!value.equals(getForceRestore()))
            setDataUpdated(DATA_FORCE_RESTORE);

        setDataValue(DATA_FORCE_RESTORE, value);
    }

    public String getForceRestore() {
        return getData().getString(DATA_FORCE_RESTORE);
    }

    /**
     * Defaults to "no" in initialiseDefaultData.
     */
    public void setRecoverOnRestore(String value) {
        if (!value.equals(getRecoverOnRestore()))
            setDataUpdated(DATA_RECOVER_ON_RESTORE);

        setDataValue(DATA_RECOVER_ON_RESTORE, value);
    }

    public String getRecoverOnRestore() {
        return getData().getString(DATA_RECOVER_ON_RESTORE);
    }

    /**
     * Defaults depend on whether purge directories was already stored; see initialiseDefaultData.
     */
    public void setExcludeArchivedFromArchive(String value) {
        if (!value.equals(getExcludeArchivedFromArchive()))
            setDataUpdated(DATA_EXCLUDE_ARCHIVED_FROM_ARCHIVE);

        setDataValue(DATA_EXCLUDE_ARCHIVED_FROM_ARCHIVE, value);
    }

    public String getExcludeArchivedFromArchive() {
        return getData().getString(DATA_EXCLUDE_ARCHIVED_FROM_ARCHIVE);
    }

    /**
     * Defaults the same way as setExcludeArchivedFromArchive.
     */
    public void setExcludeExistingFromRestore(String value) {
        if (!value.equals(getExcludeExistingFromRestore()))
            setDataUpdated(DATA_EXCLUDE_EXISTING_FROM_RESTORE);

        setDataValue(DATA_EXCLUDE_EXISTING_FROM_RESTORE, value);
    }

    public String getExcludeExistingFromRestore() {
        return getData().getString(DATA_EXCLUDE_EXISTING_FROM_RESTORE);
    }

    /**
     * Base text; subclasses can return a real warning.
     */
    public String getDeleteWarning() {
        return "Not applicable";
    }

    /**
     * Defaults the same way as the two exclude flags.
     */
    public void setRestoreToMediaPath(String value) {
        if (!value.equals(getRestoreToMediaPath()))
            setDataUpdated(DATA_RESTORE_TO_MEDIA_PATH);

        setDataValue(DATA_RESTORE_TO_MEDIA_PATH, value);

    }

    public String getRestoreToMediaPath() {
        return getData().getString(DATA_RESTORE_TO_MEDIA_PATH);
    }

    public abstract ArchiveAccount createAccount();
    public abstract ArchiveAccount createAccount(JSONObject json);

    /**
     * Takes the first member name of the accounts object; empty when there are no accounts.
     */
    public Optional<String> getFirstAccountIdentifier() {
        if (getAccounts().isEmpty())
            return Optional.empty();

        return Optional.of(getAccounts().getMemberNames()[0]);
    }
    
    /**
     * Returns the first account, in key-set order, whose "is_default" flag is true; a missing flag
     * counts as false.
     */
    public Optional<String> getDefaultAccountIdentifier() {
        JSONObject accounts = getAccounts();

        for (String identifier : accounts.keySet()) {
            JSONObject jsonAccount = accounts.getJSONObject(identifier);
            if (jsonAccount.getBoolean("is_default", false))
                return Optional.of(identifier);
        }

        return Optional.empty();
    }
    
    /**
     * Same search as getDefaultAccountIdentifier, but returns an account built by the subclass's
     * createAccount from the JSON.
     */
    public Optional<ArchiveAccount> getDefaultAccount() {
        for (Map.Entry<String, Object> accountEntry : getAccounts().entrySet()) {
            JSONObject jsonAccount = (JSONObject) accountEntry.getValue();

            if (jsonAccount.getBoolean("is_default", false))
                return Optional.of(createAccount(jsonAccount));
        }

        return Optional.empty();
    }
    
    /**
     * Counts accounts whose "in_use" flag is true; a missing flag counts as not in use.
     */
    public int getAccountsInUseCount() {
        int accountsInUseCount = 0;
        for (Map.Entry<String, Object> accountEntry : getAccounts().entrySet()) {
            JSONObject jsonAccount = (JSONObject)accountEntry.getValue();

            if (jsonAccount.getBoolean("in_use", false))
                ++accountsInUseCount;
        }

        return accountsInUseCount;
    }
    
    @Override
    public void migrateToMultipleAccounts() {
        // The "Allow override" key is removed only after the base migration has run.
        super.migrateToMultipleAccounts();

        removeDataValue("Allow override");
    }

    @Override
    public String getHTML() {
        StringBuilder html = new StringBuilder();
        html.append("<table>");

        html.append("<tr>").append("<td>Name: </td><td>").append(getName())
            .append("</td></tr>");
        html.append("<tr>").append("<td>Description: </td><td>")
            .append(getDescription()).append("</td></tr>");
        html.append("<tr>").append("<td>Mode: </td><td>")
            .append(getServiceMode()).append("</td></tr>");
        html.append("<tr>").append("<td>UID: </td><td>").append(getUID())
            .append("</td></tr>");

        // Header row with an empty value cell; the default account's name follows on its own row.
        html.append("<tr>").append("<td>Default account: </td><td>&nbsp;</td></tr>");

        html.append("<tr>").append("<td>Name: </td><td>")
            .append(getDefaultAccountIdentifier().orElse("")).append("</td></tr>");

        html.append("<tr>").append("<td>Status: </td><td>")
            .append(getStatus().getName()).append("</td></tr>");
        html.append("<tr>").append("<td>Status Details: </td><td>")
            .append(getStatus().getDetails()).append("</td></tr>");
        // Each status data value is wrapped at 120 characters with <br/>, and words longer than
        // that are broken too.
        for (Map.Entry<String, Object> statusDataEntry : getStatus().getData()
            .entrySet()) {
            html.append("<tr>").append("<td>").append("Status ")
                .append(statusDataEntry.getKey()).append(": </td><td>").append(
                    WordUtils.wrap(statusDataEntry.getValue().toString(),
                        120,
                        "<br/>", true))
                .append("</td></tr>");
        }
        html.append("</table>");

        return html.toString();
    }

    /**
     * Uses the configured location mapping and the batch ID from the file's parameters.
     */
    public String generateArchiveKey(ServiceMediaFile serviceMediaFile,
        String objectKeyPrefix) {
        return generateArchiveKey(serviceMediaFile.getMediaFile().getPath(),
            objectKeyPrefix, getLocationMapping(),
            serviceMediaFile.getParams().getBatchId());
    }

    /**
     * Backslashes become slashes, then each non-overlapping "//" becomes "/", so "///x" still ends
     * as "//x". With a prefix the key is prefix (one leading slash removed) + "/" + file name,
     * e.g. "C:\media\clip.mov" with "/proj" gives "proj/clip.mov". With batch mirror, "B7" and
     * "/vol/a.mov" give "B7/vol/a.mov". The path must be non-empty when charAt(0) is reached.
     */
    public static String generateArchiveKey(String archivablePath,
        String objectKeyPrefix, String locationMapping, String batchID) {
        archivablePath = archivablePath.replace("\\", "/");
        archivablePath = archivablePath.replace("//", "/");

        if (!objectKeyPrefix.isEmpty()) {
            Path path = Paths.get(archivablePath);

            String filename = path.getFileName().toString();

            if (objectKeyPrefix.charAt(0) == '/')
                objectKeyPrefix = objectKeyPrefix.substring(1);

            return objectKeyPrefix + "/" + filename;
        } else {
            if (locationMapping.equals(LOCATION_MAPPING_BATCH_MIRROR))
                return !batchID.isEmpty() ? (batchID + (archivablePath
                    .charAt(0) != '/' ? "/" : "") + archivablePath)
                        : archivablePath;

            // drop the colon after a drive letter
            archivablePath = archivablePath.replaceFirst("([a-zA-Z]):", "$1");

            // Strips "//" or one "/" at the start, so "/vol/a.mov" becomes "vol/a.mov".
            archivablePath =
                archivablePath.startsWith("//") ? archivablePath.substring(2)
                    : (archivablePath.charAt(0) == '/' ? archivablePath
                        .substring(1) : archivablePath);

            return archivablePath;
        }
    }

    /**
     * Creates one input field per selected override, in member order, labelled with that
     * override's value. A field is a list when getChoicesForOverride returns choices, otherwise
     * free text. Its initial value comes from the default account, replaced by the user's stored
     * default when one exists.
     */
    public ArrayList<CommandArgument> getOverrideFields(
        JSONObject selectedOverrides, int userID) {
        Optional<String> defaultAccountIdentifier = getDefaultAccountIdentifier();
        JSONObject defaultAccount =
            defaultAccountIdentifier.isPresent() ?
                getAccount(defaultAccountIdentifier.get()) :
                new JSONObject();

        JSONObject userDefaults = getDefaultParams(userID);

        ArrayList<CommandArgument> fields = new ArrayList<>();

        for (String paramName : selectedOverrides.getMemberNames()) {
            String label = selectedOverrides.getString(paramName);
            
            String[] choices = getChoicesForOverride(paramName);
            CommandArgument field;
            if (choices != null)
                field = new CommandArgument(label, "list", choices);
            else
                field = new CommandArgument(label, "text");
            
            field.initialValue =
                getOverrideFieldInitialValue(paramName, defaultAccount,
                    userDefaults);
            // An empty or missing initial value falls back to the first choice, e.g. the first
            // JobPriority label, or to "" for text fields.
            if (field.initialValue == null || field.initialValue.isEmpty())
                field.initialValue = choices != null ? choices[0] : "";
            
            fields.add(field);
        }
        
        return fields;
    }
    
    /**
     * Null means no fixed choices, so getOverrideFields builds a text field.
     */
    public String[] getChoicesForOverride(String paramName) {
        if (paramName.equals(OVERRIDE_PARAM_JOB_PRIORITY))
            return JobPriority.labels;
        else if (paramName.equals(ArchiveServiceConfig.DATA_RECOVER_ON_RESTORE))
            return new String[] {"no", "yes"};
        else
            return null;
    }

    /**
     * A missing or empty override, or a label not found in JobPriority.labels, returns
     * defaultPriority. Otherwise the label is converted with priorityForLabel.
     */
    public int getJobPriority(JSONObject overrides, int defaultPriority) {
        if (overrides.containsKey(OVERRIDE_PARAM_JOB_PRIORITY) &&
            !overrides.getString(OVERRIDE_PARAM_JOB_PRIORITY).isEmpty()) {
            String overrideLabel = overrides.getString(OVERRIDE_PARAM_JOB_PRIORITY);
            
            return Arrays.asList(JobPriority.labels).contains(overrideLabel) ? 
                JobPriority.priorityForLabel(overrideLabel) :
                defaultPriority;
        }
        
        return defaultPriority;
    }

	/**
	 * Creates the per-user container and entry on first use. In that branch the returned object is
	 * the one just stored, so changes made to it land in the data. For an existing entry, stored
	 * keys that are overridable in some operation but not selected in any operation are removed.
	 * Keys outside every getAll* set are kept.
	 */
	public JSONObject getDefaultParams(int userID) {
        if (!hasData(USER_DEFAULT_PARAMS))
            setDataValue(USER_DEFAULT_PARAMS, new JSONObject());
        
        JSONObject defaultParams = new JSONObject();
        if (!getData().getJSONObject(USER_DEFAULT_PARAMS).containsKey("" + userID))
            getData().getJSONObject(USER_DEFAULT_PARAMS).put("" + userID, defaultParams);
        else {
            defaultParams = getData().getJSONObject(USER_DEFAULT_PARAMS).getJSONObject("" + userID);
            
            // drop stored defaults for overrides that are no longer enabled
            Set<String> overridesToDiscard = new HashSet<>();
            overridesToDiscard.addAll(getAllArchiveOverrides().keySet());
            overridesToDiscard.addAll(getAllRestoreOverrides().keySet());
            overridesToDiscard.addAll(getAllPurgeOverrides().keySet());
            overridesToDiscard.removeAll(getArchiveOverrides().keySet());
            overridesToDiscard.removeAll(getRestoreOverrides().keySet());
            overridesToDiscard.removeAll(getPurgeOverrides().keySet());
            
            defaultParams.keySet().removeAll(overridesToDiscard);
        }

        return defaultParams; 
    }
    
    /**
     * Non-null values whose text is not empty are stored. Null or empty values remove that key, so
     * sending "" clears a default. Keys absent from userDefaults are left as they are.
     */
    public void updateUserDefaults(int userID, JSONObject userDefaults) {
        JSONObject userDefaultParams = getDefaultParams(userID);
        
        for (Map.Entry<String, Object> userDefault : userDefaults.entrySet())
        	if (userDefault.getValue() != null && !(userDefault.getValue().toString().isEmpty()))
        		userDefaultParams.put(userDefault.getKey(), userDefault.getValue());
        	else
        		userDefaultParams.remove(userDefault.getKey());
    }
    
    /**
     * Seeds user ID 0's job priority only when it is missing or empty, so an existing choice is
     * never overwritten.
     */
    public void initUserDefaultJobPriority(String priorityLabel) {
    	JSONObject userDefaults = getDefaultParams(0);
    	
    	if (!userDefaults.containsKey(OVERRIDE_PARAM_JOB_PRIORITY) ||
    		userDefaults.getString(OVERRIDE_PARAM_JOB_PRIORITY) == null ||
    		userDefaults.getString(OVERRIDE_PARAM_JOB_PRIORITY).isEmpty()) {
    		JSONObject jobPriorityDefault = new JSONObject();
    		jobPriorityDefault.put(OVERRIDE_PARAM_JOB_PRIORITY, priorityLabel);
    		updateUserDefaults(0, jobPriorityDefault);
    	}
    }

    /**
     * A user default takes precedence over the account's value even when it is an empty string.
     * getOverrideFields then falls back to the first choice or "".
     */
    protected String getOverrideFieldInitialValue(String paramName,
        JSONObject serviceAccount, JSONObject userDefaults) {
        String initialValue = serviceAccount.containsKey(paramName) ?
            serviceAccount.getString(paramName) : "";
            
        if (userDefaults != null && userDefaults.containsKey(paramName))
            initialValue = userDefaults.getString(paramName);
        
        return initialValue;
    }

	/**
	 * The base class returns empty job data and ignores its arguments.
	 */
	public JSONObject getJobData(String jobType, String accountIdentifier, JSONObject overrideValues) {
		return new JSONObject();
	}
}
