/*
 * Turns a stream of clips into queued restore jobs, and checks whether a clip can be restored and
 * where it should go. scheduleRestore walks the clip iterator and may first recover archive data
 * for clips that were never archived. It then runs the restore checks and builds one
 * ClipRestoreJob per clip. For bulk restores it groups those jobs under parent BulkRestoreJobs,
 * split into batches of at most the configured file count. The check and path methods are also
 * public or package-visible, so a running job can check a clip again, passing fromRunningJob to
 * relax the checks that apply only at queue time. The forceRestore flag given at construction is
 * used by every job built and by the date-mismatch check.
 */
package telvabex.plugins.archive.plugin.transfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveError;
import telvabex.plugins.archive.ArchiveException;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.archive.job.BulkArchiveJob;
import telvabex.plugins.archive.job.BulkJobData;
import telvabex.plugins.archive.job.BulkRestoreJob;
import telvabex.plugins.archive.job.ClipRestoreJob;
import telvabex.plugins.archive.job.JobStatusUpdate;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ClipIterator;
import telvabex.plugins.service.MediaStore;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.shared.rest.client.RestAPIModifiedException;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

public class RestoreManager {

    private final ArchiveJobContext jobContext;
    private final ArchiveManager archiveManager;
    /**
     * Set only in the constructor. When true, it skips the updated-since-archive check, and it is
     * copied onto each restore job created.
     */
    private boolean forceRestore;

    public RestoreManager(ArchiveJobContext jobContext, boolean forceRestore) {

        this.jobContext = jobContext;
        this.forceRestore = forceRestore;
        // Used only to recover archive data for clips with zero archives, before those clips are
        // checked for restore.
        this.archiveManager = new ArchiveManager(jobContext);
    }

    /**
     * Returns an OperationResult whose job list holds both bulk parent jobs and clip jobs, while
     * the file count covers only clip jobs. A failure for one clip is collected as an error and
     * never stops the loop. Success means at least one job, parent or child, was queued.
     */
    public OperationResult scheduleRestore(String jobType,
                                           int userId,
                                           String userName,
                                           ClipIterator clipIterator,
                                           JSONObject overrides,
                                           Archive archive) throws Exception {

        // Next batch number for each bulk identifier, starting at 1.
        Map<String, Integer> batchNos = new HashMap<>();
        // Parent job data keyed by bulk identifier plus batch number, e.g. "X-1". Each entry also
        // carries the first child, the child count and the summed file size.
        Map<String, BulkJobData> parentJobs = new HashMap<>();
        ArrayList<JobError> errors = new ArrayList<>();
        ArrayList<Job> jobs = new ArrayList<>();

        int numFiles = 0;
        // Computed once for all parent jobs; createRestoreJob makes the same call for each child
        // job.
        int jobPriority = jobContext.getArchiveServiceConfig().getJobPriority(overrides, 2);

        while (clipIterator.hasNext()) {

            // Declared outside the try so the history update below can still use the clip when a
            // later step failed. It stays null if next() itself threw.
            ServiceClip jobClip = null;
            JobError error = null;
            try {
                jobClip = clipIterator.next();
                if (jobClip.isClipDuplicate()) {
                    // ignore duplicates
                    continue;
                }

                // Order matters: recovery is attempted before verifyMediaPathCanBeRestored, whose
                // not-archived check would otherwise reject a clip with zero archives outright.
                attemptRecoverIfNotArchived(jobClip, overrides, archive, userName);
                verifyMediaPathCanBeRestored(jobClip);
                // Clips for which hasFiles() is true are passed over here, with no job and no
                // error.
                if (jobClip.hasFiles()) {
                    continue;
                }

                debug("scheduleRestore", "Adding job for clip " + jobClip.getClipID() + " : " + jobClip.getClipName());
                ClipRestoreJob job = createRestoreJob(jobClip, userId, overrides);
                if (jobClip.getMetaclipMediaPath() != null && !jobClip.getMetaclipMediaPath().isEmpty()) {
                    job.setDataMetaclipMediaPath(jobClip.getMetaclipMediaPath());
                }
                // Only the exact type "Bulk restore" groups clips under parents; any other type
                // queues standalone clip jobs.
                if (jobType.equals("Bulk restore")) {

                    ArchiveParameters archiveParameters = (ArchiveParameters) job.getClip().getParams();
                    String bulkJobIdentifier = archiveParameters.getIdentifierForBulkJob();
                    if (!batchNos.containsKey(bulkJobIdentifier)) {
                        batchNos.put(bulkJobIdentifier, 1);
                    }
                    // Example with a maximum of 2 files per job and identifier "A": clips 1 and 2
                    // go to "A-1", and the second one bumps the batch number to 2, so clip 3
                    // creates a new parent "A-2". A maximum of 0 or less never bumps, which gives
                    // one parent per identifier.
                    int bulkJobBatchNo = batchNos.get(bulkJobIdentifier);
                    String bulkJobBatchIdentifier = bulkJobIdentifier +  "-" + bulkJobBatchNo;
                    if (!parentJobs.containsKey(bulkJobBatchIdentifier)) {

                        BulkRestoreJob parentJob = (BulkRestoreJob) jobContext.createBulkJob(jobType, userId, jobPriority);
                        parentJob.setDataAccountIdentifier(archiveParameters.getAccountIdentifier());
                        BulkJobData bulkJobData = new BulkJobData(parentJob, job);
                        parentJobs.put(bulkJobBatchIdentifier, bulkJobData);
                        // The parent is added to the result list before its first child.
                        jobs.add(parentJob);
                    }

                    job.setParent(parentJobs.get(bulkJobBatchIdentifier).job);
                    parentJobs.get(bulkJobBatchIdentifier).numFiles++;
                    // A missing "File size" entry counts as 0.
                    parentJobs.get(bulkJobBatchIdentifier).fileSize += job.getJobData().getLong("File size", 0L);

                    ArchiveServiceConfig serviceConfig = jobContext.getArchiveServiceConfig();
                    // Compared with == right after the count is incremented, so the batch rolls
                    // over exactly when it reaches the limit.
                    if (serviceConfig.getMaxFilesPerJob() > 0 && parentJobs.get(bulkJobBatchIdentifier).numFiles == serviceConfig.getMaxFilesPerJob()) {
                        bulkJobBatchNo++;
                        batchNos.put(bulkJobIdentifier, bulkJobBatchNo);
                    }
                }
                // Children are registered with the context here, but their parents are only marked
                // ready to run after the loop.
                jobContext.addJob(job);
                jobs.add(job);
                numFiles++;
                info("Queued " + (job.getParentJobId() != null ? "child " : "") + "restore job [" + job.getId() + "] " + job.getDescription() +
                        ", file size = " + Util.readableFileSize(job.getJobData().getLong("File size", 0L)));
            }
            catch (ArchiveException aex) {

                error = aex.getError();
            }
            catch (Throwable thr) {

                // jobClip may be null at this point, so the error is built from the iterator's
                // underlying clip and metaclip instead.
                error = ArchiveError.createUnexpectedError(clipIterator.getUnderlyingClip(), clipIterator.getUnderlyingMetaclip(), thr);
                thr.printStackTrace();
            }

            if (error != null) {

                errors.add(error);
                // Relies on the iterator still exposing the clip that failed, including when
                // next() threw.
                info("Cannot queue restore job for clip '" + clipIterator.getUnderlyingClip().getName() + "' [" + clipIterator.getUnderlyingClip().getClipID() + "] - " + error.getMessageNoContext());
                if (jobClip != null && jobContext.checkCanBeProcessed(jobClip) == null) {
                    // add 'queue failed' error to associated clip history (except if it's already being processed)
                    try {
                        ArchiveParameters archiveParameters = (ArchiveParameters) jobClip.getParams();
                        archiveParameters.addQueueFailedEntryToHistory(jobType, userName, error.isSkipped(), error.getMessageNoContext());
                        jobContext.updateMediaMetadata(jobClip, archiveParameters.getHistoryJSONAsMap(), JobStatusUpdate.NO_CHANGE);
                    }
                    catch (RestAPIModifiedException ex) {
                        // conflicting update of the clip, history entry is not retried
                        debug("scheduleRestore", "Conflict adding failed queue entry to archive history for clip '" + jobClip.getClipName() + "' [" + jobClip.getClipID() + "] (no retry)");
                    }
                    catch (Throwable thr) {
                        // unable to update history
                        debug("scheduleRestore", "Failed to update clip history with queue failed error:  for clip '" + jobClip.getClipName() + "' [" + jobClip.getClipID() + "] (no retry)");
                        thr.printStackTrace();
                    }
                }
            }
        }

        // Update parent jobs with job count / total file size and mark them ready to run
        for (BulkJobData bulkJobData : parentJobs.values()) {

            // Runs after every clip has been seen, so the description, count and total size
            // reflect each batch's final contents. Parents are visited in HashMap order, which is
            // unspecified.
            final BulkArchiveJob parentJob = bulkJobData.job;
            parentJob.updateDescription(bulkJobData.firstChild.getClip(), bulkJobData.numFiles);
            parentJob.getJobData().put("File size", Long.valueOf(bulkJobData.fileSize));
            jobContext.updateBulkJobReadyToRun(parentJob);

            debug("scheduleRestore", "Parent job configured, status = " + parentJob.getStatusCode() + " : " + parentJob.getStatus());
            info("Queued bulk restore job [" + parentJob.getId() + "] " + parentJob.getDescription() +
                    ", file size = " + Util.readableFileSize(bulkJobData.fileSize));
        }

        OperationResult result = new OperationResult(jobs.size() > 0, jobs, numFiles, errors);
        // Both counts come from the iterator, so they include clips that were skipped or failed
        // above.
        result.setNumMatchingClips(clipIterator.getNumClipsVisited());
        result.setNumDuplicates(clipIterator.getNumDuplicateClipsVisited());
        return result;
    }

    /**
     * Recovery applies when the service setting or the "Recover on restore" override is "yes" and
     * the clip has zero archives. overrides must be non-null, since containsKey is called on it.
     */
    private void attemptRecoverIfNotArchived(ServiceClip jobClip, JSONObject overrides, Archive archive, String userName) throws Exception {

        ArchiveServiceConfig serviceConfig = jobContext.getArchiveServiceConfig();
        final boolean recoverOnRestore = serviceConfig.getRecoverOnRestore().equals("yes") ||
                (overrides.containsKey("Recover on restore") && overrides.get("Recover on restore").equals("yes"));
        if (recoverOnRestore && ((ArchiveParameters) jobClip.getParams()).getNumArchives() == 0) {
            archiveManager.verifyMediaPathDataCanBeUpdated(jobClip);
            // Recovery is attempted only when the clip reports no files after the media path data
            // check.
            if (!jobClip.hasFiles()) {
                debug("attemptRecoverIfNotArchived", "Recovering data for clip " + jobClip.getClipID() + " : " + jobClip.getClipName());
                archiveManager.recoverArchiveData(jobClip, overrides, archive, userName);
            }
        }
    }

    /**
     * Makes sure the clip's stored restore location is set and writable, and writes it back to
     * metadata only when it changed. An empty location is filled from restoreLocationOverride if
     * that is non-empty, otherwise from getRestoreLocation with no overrides. An unwritable
     * location is swapped for the context's writable equivalent, and an empty answer throws
     * ERROR_INVALID_RESTORE_LOCATION. restoreLocationOverride must not be null.
     */
    public void updateRestoreLocationToWritablePath(ServiceClip clip, String restoreLocationOverride) throws Exception {

        debug("updateRestoreLocationToWritablePath", "Check for / update to writable restore location...");

        ArchiveParameters archiveParams = (ArchiveParameters) clip.getParams();
        boolean updateMetadata = false;
        if (archiveParams.getRestoreLocation().isEmpty()) {
            debug("updateRestoreLocationToWritablePath", "Empty restore location, attempting to recover for: " + clip.getClipName());
            String restoreLocation = !restoreLocationOverride.isEmpty() ? restoreLocationOverride : getRestoreLocation(clip, new JSONObject());
            archiveParams.setRestoreLocation(restoreLocation);
            debug("updateRestoreLocationToWritablePath", "Recovered restore location is: " + restoreLocation);
            updateMetadata = true;
        }
        if (!Util.pathIsWritable(archiveParams.getRestoreLocation())) {
            debug("updateRestoreLocationToWritablePath", "Restore location is not writable: " + archiveParams.getRestoreLocation());
            String writableRestoreLocation = jobContext.getWritablePath(archiveParams.getRestoreLocation());
            if (writableRestoreLocation.isEmpty()) {
                throw new ArchiveException(ArchiveError.ERROR_INVALID_RESTORE_LOCATION, archiveParams.getRestoreLocation(), clip);
            } else {
                debug("updateRestoreLocationToWritablePath", "Updating restore location for '" + clip.getClipName() + "' to writable path: " + writableRestoreLocation);
                archiveParams.setRestoreLocation(writableRestoreLocation);
                updateMetadata = true;
            }
        }
        else {
            debug("updateRestoreLocationToWritablePath", "Restore location IS writable: " + archiveParams.getRestoreLocation());
        }
        if (updateMetadata) {
            jobContext.updateMediaMetadata(clip, archiveParams.getRestoreLocationAsMap(), JobStatusUpdate.NO_CHANGE);
        }

        debug("updateRestoreLocationToWritablePath", "...done");
    }

    /**
     * Builds the clip job. Existing params are reinstated to their last archived state and copied
     * into fresh service params. The account is pinned when exactly one exists, then the overrides
     * are applied. The restore location is resolved and checked before job data is filled in, so a
     * bad override format or a failed location check throws before the job gets any data.
     */
    private ClipRestoreJob createRestoreJob(ServiceClip jobClip, int userId, JSONObject overrides) throws Exception {

        ArchiveParameters existingParams = (ArchiveParameters) jobClip.getParams();
        ArchiveServiceConfig serviceConfig = jobContext.getArchiveServiceConfig();

        Optional<String> firstAccountIdentifier = serviceConfig.getFirstAccountIdentifier();
        existingParams.reinstateLastArchived(firstAccountIdentifier.orElse(""));

        ArchiveParameters newParams = serviceConfig.createServiceMediaParameters();
        newParams.setParamsForRestore(existingParams);

        // if there is only one account configured, use it
        if(serviceConfig.getAccounts().size() == 1 && firstAccountIdentifier.isPresent()){
            newParams.setAccountIdentifier(firstAccountIdentifier.get());
        }

        serviceConfig.applyOverrides(newParams, overrides);

        ClipRestoreJob restoreJob = new ClipRestoreJob(serviceConfig, newParams, jobClip, userId);
        restoreJob.setPriority(serviceConfig.getJobPriority(overrides, 2));

        String restoreLocation = getRestoreLocation(jobClip, overrides);
        // The location is set on the params the job's clip exposes, which is what
        // verifyRestoreLocation reads next.
        newParams = (ArchiveParameters) restoreJob.getClip().getParams();
        newParams.setRestoreLocation(restoreLocation);

        verifyRestoreLocation(restoreJob.getClip(), false);

        restoreJob.getJobData().putAll(serviceConfig.getJobData("Restore", newParams.getAccountIdentifier(), overrides));
        // The override flag is recorded only for a non-empty restoreLocation override; the value
        // stored is the resolved path, not the raw override.
        if (overrides.containsKey("restoreLocation") && !overrides.getString("restoreLocation").isEmpty()) {
            restoreJob.setDataRestoreLocationOverride(restoreLocation);
        }
        restoreJob.setForceRestore(forceRestore);

        return restoreJob;
    }

    /**
     * The base path is the clip's media path when the service restores to the media path.
     * Otherwise it is the params' media file path, falling back to the clip's media path when that
     * is null or empty. A non-blank override must start with "/", with two backslashes, or with a
     * drive prefix such as "D:\". For example, "restores/x" throws
     * ERROR_INVALID_RESTORE_LOCATION_FORMAT.
     */
    String getRestoreLocation(ServiceClip jobClip, JSONObject overrides) throws Exception {

        String locationOverride = overrides.containsKey("restoreLocation") ? overrides.getString("restoreLocation") : "";

        String mediaFilePath = jobClip.getParams().getMediaFilePath();
        if (mediaFilePath == null || mediaFilePath.isEmpty()) {
            mediaFilePath = jobClip.getMediaPath();
        }

        ArchiveServiceConfig serviceConfig = jobContext.getArchiveServiceConfig();
        String restorePath = serviceConfig.getRestoreToMediaPath().equals("yes") ? jobClip.getMediaPath() : mediaFilePath;

        debug("getRestoreLocation", "restore path = '" + restorePath + "', restore location override = '" + locationOverride + "'");
        final boolean overridePrefixValid = locationOverride.trim().isEmpty() ||
                locationOverride.startsWith("/") || locationOverride.startsWith("\\\\") || locationOverride.matches("^[a-zA-Z]:\\\\.*");
        if (!overridePrefixValid) {
            throw new ArchiveException(ArchiveError.ERROR_INVALID_RESTORE_LOCATION_FORMAT, locationOverride, jobClip);
        }

        return  getOverriddenPath(restorePath, locationOverride);
    }

    /**
     * Checks run in this order: processable, archived, not deleted from the archive, no
     * outstanding job; the first failure throws. When fromRunningJob is true, the archived and
     * outstanding-job checks are skipped.
     */
    public void verifyMediaPathCanBeRestored(ServiceClip clip, ArchiveJob latestJob, boolean fromRunningJob) throws Exception {

        checkClipCanBeProcessed(clip);
        if (!fromRunningJob) {
            checkClipArchived(clip);
        }
        checkClipNotDeletedFromArchive(clip);
        if (!fromRunningJob) {
            checkLatestJobNotPending(clip, latestJob);
        }
    }

    /**
     * Queue-time variant: it passes no latest job, so checkLatestJobNotPending looks it up.
     */
    private void verifyMediaPathCanBeRestored(ServiceClip clip) throws Exception {

        verifyMediaPathCanBeRestored(clip, null, false);
    }

    /**
     * The file checks run only when the server can see the files or the caller is a running job;
     * otherwise this returns without checking.
     */
    public void verifyRestoreLocation(ServiceClip clip, boolean fromRunningJob) throws Exception {

        ArchiveServiceConfig serviceConfig = jobContext.getArchiveServiceConfig();
        boolean filesAreAccessible = serviceConfig.filesAreAccessibleFromServer() || fromRunningJob;

        if(filesAreAccessible){
            checkNotSkippedAsFileExists(clip);
            checkRestoreLocationNotUpdatedSinceArchive(clip);
        }
    }

    private void checkClipCanBeProcessed(ServiceClip clip) throws ArchiveException {

        ArchiveError error = jobContext.checkCanBeProcessed(clip);
        if (error != null) {
            throw new ArchiveException(error);
        }
    }

    private void checkClipNotDeletedFromArchive(ServiceClip clip) throws ArchiveException {

        if (((ArchiveParameters) clip.getParams()).isDeleted()) {
            throw new ArchiveException(ArchiveError.ERROR_MEDIA_FILE_DELETED_FROM_ARCHIVE, clip);
        }
    }

    private void checkClipArchived(ServiceClip clip) throws ArchiveException {

        if (((ArchiveParameters) clip.getParams()).getNumArchives() == 0) {
            throw new ArchiveException(ArchiveError.ERROR_MEDIA_FILE_NOT_ARCHIVED, clip);
        }
    }

    private void checkLatestJobNotPending(ServiceClip clip, ArchiveJob latestJob) throws Exception {

        if (latestJob == null) {
            latestJob = (ArchiveJob) jobContext.findLatestJobForClip(clip);
        }
        // Any status other than complete or failed counts as outstanding. A pending restore gives
        // a skipped error; any other job type gives an outstanding-job error naming its status and
        // id.
        if (latestJob != null && latestJob.getStatusCode() != Job.STATUS_CODE_COMPLETE
                && latestJob.getStatusCode() != Job.STATUS_CODE_FAILED) {
            if (latestJob.getJobType().equals("Restore")) {
                throw new ArchiveException(JobError.ERROR_SKIPPED_AS_JOB_PENDING, "restore", clip);
            }
            String errorInfo = latestJob.getStatus() + " [" + latestJob.getId() + "]";
            throw new ArchiveException(JobError.ERROR_MEDIA_FILE_HAS_OUTSTANDING_JOB, errorInfo, clip);
        }
    }

    public void checkNotSkippedAsFileExists(ServiceClip clip) throws ArchiveException {

        ArchiveServiceConfig serviceConfig = jobContext.getArchiveServiceConfig();
        ArchiveParameters params = (ArchiveParameters) clip.getParams();
        // Throws a skipped error only when the service excludes existing files and a file already
        // exists at the restore location.
        if (serviceConfig.getExcludeExistingFromRestore().equals("yes") && params.restoreLocationExists()) {

            throw new ArchiveException(JobError.ERROR_SKIPPED_AS_FILE_EXISTS, clip);
        }
    }

    public void checkRestoreLocationNotUpdatedSinceArchive(ServiceClip clip) throws Exception {

        ArchiveParameters params = (ArchiveParameters) clip.getParams();
        // Force restore bypasses this check. Otherwise, an existing file at the restore location
        // that was updated since archiving blocks the restore.
        if (!forceRestore && params.restoreLocationExists()) {
            if (params.isRestoreLocationUpdatedSinceArchive()) {
                throw new ArchiveException(JobError.ERROR_MEDIA_FILE_UPDATED,
                        "date mismatch, use force restore", clip);
            }
        }
    }

    /**
     * An empty override returns mediaPath unchanged. With an override, if a media store's hires
     * path matches mediaPath, that root is replaced by the override. Otherwise the override
     * becomes the target directory for the file name. For example, "/mnt/a/clip.mov" with
     * "\\srv\r" and no match gives "\\srv\r\clip.mov".
     */
    String getOverriddenPath(String mediaPath, String pathOverride) throws Exception {

        String overriddenPath;
        if (!pathOverride.isEmpty()) {

            MediaStore mediaStore = jobContext.findMediaStoreMatchingMediaPath(mediaPath);
            // A null store or an empty match falls through to the whole-path override below.
            String pathMatchingMediaPath = mediaStore != null ? mediaStore.getHiresPathMatchingMediaPath(mediaPath) : "";
            if (!pathMatchingMediaPath.isEmpty()) {
                // Override existing match in media path
                debug("getOverriddenPath", "Replacing path root (" + mediaPath + ", " + pathMatchingMediaPath + ", " + pathOverride + ")");
                overriddenPath = Util.replacePathRoot(mediaPath, pathMatchingMediaPath, pathOverride);
            }
            else {
                // Override entire path
                debug("getOverriddenPath", "Using path override as target directory");
                String overridePathSeparator = pathOverride.startsWith("/") ? "/" : "\\";
                // The separator is taken from the first character only, so a media path like
                // "C:\x\clip.mov" is split on backslashes.
                String mediaPathSeparator = mediaPath.startsWith("/") ? "/" : "\\";
                overriddenPath = pathOverride + overridePathSeparator
                        + mediaPath.substring(mediaPath.lastIndexOf(mediaPathSeparator) + 1);
            }
        }
        else {
            // No override given, use media path
            debug("getOverriddenPath", "No override, defaulting to initial file path");
            overriddenPath = mediaPath;
        }
        debug("getOverriddenPath", "overriddenPath = " + overriddenPath);

        return overriddenPath;
    }

    /**
     * Tags every debug line with this class name and the calling method's name.
     */
    private void debug(String methodName, String message) {

        jobContext.debug("RestoreManager", methodName, message);
    }

    private void info(String message) {

        jobContext.info(message);
    }
}
