package telvabex.plugins.archive.job;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveError;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.plugin.purge.PurgeManager;
import telvabex.plugins.archive.plugin.purge.PurgeOptions;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobListener;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Base for archive jobs. It keeps the shared job fields and stores per-job options as strings in
 * the jobData JSON object. Subclasses supply getId() and the actual work.
 */
public abstract class ArchiveJob implements Job {

    // job types

    public static final String TYPE_BACKUP = "Copy";
    /**
     * These strings are the values matched by the switches and type checks in this class. Changing
     * one changes which branch a stored job type takes.
     */
    public static final String TYPE_ARCHIVE = "Move";
    public static final String TYPE_RESTORE = "Restore";
    public static final String TYPE_PURGE = "Purge";
    public static final String TYPE_DELETE = "Delete";
    public static final String TYPE_BULK_BACKUP = "Bulk copy";
    public static final String TYPE_BULK_ARCHIVE = "Bulk move";
    public static final String TYPE_BULK_RESTORE = "Bulk restore";
    public static final String TYPE_BULK_PURGE = "Bulk purge";
    public static final String TYPE_BULK_DELETE = "Bulk delete";

    // job data keys

    protected static final String JOB_DATA_MOVE_PURGE_INFO = "Purge Info";
    /**
     * These are the keys under which the getters read job data back. A value written under an old
     * key is not found after a rename.
     */
    protected static final String JOB_DATA_ACCOUNT_ID = "Account Identifier";
    protected static final String JOB_DATA_RESTORE_LOCATION_OVERRIDE = "Restore Location Override";
    protected static final String JOB_DATA_METACLIP_MEDIA_PATH  = "Metaclip Media Path";
    protected static final String JOB_DATA_DELETE_MEDIA  = "Delete Media";
    protected static final String JOB_DATA_DELETE_PROXY  = "Delete Proxy";
    protected static final String JOB_DATA_FORCE_PURGE  = "Force Purge";
    protected static final String JOB_DATA_FORCE_RESTORE  = "Force Restore";

    // error keys in job data

    protected static final String JOB_DATA_ERROR_CODE  = "Error Code";
    protected static final String JOB_DATA_ERROR_INFO  = "Error Info";

    protected ArchiveServiceConfig archiveServiceConfig;

    protected String jobType;
    protected long dateCreated;
    protected long dateLastUpdated;
    protected String description;
    /**
     * Jobs start at priority 1 unless setPriority() changes it.
     */
    protected int priority = 1;
    protected int statusCode;
    protected String status;
    protected int percentComplete = 0;
    protected int userId;
    protected Integer clipId;
    protected Integer memberIndex;
    protected ServiceClip clip = null;

    // derived classes can decide to have sub jobs
    protected Integer parentJobId = null;

    protected String allocatedToService = null;
    protected Long dateAllocated = null;

    protected JSONObject jobData;


    // ==================================================================================================
    // Construction

    public ArchiveJob(String jobType,
                      String description,
                      ArchiveServiceConfig archiveServiceConfig,
                      int userId,
                      Integer clipId,
                      Integer memberIndex) {
        this.jobType = jobType;
        this.archiveServiceConfig = archiveServiceConfig;
        this.dateCreated = System.currentTimeMillis();
        this.dateLastUpdated = this.dateCreated;
        this.description = description;
        this.userId = userId;
        this.clipId = clipId;
        this.memberIndex = memberIndex;
        this.jobData = new JSONObject();

        // always start with the initial status
        setStatus(STATUS_CODE_QUEUED);
    }

    // ==================================================================================================
    // Job implementation

    /**
     * Get the type of job
     */
    public String getJobType() {
        return this.jobType;
    }

    /**
     * Indicates if this job has child jobs.
     *
     * By default jobs are assumed to NOT have child jobs, override implementations
     * can return true.
     */
    public boolean hasChildJobs() {
        // default implementation is to NOT require child jobs
        // derived implementations can override to provide behavior specific to the job
        return false;
    }

    /**
     * The type of service plugin responsible for this job.
     */
    public String getServiceType() {
        return this.archiveServiceConfig.getType();
    }

    /** return the user for which the job was created **/
    public int getUserId() {
        return this.userId;
    }

    /**
     * Returns the clip ID for jobs that directly relate to an existing clip.
     * Jobs that don't relate to a clip can return null
     */
    public Integer getClipId() {
        return this.clipId;
    }

    /**
     * Return the member reference for this job that was created with a member list.
     */
    public Integer getMemberIndex() {
        return this.memberIndex;
    }

    /**
     * Return the clip for job types that refer to clips.
     * @return the ServiceClip that will be processed by this job or null for non-clip jobs.
     */
    public ServiceClip getClip() {
        return this.clip;
    }

    /**
     * Set parent job ID if this is a child job
     */
    public void setParentJobId(Integer parentJobId) {
        this.parentJobId = parentJobId;
    }

    /**
     * Get parent job ID if this is a child job
     */
    public Integer getParentJobId() {
        return this.parentJobId;
    }

    /**
     * Set the job specific data to be processed by the job to complete its tasks
     */
    public void setJobData(JSONObject jobData) {
        // Replaces the whole map. The setters that follow write into the object passed here.
        this.jobData = jobData;
    }

    /**
     * Standard job data parameters
     */
    public void setDataAccountIdentifier(String accountIdentifier) {
        this.jobData.put(JOB_DATA_ACCOUNT_ID, accountIdentifier);
    }

    public String getDataAccountIdentifier() {
        // Unlike the other getters, this one passes no default value.
        return this.jobData.getString(JOB_DATA_ACCOUNT_ID);
    }

    public void setDataRestoreLocationOverride(String locationOverride) {
        this.jobData.put(JOB_DATA_RESTORE_LOCATION_OVERRIDE, locationOverride);
    }

    public String getDataRestoreLocationOverride() {
        return this.jobData.getString(JOB_DATA_RESTORE_LOCATION_OVERRIDE, "");
    }


    public void setDataMetaclipMediaPath(String metaclipMediaPath) {
        this.jobData.put(JOB_DATA_METACLIP_MEDIA_PATH, metaclipMediaPath);
    }

    public boolean getDeleteMedia() {
        // Delete flags are stored as "yes"/"no" strings and only count for delete and bulk delete
        // jobs. A missing key reads as false.
        return isDeleteJob() && this.jobData.getString(JOB_DATA_DELETE_MEDIA, "").equals("yes");
    }

    public void setDeleteMedia(boolean value) {
        this.jobData.put(JOB_DATA_DELETE_MEDIA, value ? "yes" : "no");
    }

    public boolean getDeleteProxy() {
        return isDeleteJob() && this.jobData.getString(JOB_DATA_DELETE_PROXY, "").equals("yes");
    }

    public void setDeleteProxy(boolean value) {
        this.jobData.put(JOB_DATA_DELETE_PROXY, value ? "yes" : "no");
    }

    public boolean getForcePurge() {
        // A missing key or any value other than "yes" reads as false.
        return this.jobData.getString(JOB_DATA_FORCE_PURGE, "").equals("yes");
    }

    public void setForcePurge(boolean value) {
        this.jobData.put(JOB_DATA_FORCE_PURGE, value ? "yes" : "no");
    }

    public boolean getForceRestore() {
        return this.jobData.getString(JOB_DATA_FORCE_RESTORE, "").equals("yes");
    }

    public void setForceRestore(boolean value) {
        this.jobData.put(JOB_DATA_FORCE_RESTORE, value ? "yes" : "no");
    }

    public String getDataMetaclipMediaPath() {
        return this.jobData.getString(JOB_DATA_METACLIP_MEDIA_PATH, "");
    }

    /**
     * Get a lock ID for the job.
     */
    public String getLockID() {
        // Lock precedence is the metaclip media path, then the clip's media path, then the job ID.
        // Jobs on the same media path get the same lock ID, while a job with neither falls back to
        // a lock unique to itself.
        return !getDataMetaclipMediaPath().isEmpty() ? getDataMetaclipMediaPath() :
               getClip() != null ? getClip().getMediaPath() : "" + getId();
    }

    /**
     * Update existing job data parameters by overwriting any parameters that
     * exist with the same name as a parameter in the specified JSON object.
     *
     * Unlike setJobData(), this method does not discard existing data
     */
    public void updateJobData(JSONObject jobData) {
        // Keys in the argument overwrite existing ones, and keys not in the argument are kept.
        this.jobData.putAll(jobData);
    }

    /**
     * Return the Job Data
     */
    public JSONObject getJobData() {
        return this.jobData;
    }


    /**
     * Set the time of job creation.
     */
    public void setDateCreated(long timestamp) {
        this.dateCreated = timestamp;
    }

    /**
     * Get the timestamp of job creation.
     */
    public long getDateCreated() {
        return this.dateCreated;
    }

    /**
     * Set the timestamp at which the job entry was last updated
     */
    public void setDateLastUpdated(long timestamp) {
        this.dateLastUpdated = timestamp;
    }

    /**
     * Get the timestamp at which the job entry was last updated.
     */
    public long getDateLastUpdated() {
        return this.dateLastUpdated;
    }

    /**
     * Indicates if the job has not been updated for the specified period.
     */
    public boolean hasBeenInactiveFor(int period) {
        long now = System.currentTimeMillis();
        // The period is in milliseconds and the comparison is strict. With a last update at
        // 10,000, now at 70,000 and a period of 60,000, the job is not yet inactive.
        return getDateLastUpdated() < (now - period);
    }

    /**
     * Set the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get the description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Set the current priority.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Get the current priority.
     */
    public int getPriority() {
        return this.priority;
    }

    /**
     * Get the current status code.
     */
    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Set status for job with default description for current state
     */
    public void setStatus(int statusCode) {
        setStatus(statusCode, "", "");
    }

    /**
     * Set status for job
     */
    public void setStatus(int statusCode, String statusDescription, String errorMessage) {
        this.statusCode = statusCode;
        this.status = Job.JobHelper.generateStatusDetails(getJobType(), statusCode, statusDescription, errorMessage);
    }

    /**
     * Get the current status description.
     */
    public String getStatus() {
        return this.status;
    }

    /**
     * Set the percent complete to reflect the current state of the job execution.
     */
    public void setPercentComplete(int percentComplete) {
        this.percentComplete = percentComplete;
    }

    /**
     * Get the current percent complete.
     */
    public int getPercentComplete() {
        return this.percentComplete;
    }

    /**
     * Set the name of the plugin service that the job is currently allocated
     * to.
     */
    public void setAllocatedToService(String uid) {
        this.allocatedToService = uid;
    }

    /**
     * Get the name of the plugin service that the job is currently allocated
     * to.
     */
    public String getAllocatedToService() {
        return this.allocatedToService;
    }

    /**
     * Set the timestamp of allocation of a job to a service.
     */
    public void setDateAllocated(Long timestamp) {
        this.dateAllocated = timestamp;
    }

    /**
     * Get the timestamp at which the job entry was last allocated to a plugin
     * manager.
     */
    public Long getDateAllocated() {
        return this.dateAllocated;
    }

    /**
     * Indicates whether the job is ready to run and records the reason if it
     * is not.
     *
     * @param readyToRun
     *            whether or not the dependent tasks have been completed
     * @param message
     *            if readyToRun==false, this message is recorded as a reason.
     */
    public void isReadyToRun(boolean readyToRun, String message) {
        // record whether or not the job can run
        if (!readyToRun) {
            // job cannot run yet
            setStatus(STATUS_CODE_WAITING, "", message);

            // set the reason why in the job data
            getJobData().put("notReadyMessage", message);
        } else {
            // job can run now
            getJobData().remove("notReadyMessage");

            // reset status to the initial status
            setStatus(STATUS_CODE_QUEUED);
        }
    }

    /**
     * Returns a boolean that indicates whether or not the job is ready to run
     * yet.
     *
     * @return false if the job is NOT ready to run yet
     */
    public boolean isReadyToRun() {
        // if the not ready to run flag has not been set, then assume that this
        // is a job that does not have dependent sub jobs, so it should run
        return !getJobData().containsKey("notReadyMessage");
    }

    /**
     * Indicates that the job has been waiting for completion too long and
     * should be failed. Sub classes may override.
     */
    public boolean hasTimedOut() {
        // Times out only when the job data key holds exactly "yes". A missing key or any other
        // value means not timed out.
        return getJobData().getString("Waiting for completion", "").equals("yes");
    }

    /**
     * Return the message that describes the current status for the current
     * progress percentage, suitable to update the user through messages in the
     * user interface.
     */
    public String getProgressMessage(int percentProgress) {
        // Below 100 the message includes the percentage; at 100 or above it is past tense. An
        // unknown job type yields "". A null job type throws, because a switch on a null String
        // throws NullPointerException.
        if (percentProgress < 100) {
            switch (getJobType()) {
                case ArchiveJob.TYPE_BACKUP:
                case ArchiveJob.TYPE_BULK_BACKUP:
                    return "Copying (" + percentProgress + "%)";
                case ArchiveJob.TYPE_ARCHIVE:
                case ArchiveJob.TYPE_BULK_ARCHIVE:
                    return "Moving (" + percentProgress + "%)";
                case ArchiveJob.TYPE_RESTORE:
                case ArchiveJob.TYPE_BULK_RESTORE:
                    return "Restoring (" + percentProgress + "%)";
                case ArchiveJob.TYPE_PURGE:
                case ArchiveJob.TYPE_BULK_PURGE:
                    return "Purging (" + percentProgress + "%)";
                case ArchiveJob.TYPE_DELETE:
                case ArchiveJob.TYPE_BULK_DELETE:
                    return "Deleting (" + percentProgress + "%)";
            }
        } else {
            switch (getJobType()) {
                case ArchiveJob.TYPE_BACKUP:
                case ArchiveJob.TYPE_BULK_BACKUP:
                    return "Copied";
                case ArchiveJob.TYPE_ARCHIVE:
                case ArchiveJob.TYPE_BULK_ARCHIVE:
                    return "Moved";
                case ArchiveJob.TYPE_RESTORE:
                case ArchiveJob.TYPE_BULK_RESTORE:
                    return "Restored";
                case ArchiveJob.TYPE_PURGE:
                case ArchiveJob.TYPE_BULK_PURGE:
                    return "Purged";
                case ArchiveJob.TYPE_DELETE:
                case ArchiveJob.TYPE_BULK_DELETE:
                    return "Deleted";
            }
        }
        return "";
    }

    /**
     * Covers copy and move jobs, single and bulk. Restore, purge and delete are excluded.
     */
    public boolean isArchiveJob() {
        return jobType.equals(TYPE_BACKUP) ||
                jobType.equals(TYPE_ARCHIVE) ||
                jobType.equals(TYPE_BULK_BACKUP) ||
                jobType.equals(TYPE_BULK_ARCHIVE);
    }

    public boolean isMoveJob() {
        return jobType.equals(TYPE_ARCHIVE) ||
                jobType.equals(TYPE_BULK_ARCHIVE);
    }

    public boolean isRestoreJob() {
        return jobType.equals(TYPE_RESTORE) ||
                jobType.equals(TYPE_BULK_RESTORE);
    }

    public boolean isPurgeJob() {
        return isPurgeJob(jobType);
    }

    public static boolean isPurgeJob(String jobType) {
        return jobType.equals(TYPE_PURGE) ||
                jobType.equals(TYPE_BULK_PURGE);
    }

    public boolean isDeleteJob() {
        return isDeleteJob(jobType);
    }

    public static boolean isDeleteJob(String jobType) {
        return jobType.equals(TYPE_DELETE) ||
                jobType.equals(TYPE_BULK_DELETE);
    }

    public String getDefaultStatusDescription() {
        return Job.JobHelper.getDefaultStatusDescription(getJobType(), getStatusCode());
    }

    // delegate job error messages stored in ArchiveError to job data

    /**
     * Write the job error data to job data
     */
    public void updateDataFromError(JobError jobError) {
        // Only ArchiveError carries the code and info that can be stored. Any other JobError is
        // ignored and leaves job data unchanged.
        if (jobError instanceof ArchiveError) {
            getJobData().put(JOB_DATA_ERROR_CODE, jobError.getCode());
            getJobData().put(JOB_DATA_ERROR_INFO, ((ArchiveError) jobError).getInfo());
        }
    }

    /**
     * Get job error
     */
    public JobError getError() {
        // A stored error code wins over parsing the status text. The code is only present when
        // updateDataFromError() received an ArchiveError.
        if (getJobData().containsKey(JOB_DATA_ERROR_CODE)) {
            // read error from job data
            int errorCode = getJobData().getInteger(JOB_DATA_ERROR_CODE);
            String errorInfo = getJobData().getString(JOB_DATA_ERROR_INFO);
            return new ArchiveError(errorCode, errorInfo, getClip());
        } else if (getStatus().contains("(")) {
            // support old logic for reporting the error in the status
            String jobStatus = getStatus();
            // Takes the text after the first '(' and drops the last two characters. For "Failed
            // (timeout).", '(' is at 7, so substring(8, 15) gives "timeout". If '(' is one of the
            // last two characters, the begin index passes the end index and substring throws.
            String errorMsg = jobStatus.substring(jobStatus.indexOf('(') + 1, jobStatus.length() - 2);
            return new JobError(errorMsg);
        }
        return null;
    }

    protected static void restoreDirectory(String directoryPath, ArchiveJobContext jobContext, ArchiveJob job, JobListener jobListener) throws Exception {
        // check if already exists
        if (Files.exists(Paths.get(directoryPath)) == false)  {
            try {
                // create missing nested directories
                Files.createDirectories(Paths.get(directoryPath));
                // preset modification date to the date the clip was last archived
                long dateLastArchived = ((ArchiveParameters) job.clip.getParams()).getDateLastArchivedInMillis();
                Files.setLastModifiedTime(Paths.get(directoryPath), FileTime.fromMillis(dateLastArchived));
            } catch (Exception ex) {
                ex.printStackTrace();
                jobListener.jobProgressChanged(jobContext, job,
                        new JobEvent(new JobError("Failed to create directory '" + directoryPath + "': " + ex.getMessage())));
                // Returns without the 100% and "Job complete" events, so a failed creation reports
                // only the error event.
                return;
            }
        }
        // set result status
        jobListener.jobProgressChanged(jobContext, job, new JobEvent(100));
        jobListener.jobProgressChanged(jobContext, job, new JobEvent("Job complete"));
    }

    //=======================================================================================
    // Purge helper

    public JobError purgeClipForMove(ServiceClip clip, ArchiveJobContext jobContext, Archive archive) {
        JobError purgeError = null;

        try {
            // create purge options from archive configuration
            PurgeOptions purgeOptions = new PurgeOptions();
            // Any configured value other than "yes" disables directory purging.
            purgeOptions.purgeDirectories = archiveServiceConfig.getPurgeDirectories().equals("yes");

            // create the purge operation, inject the job context
            PurgeManager purgeManager = new PurgeManager(jobContext, archive, purgeOptions);
            OperationResult purgeResult = purgeManager.purgeClip(clip, this);

            // set error from purge operation
            if (purgeResult.getSuccess() == false) {
                // Only the first error of a failed purge is reported. Any further errors in the
                // result are dropped.
                purgeError = purgeResult.getErrors().get(0);
            }

            ArchiveParameters archiveParams = (ArchiveParameters) clip.getParams();

            // build a text block describing the current status of the clip media archives
            String clipArchiveStatus = archiveParams.generateClipArchiveStatus(ArchiveJob.TYPE_PURGE, STATUS_CODE_UNKNOWN);

            // update parameters according to purge outcome
            archiveParams.isPurged(purgeResult.getSuccess());

            // update clip parameters with current status and save changes
            jobContext.updateClipMediaParametersWithArchiveStatus(clip, clipArchiveStatus, JobStatusUpdate.NO_CHANGE);

        } catch (Throwable thr) {
            // Catching Throwable means every failure, including errors and unchecked exceptions,
            // comes back as a returned JobError instead of propagating to the caller.
            purgeError = new JobError(thr);
        }

        // check if failed
        if (purgeError != null) {
            jobContext.debug("ArchiveJob", "purgeClip", "Purge failed, error: " + purgeError.getMessage());

            // remember failure in job data
            jobData.put(JOB_DATA_MOVE_PURGE_INFO, "Purge failed: " + purgeError.getMessageNoContext());
        }
        return purgeError;
    }

    @Override
    public JSONObject getProgressNotificationDetails(int percentComplete) {
        JSONObject details = new JSONObject();
        String progressMessage = this.getProgressMessage(percentComplete);

        details.put("type", "archive.job.progress");
        details.put("jobID", getId());
        if (this.getClipId() != null) {
            details.put("clipID", this.getClipId());
        }
        details.put("action", this.getDescription());
        details.put("message", progressMessage);
        // The percentage is only sent when the message carries one, which means progress below 100
        // and a known job type.
        if (progressMessage.contains("%")) {
            details.put("percentage", percentComplete);
        }
        return details;
    }

    @Override
    public JSONObject getStatusNotificationDetails() {
        JSONObject details = new JSONObject();

        details.put("type", "archive.job.status");
        details.put("jobID", getId());
        if (this.getClipId() != null) {
            details.put("clipID", this.getClipId());
        }
        details.put("jobType", this.getJobType());
        details.put("jobDesc", this.getDescription());
        // A job counts as a child exactly when a parent job ID has been set.
        details.put("isChildJob", this.getParentJobId() != null);
        details.put("statusCode", this.getStatusCode());
        details.put("statusShortDesc", this.getDefaultStatusDescription());

        return details;
    }

    /**
     * Returns true if this job is a running move job.
     */
    public boolean isMoveRunning() {
        // Matches only the single move type with status 2. Bulk moves never match.
        return getJobType().equals(ArchiveJob.TYPE_ARCHIVE) &&
                getStatusCode() == STATUS_CODE_RUNNING;
    }

    public boolean isPurgeRunning() {
        // Matches only the single purge type with status 2. Bulk purges never match.
        return getJobType().equals(ArchiveJob.TYPE_PURGE) &&
                getStatusCode() == STATUS_CODE_RUNNING;
    }

    /**
     * Maps bulk job types to the corresponding clip job type.
     */
    public static String getClipJobType(String jobType) {
        // Single types map to themselves and bulk types map to their single counterpart. Unknown
        // types give null, and a null argument throws NullPointerException from the switch.
        switch(jobType) {
            case TYPE_BACKUP:
            case TYPE_ARCHIVE:
            case TYPE_RESTORE:
            case TYPE_PURGE:
            case TYPE_DELETE:
                return jobType;

            case TYPE_BULK_BACKUP: return TYPE_BACKUP;
            case TYPE_BULK_ARCHIVE: return TYPE_ARCHIVE;
            case TYPE_BULK_RESTORE: return TYPE_RESTORE;
            case TYPE_BULK_PURGE: return TYPE_PURGE;
            case TYPE_BULK_DELETE: return TYPE_DELETE;

            default:
                return null;
        }
    }

    /**
     * Job type has a priority value by default.
     * @param jobType type of job
     */
    public static String getDefaultJobPriorityLabelForType(String jobType) {
        switch(jobType) {
            case TYPE_RESTORE:
            case TYPE_BULK_RESTORE:
                return "Normal";
        }
        // Every type except single and bulk restore defaults to "Low".
        return "Low";
    }
}
