package telvabex.plugins.archive.plugin.transfer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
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
import telvabex.plugins.archive.job.BulkBackupJob;
import telvabex.plugins.archive.job.BulkJobData;
import telvabex.plugins.archive.job.ClipBackupJob;
import telvabex.plugins.archive.job.JobStatusUpdate;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ClipIterator;
import telvabex.plugins.service.MediaStore;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServicePath;
import telvabex.plugins.shared.rest.client.RestAPIModifiedException;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

/**
 * Archive Manager. Deals with requests to schedule backup jobs and to recover archive data.
 * Methods dealing with verifying clip details against service configuration.
 * Detailed implementation delegated to specific service implementation.
 * (no state is held, except from for jobContext)
 */
public class ArchiveManager {

    private final ArchiveJobContext jobContext;

    public ArchiveManager(ArchiveJobContext jobContext) {
        this.jobContext = jobContext;
    }

    /**
     * Archive selected clips, and produce an operation result describing details of the jobs submitted
     * @param jobType job type, e.g. "Bulk copy" or "Bulk move"
     * @param userId user requesting the backup
     * @param clipIterator defines details of clips to be archived, and number of matching clips
     * @param overrides JSON object with override settings supplied with job request
     * @return OperationResult details of jobs submitted and number of clips matching the request
     * @throws Exception if an unexpected error causes backup to fail altogether
     */
    public OperationResult scheduleArchive(String jobType, int userId, String userName, ClipIterator clipIterator,
                                           JSONObject overrides) throws Exception {
        Map<String, Integer> batchNos = new HashMap<>();
        Map<String, BulkJobData> parentJobs = new HashMap<>();
        ArrayList<Job> jobs = new ArrayList<>();
        int numFiles = 0;
        // One batch id is used for every job created in this call. createBackupJob stores it in
        // each clip's params, which ties children to the bulk job.
        String batchId = Util.generateBatchId(Calendar.getInstance().getTime());    // generate id for this batch of jobs
        ArrayList<JobError> errors = new ArrayList<>();
        // This priority is used for parent jobs. createBackupJob reads the same setting with the
        // same default for each child, so parent and children match.
        int jobPriority = jobContext.getArchiveServiceConfig().getJobPriority(overrides, 1);   // use same job priority for all jobs, including parent

        while (clipIterator.hasNext()) {

            ServiceClip jobClip = null;
            JobError error = null;
            try {
                jobClip = clipIterator.next();
                // Duplicates are not errors. The iterator counts them separately, and they are
                // reported at the end.
                if (!jobClip.isClipDuplicate()) {   // exclude clips that refer to the same media and alternate versions of the same media
                    // This throws ArchiveException for clips that cannot be queued. The exception
                    // is caught below, and the loop moves on to the next clip.
                    verifyMediaPathCanBeArchived(ArchiveJob.getClipJobType(jobType), jobClip);  // check the clip can be processed, is not offline and has no pending job
                    if (!jobClip.hasFiles()) {          // skip clips that have files

                        debug("scheduleBackup", "Adding job for clip " + jobClip.getClipID() + " : " + jobClip.getClipName());
                        ClipBackupJob job = createBackupJob(jobType, jobClip, overrides, userId, batchId);

                        // Set metaclip media path in job data if the clip has one
                        if (jobClip.getMetaclipMediaPath() != null && !jobClip.getMetaclipMediaPath().isEmpty()) {
                            job.setDataMetaclipMediaPath(jobClip.getMetaclipMediaPath());
                        }

                        // Children are grouped under one parent per bulk identifier and batch
                        // number, keyed as identifier + "-" + batch number. Batch numbers start at
                        // 1 for each identifier and only grow within this call. For example, with
                        // a limit of 100 files per job and 250 clips sharing an identifier, the
                        // parents are "id-1" (100), "id-2" (100) and "id-3" (50).
                        if (jobType.equals("Bulk copy") || jobType.equals("Bulk move")) {
                            ArchiveParameters archiveParameters = (ArchiveParameters) job.getClip().getParams();
                            String bulkJobIdentifier = archiveParameters.getIdentifierForBulkJob();
                            if (batchNos.containsKey(bulkJobIdentifier) == false) {
                                batchNos.put(bulkJobIdentifier, 1);
                            }
                            int bulkJobBatchNo = batchNos.get(bulkJobIdentifier);
                            String bulkJobBatchIdentifier = bulkJobIdentifier + "-" + bulkJobBatchNo;

                            if (parentJobs.containsKey(bulkJobBatchIdentifier) == false) {
                                // The parent is created the first time a batch key is seen. It is
                                // added to the returned list ahead of its first child, and that
                                // child is kept in BulkJobData to build the parent description
                                // later.
                                BulkBackupJob parentJob = (BulkBackupJob) jobContext.createBulkJob(jobType, userId, jobPriority);
                                parentJob.setDataAccountIdentifier(archiveParameters.getAccountIdentifier());

                                BulkJobData bulkJobData = new BulkJobData(parentJob, job);
                                parentJobs.put(bulkJobBatchIdentifier, bulkJobData);

                                jobs.add(parentJob);
                            }

                            job.setParent(parentJobs.get(bulkJobBatchIdentifier).job);    // associate job with parent
                            parentJobs.get(bulkJobBatchIdentifier).numFiles++;
                            // A child with no "File size" adds 0, so the parent total only sums
                            // the sizes that are known.
                            parentJobs.get(bulkJobBatchIdentifier).fileSize += job.getJobData().getLong("File size", 0L);

                            ArchiveServiceConfig serviceConfig = jobContext.getArchiveServiceConfig();
                            // A limit of 0 or less never splits a batch. Once the current parent
                            // reaches the limit, the batch number moves on, so the next child with
                            // this identifier creates a new parent. The count is compared with ==,
                            // so it must go up by exactly one per child, as above.
                            if (serviceConfig.getMaxFilesPerJob() > 0
                                    && parentJobs.get(bulkJobBatchIdentifier).numFiles == serviceConfig.getMaxFilesPerJob()) {
                                bulkJobBatchNo++;
                                batchNos.put(bulkJobIdentifier, bulkJobBatchNo);
                            }
                        }

                        jobContext.addJob(job);                                                                   // add to persisted list
                        jobs.add(job);                                                                            // add to returned list
                        numFiles++;
                        String logMessage = "Queued " + (job.getParentJobId() != null? "child " : "") + job.getJobType().toLowerCase()
                                + " job [" + job.getId() + "] " + job.getDescription()
                                + ", file size = " + Util.readableFileSize(job.getJobData().getLong("File size", 0L));
                        info(logMessage);
                    }
                }
            } catch (ArchiveException aex) {                        // Archive error, use details in exception
                error = aex.getError();
            } catch (Throwable thr) {                               // catch other unexpected error
                thr.printStackTrace();
                // jobClip may still be null if next() threw, so the error is built from the
                // iterator's underlying clip and metaclip.
                error = ArchiveError.createUnexpectedError(clipIterator.getUnderlyingClip(),
                        clipIterator.getUnderlyingMetaclip(), thr);
            }
            if (error != null) {                          // skipped/failed to schedule, report error and continue with next clip
                errors.add(error);
                info("Cannot queue " + jobType + " job for clip '"
                        + clipIterator.getUnderlyingClip().getName()
                        + "' [" + clipIterator.getUnderlyingClip().getClipID() + "] : " + error.getMessageNoContext());

                // Add error into clip archival history if the clip can otherwise be processed
                // A conflicting update is only reported, with no retry
                if (jobClip != null && jobContext.checkCanBeProcessed(jobClip) == null) {
                    try {
                        ArchiveParameters archiveParameters = (ArchiveParameters) jobClip.getParams();
                        archiveParameters.addQueueFailedEntryToHistory(jobType, userName, error.isSkipped(), error.getMessageNoContext());
                        jobContext.updateMediaMetadata(jobClip, archiveParameters.getHistoryJSONAsMap(), JobStatusUpdate.NO_CHANGE);
                    } catch (RestAPIModifiedException ex) {
                        debug("scheduleArchive", "Conflict adding failed queue entry to archive history for clip '"
                                + jobClip.getClipName() + "' [" + jobClip.getClipID() + "] (no retry)");
                    } catch (Throwable thr) {                               // catch all other unexpected error
                        debug("scheduleArchive", "Failed to update clip history with queue failed error:  for clip '"
                                + jobClip.getClipName() + "' [" + jobClip.getClipID() + "] (no retry)");
                        thr.printStackTrace();
                    }
                }
            }
        }

        // scheduleBackup parent jobs, update description with number of files
        for (BulkJobData bulkJobData : parentJobs.values()) {
            BulkArchiveJob parentJob = bulkJobData.job;
            parentJob.updateDescription(bulkJobData.firstChild.getClip(), bulkJobData.numFiles);
            parentJob.getJobData().put("File size", Long.valueOf(bulkJobData.fileSize));
            jobContext.updateBulkJobReadyToRun(parentJob);
            debug("scheduleBackup", "Parent job configured, status = " + parentJob.getStatusCode() + " : " + parentJob.getStatus());

            String logMessage = "Queued " + jobType.toLowerCase() + " job [" + parentJob.getId() + "] " + parentJob.getDescription()
                    + ", file size = " + Util.readableFileSize(bulkJobData.fileSize);
            info(logMessage);
        }
        // Success means at least one job was created, and parent jobs count toward this. numFiles
        // counts child jobs only.
        OperationResult result = new OperationResult(!jobs.isEmpty(), jobs, numFiles, errors);
        result.setNumMatchingClips(clipIterator.getNumClipsVisited());
        result.setNumDuplicates(clipIterator.getNumDuplicateClipsVisited());
        return result;
    }

    /**
     * Update media file path params to online equivalent if using an offline path
     * @param clip ServiceClip to update
     * @throws Exception if the media is offline and no online path is found,
     *                   or there is an error updating metadata
     */
    public void updateMediaFilePathToOnlinePath(ServiceClip clip) throws Exception {
        ArchiveParameters archiveParams = (ArchiveParameters) clip.getParams();
        boolean updateMetadata = false;

        if (archiveParams.isArchivePathOffline()) {                                // fix media path if offline
            String mediaFilePath = clip.getParams().getMediaFilePath();              // get existing stored media path, then clip mediapath if no stored media path
            // The stored media file path wins. The clip's media path is only used when none is
            // stored.
            if (mediaFilePath.isEmpty()) {
                mediaFilePath = clip.getMediaPath();
            }
            debug("updateMediaFilePathToOnlinePath", "Media file path is not online: " + mediaFilePath);
            String onlineFilePath = getOnlinePath(mediaFilePath);
            // An empty result means no online equivalent exists. The clip fails with error 3, as
            // in checkClipFileExists.
            if (onlineFilePath.isEmpty()) {
                info(clip.getClipName() + " is offline - mapped physical media not found: " + mediaFilePath);
                throw new ArchiveException(JobError.ERROR_MEDIA_FILE_OFFLINE, mediaFilePath, clip);
            }

            debug("updateMediaFilePathToOnlinePath", "Updating media file path for '" + clip.getClipName()
                    + "' to online path: " + onlineFilePath);
            archiveParams.setMediaFilePath(onlineFilePath);
            updateMetadata = true;
        }
        // Metadata is persisted only when the path was actually replaced.
        if (updateMetadata) {
            jobContext.updateMediaMetadata(clip, archiveParams.getMediaFilePathAsMap(), JobStatusUpdate.NO_CHANGE);
        }
    }

    /**
     * Create job using service and root from media configuration matching media file path
     * @return job
     */
    private ClipBackupJob createBackupJob(String jobType, ServiceClip jobClip, JSONObject overrides,
                                             int userId, String batchId) throws Exception {
        debug("createBackupJob", jobType + " " + jobClip.getClipName());
        ArchiveServiceConfig serviceConfig = jobContext.getArchiveServiceConfig();
        MediaStore mediaStoreWithServicePath = jobContext.findMediaStoreWithServicePathMatchingMediaPath(
                serviceConfig.getMediaStoreMappingName(), jobClip.getMediaPath());    // find user media store for service
        // With no matching media store, default service path values are used and the account check
        // is skipped.
        ServicePath servicePath = (mediaStoreWithServicePath != null)?
                               mediaStoreWithServicePath.getServicePath(serviceConfig.getMediaStoreMappingName())
                               : new ServicePath();
        debug("createBackupJob", "Service path = " + servicePath.toString());
        // A media store that names an account unknown to the config stops job creation.
        if (mediaStoreWithServicePath != null
                && serviceConfig.getAccount(servicePath.accountIdentifier) == null) {
            throw new Exception("Account '" + servicePath.accountIdentifier
                    + "' not found, from Media Store service path '" + servicePath.path + "'");
        }
        ArchiveParameters newParams = serviceConfig.createArchiveParameters(servicePath);

        // Copy essential params from clip if previously archived
        ArchiveParameters existingArchiveParams = (ArchiveParameters) jobClip.getParams();
        if (existingArchiveParams != null) {      // previous params (use existing for retry)
            newParams.setMediaFilePath(existingArchiveParams.getMediaFilePath());   // copy media file path
            newParams.setHistory(existingArchiveParams.getHistory());               // copy history to add current errors
            // A failure to copy the detailed history is only printed, so the job is still created
            // with the other copied values.
            try {
                newParams.setHistoryJSON(existingArchiveParams.getHistoryJSON());   // copy details history to add current errors
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            newParams.setNumArchives(existingArchiveParams.getNumArchives());           // copy number of archives
            if (existingArchiveParams.hasLastArchivedParams()) {                            // copy last archived params
                newParams.setLastArchivedParams(existingArchiveParams.getLastArchivedParams());
            }
        }
        newParams.setBatchId(batchId);                                              // add batch details to associate jobs into a bulk job/s

        // Overrides are applied after the copied params and the batch id, so they can replace
        // those values.
        serviceConfig.applyOverrides(newParams, overrides);

        String clipJobType = ArchiveJob.getClipJobType(jobType);
        ClipBackupJob backupJob = new ClipBackupJob(clipJobType, serviceConfig, newParams, jobClip, userId);
        backupJob.setPriority(serviceConfig.getJobPriority(overrides, 1));

        // Shortcut to add locator (object key dependent on config setup)
        String archiveKey = generateArchiveKey(backupJob.getClip(), mediaStoreWithServicePath, overrides);
        backupJob.getClip().getParams().setObjectId(archiveKey);

        // Add service-specific job data
        backupJob.getJobData().putAll(serviceConfig.getJobData(jobType, newParams.getAccountIdentifier(), overrides));

        return backupJob;
    }

    //================================================ Create Archive Key ==============================================||

    /**
     * Generate archive key, set up in request or applicable to service configuration.
     * @param jobClip ServiceClip from which key is to be created
     * @param mediaStoreWithServicePath MediaStore set up with service path, containing original media path
     * @param overrides JSONObject that may contain an "archiveLocation" entry
     * @return archive key to use with service
     * @throws Exception if the archive key cannot be generated
     */
    public String generateArchiveKey(ServiceClip jobClip, MediaStore mediaStoreWithServicePath, JSONObject overrides) throws Exception {
        ArchiveServiceConfig archiveServiceConfig = jobContext.getArchiveServiceConfig();
        // The override is trimmed, so a blank "archiveLocation" counts as absent.
        String objectKeyPrefix = overrides.getString("archiveLocation", "").trim();
        String archiveKey = generateArchiveKeyUsingMediaStores(jobClip.getMediaPath(), mediaStoreWithServicePath,
                                    objectKeyPrefix, archiveServiceConfig.getLocationMapping());
        // null means no media store rule applied. The service config then builds the key from the
        // clip and the same prefix.
        if (archiveKey == null) {
            archiveKey = archiveServiceConfig.generateArchiveKey(jobClip, objectKeyPrefix);
        }
        return archiveKey;
    }

    /**
     * Override-able method to generate archive key using media store/s matching media path.
     * @param mediaPath full media path for file/clip on nearline/production location
     * @param mediaStoreWithServicePath MediaStore set up with service path, containing original media path
     *                           (in case media path does not map to a single media store)
     * @param objectKeyPrefix prefix for object key (folder within mapped container)
     * @param locationMapping mapping from local path to remote location
     * @return archive key, or null if no media store applies
     * @throws Exception if there is an error looking up media stores
     */
    public String generateArchiveKeyUsingMediaStores(String mediaPath, MediaStore mediaStoreWithServicePath,
                                               String objectKeyPrefix, String locationMapping) throws Exception {
        String archiveKey = null;
        if (mediaStoreWithServicePath != null) {                        // mediaStore mapping set for service
            String mediaStorePath = mediaStoreWithServicePath.getHiresPathMatchingMediaPath(mediaPath);
            // This strips the media store root plus one separator. It requires mediaPath to start
            // with mediaStorePath and continue past it by at least one character. For example,
            // "/mnt/store/projA/clip.mov" with root "/mnt/store" gives "projA/clip.mov".
            archiveKey = mediaPath.substring(mediaStorePath.length() + 1);     // sub-path after media store root
            // Object keys use forward slashes only. A doubled slash left by the root or a prefix
            // is reduced, one pair at a time.
            archiveKey = archiveKey.replace("\\", "/");                 // remove any Windows path separators and tidy
            archiveKey = archiveKey.replace("//", "/");
            ArchiveServiceConfig serviceConfig = jobContext.getArchiveServiceConfig();
            ServicePath servicePath = mediaStoreWithServicePath.getServicePath(serviceConfig.getMediaStoreMappingName());
            // A non-empty archiveLocation override wins over the service path folder. If neither
            // is set, the key is just the sub-path.
            if (!objectKeyPrefix.isEmpty()) {                           // full object key includes folder prefix if supplied
                archiveKey = objectKeyPrefix + "/" + archiveKey;
            } else if (servicePath.folderPath != null) {                // use servicePath folder path if folder prefix not supplied
                archiveKey = servicePath.folderPath + "/" + archiveKey;
            }
        } else if (locationMapping.startsWith("mediaStore") && objectKeyPrefix.isEmpty()) {
            MediaStore mediaStore = jobContext.findMediaStoreMatchingMediaPath(mediaPath);
            if (mediaStore != null) {
                String mediaStorePath = mediaStore.getHiresPathMatchingMediaPath(mediaPath);
                archiveKey = mediaPath.substring(mediaStorePath.length() + 1);     // sub-path after media store root
                archiveKey = archiveKey.replace("\\", "/");                 // remove any Windows path separators and tidy
                archiveKey = archiveKey.replace("//", "/");
                // For example, a store named "Media1" gives "Media1/projA/clip.mov", while plain
                // mediaStore mapping gives "projA/clip.mov".
                if (locationMapping.equals("mediaStoreAbsolute")) {    // precede with media store name
                    archiveKey = mediaStore.getName() + "/" + archiveKey;
                }
            }
        }
        return archiveKey;
    }

    //================================================ Recover Archive Data ============================================||

    /**
     * Recover archive data for clip/s from last archived params, or from complete archive job, paths and history.
     * If archive key cannot be recovered, existing params are re-instated.
     * Persist data if set, supply exception detail if not.
     * @param clipIterator defines details of clips to be recovered, and number of matching clips
     * @param overrides request overrides may be set to update fields that have changed since archived
     * @return OperationResult giving list of errors (if any) for clips that could not be recovered
     */
    public OperationResult recoverArchiveData(ClipIterator clipIterator, JSONObject overrides,
                                              Archive archive, String userName) {

        ArrayList<JobError> errors = new ArrayList<>();
        int numClipsUpdated = 0;

        while (clipIterator.hasNext()) {

            JobError error = null;
            try {
                ServiceClip jobClip = clipIterator.next();
                if (!jobClip.isClipDuplicate()) {   // exclude clips that refer to the same media and alternate versions of the same media
                    verifyMediaPathDataCanBeUpdated(jobClip);
                    // As in scheduleArchive, recovery only runs for clips where hasFiles() is
                    // false.
                    if (!jobClip.hasFiles()) {          // skip clips that have files

                        debug("recoverArchiveData", "Recovering data for clip " + jobClip.getClipID() + " : " + jobClip.getClipName());
                        recoverArchiveData(jobClip, overrides, archive, userName);
                        numClipsUpdated++;
                    }
                }
            } catch (ArchiveException aex) {                        // Archive error, use details in exception
                error = aex.getError();
            } catch (Throwable thr) {                               // catch other unexpected error
                error = ArchiveError.createUnexpectedError(clipIterator.getUnderlyingClip(),
                        clipIterator.getUnderlyingMetaclip(), thr);
                thr.printStackTrace();
            }
            if (error != null) {
                debug("recoverArchiveData", "Cannot recover data for clip '" + clipIterator.getUnderlyingClip().getName()
                        + "' [" + clipIterator.getUnderlyingClip().getClipID() + "]: "
                        + error.getMessageNoContext());
                errors.add(error);                          // add failure to returned result
            }
        }
        // Success means at least one clip was recovered. Failures are returned as errors and never
        // stop the loop.
        OperationResult result = new OperationResult(numClipsUpdated > 0, numClipsUpdated, errors);
        result.setNumMatchingClips(clipIterator.getNumClipsVisited());
        result.setNumDuplicates(clipIterator.getNumDuplicateClipsVisited());
        return result;
    }

    /**
     * Recover archive data for clip/s, with optional overrides.
     * @param jobClip ServiceClip to validate on archive and recover data for
     * @param overrides object that can override some archive data fields
     * @param archive Archive that is checked for file metadata
     * @throws Exception if file does not exist on archive, or archive does not have data parameters to locate file
     */
    protected void recoverArchiveData(ServiceClip jobClip, JSONObject overrides, Archive archive, String userName) throws Exception {
        // This runs before the online check, so an unmappable offline file fails with its own
        // message even if the service is offline.
        mapPathForRecoverIfOffline(jobClip);
        ArchiveServiceConfig serviceConfig = jobContext.getArchiveServiceConfig();
        if (!serviceConfig.isOnline()) throw new Exception("Service offline, cannot attempt to access file on archive");

        MediaStore mediaStoreWithServicePath = jobContext.findMediaStoreWithServicePathMatchingMediaPath(
                serviceConfig.getMediaStoreMappingName(), jobClip.getMediaPath());                  // find user media store for service
        ArchiveParameters existingParams = (ArchiveParameters) jobClip.getParams(); // get existing params
        Map<Integer, String> objectMetadata = null;
        String notFoundMsg = "";
        String historyMsg = "";
        if (existingParams.hasLastArchivedParams()) {               // Check if can retry with last archived params
            debug("recoverArchiveData","Try re-instating last archived parameters for clip: "
                    + jobClip.getClipName() + " [" + jobClip.getClipID() + "]");
            // When reinstating last archived params, the first configured account is the fallback.
            // If no account exists, an empty identifier is passed.
            Optional<String> migrationAccountIdentifier = serviceConfig.getFirstAccountIdentifier();
            existingParams.reinstateLastArchived(migrationAccountIdentifier.orElse(""));    // default to first account
            applyOverridesForRecover(jobClip, existingParams, overrides, mediaStoreWithServicePath);
            if (existingParams.getMissingParamsToFindOnArchive().isEmpty()) {
                 // Lightweight directories are never looked up on the archive. A one-entry map
                 // under key 0 is enough to pass the found check.
                 objectMetadata = jobClip.getClipType().isLightweightDirectory()?
                            Collections.singletonMap(0, "Empty directory not on archive") :
                            archive.getObjectMetadata(jobClip);     // check matching file on archive
            } else {
                debug("recoverArchiveData", "Missing params to check file on archive: "
                        + existingParams.getMissingParamsToFindOnArchive());
            }
            // A null or empty map, or one holding key 4, means the file was not found. When
            // present, the value under key 4 is the not-found message.
            if (objectMetadata == null || objectMetadata.isEmpty() || objectMetadata.containsKey(Archive.METADATA_ERROR)) {
                notFoundMsg = (objectMetadata != null)? objectMetadata.getOrDefault(Archive.METADATA_ERROR, ""):"";
                debug("recoverArchiveData", "File not found on archive with existing params" + ((!notFoundMsg.isEmpty())? ": " + notFoundMsg : ""));
            } else {                                                // File metadata found on archive, re-instate and leave
                updateClipRecovered(jobClip, existingParams, userName, "From last archived params");
                // Recovery from last archived params ends here. The rebuild below only runs when
                // those params are absent or the file was not found with them.
                return;
            }
        }

        // No previous/valid last archived params to use, rebuild from complete archive job & paths
        // 1. Get user from latest complete archive job, to use as assigned user when updating archive data
        // 2. Create job from the matching service path
        // 3. Populate archive params from latest complete archive job's params
        // 4. Override params from request
        ArchiveJob completeArchiveJob = jobContext.findLatestCompleteArchiveJobForClip(jobClip);
        // If no archive job has completed, the recovered data is assigned to user 0.
        int userId = (completeArchiveJob != null)? completeArchiveJob.getUserId() : 0;

        // Get service path for matching media store, for configured service and account
        ServicePath servicePath = (mediaStoreWithServicePath != null)?
                mediaStoreWithServicePath.getServicePath(serviceConfig.getMediaStoreMappingName())
                : new ServicePath();
        debug("recoverArchiveData", "Service path = " + servicePath.toString());
        if (mediaStoreWithServicePath != null
                && serviceConfig.getAccount(servicePath.accountIdentifier) == null) {
            throw new Exception("Account '" + servicePath.accountIdentifier
                    + "' not found, from Media Store service path '" + servicePath.path + "'");
        }
        ArchiveParameters newParams = serviceConfig.createArchiveParameters(servicePath);                   // new ArchiveParameters from service config

        // The job type is "Move" when the server cannot reach files or the clip's file is missing,
        // and "Copy" otherwise. The job is built only so its params carry the correct key and
        // metadata; it is never added to the job context.
        String clipJobType = (!serviceConfig.filesAreAccessibleFromServer() || !jobClip.pathIsValidAndFileExists())?
                "Move" : "Copy";
        ClipBackupJob backupJob = new ClipBackupJob(clipJobType, serviceConfig, newParams, jobClip, userId);   // backup job to ensure key value and metadata are set correctly

        // Going ahead, copy batch Id and media path if set in existing archive parameters
        newParams = (ArchiveParameters) backupJob.getClip().getParams();            // updated archive parameters from backup job
        if (!existingParams.getBatchId().isEmpty()) newParams.setBatchId(existingParams.getBatchId());
        if (!existingParams.getMediaFilePath().isEmpty()) newParams.setMediaFilePath(existingParams.getMediaFilePath());

        // Recovery can only go ahead if there is an archive status, a batch id, or a location
        // mapping other than "batchMirror". Otherwise exception 109 is thrown.
        if ((jobClip.getArchiveStatus() != null && !jobClip.getArchiveStatus().isEmpty())
            || !newParams.getBatchId().isEmpty()
            || !serviceConfig.getLocationMapping().equals("batchMirror")) { // recoverable if archive status or batch id set, or not batch mirror mapping

            // Check if can update from source media archive status field for matching service name
            if (jobClip.getArchiveStatus() != null && !jobClip.getArchiveStatus().isEmpty()
                    && jobClip.getArchiveStatus().contains(serviceConfig.getName())) {
                debug("recoverArchiveData", "Attempting to recover data from source media archive status: " + jobClip.getArchiveStatus());
                newParams.updateFromClipArchiveStatus(serviceConfig.getName(), jobClip.getArchiveStatus());
                // The history message is set by the archive status only if it produced a key. This
                // source takes precedence over the paths message below.
                if (!newParams.getObjectId().isEmpty()) {
                    historyMsg = "From source media archive status";    // successfully retrieved archive key
                }
            } else {
                debug("recoverArchiveData", "Service name '" + serviceConfig.getName()
                        + "' not found in source media archive status: " + jobClip.getArchiveStatus());
            }

            debug("recoverArchiveData", "Attempting to recover data from complete archive job: " +
                    ((completeArchiveJob != null) ? completeArchiveJob.getId() : "none"));
            // completeArchiveJob may be null here. Overrides are applied after it, so request
            // values can replace data from the job.
            newParams.updateFromCompleteArchiveJob(completeArchiveJob);
            applyOverridesForRecover(backupJob.getClip(), newParams, overrides, mediaStoreWithServicePath);
            if (historyMsg.isEmpty() && !newParams.getObjectId().isEmpty()) {
                historyMsg = "From paths (& override if set)";             // successfully retrieved archive key
            }
            debug("recoverArchiveData", "Recovered archive key = " + newParams.getObjectId());
            // The params are attached to the clip before the lookup, because getObjectMetadata
            // takes the clip.
            jobClip.setParams(newParams);

            if (newParams.getMissingParamsToFindOnArchive().isEmpty()) {
                objectMetadata = jobClip.getClipType().isLightweightDirectory()?
                        Collections.singletonMap(0, "Empty directory not on archive") :
                        archive.getObjectMetadata(jobClip);                     // check matching file on archive
            } else {
                debug("recoverArchiveData", "Missing params to check file on archive: "
                        + newParams.getMissingParamsToFindOnArchive());
            }
            if (objectMetadata == null || objectMetadata.isEmpty()
                    || objectMetadata.containsKey(Archive.METADATA_ERROR)) {
                notFoundMsg = (objectMetadata != null)? objectMetadata.getOrDefault(Archive.METADATA_ERROR, ""):"";
                debug("recoverArchiveData", "Could not recover archive data (failed to find file on archive) for "
                        + jobClip.getClipName() + "[" + jobClip.getClipID() + "]"
                        + ((!notFoundMsg.isEmpty())? ": " + notFoundMsg : ""));

                // Try archive locations found in the archive history
                Map<String, String> datesToLocations = existingParams.extractArchiveLocationsFromHistory();
                if (!datesToLocations.isEmpty()) {
                    debug("recoverArchiveData", "Attempting to recover data using locations from archive history");
                }
                // Each history location is tried in turn, and the loop stops at the first one
                // found on the archive. A location that leaves params missing is skipped without a
                // lookup.
                for (Map.Entry<String, String> dateToLocation : datesToLocations.entrySet()) {
                    debug("recoverArchiveData", "Trying archive location from " + dateToLocation.getKey() + ": " + dateToLocation.getValue());
                    newParams.updateFromArchiveStatusElements(serviceConfig.getName(), "", dateToLocation.getValue(), dateToLocation.getKey());
                    if (newParams.getMissingParamsToFindOnArchive().isEmpty()) {
                        jobClip.setParams(newParams);
                        objectMetadata = jobClip.getClipType().isLightweightDirectory()?
                                Collections.singletonMap(0, "Empty directory not on archive") :
                                archive.getObjectMetadata(jobClip);
                        if (objectMetadata != null && !objectMetadata.isEmpty()
                                && !objectMetadata.containsKey(Archive.METADATA_ERROR)) {
                            historyMsg = "From archive history";
                            break;
                        }
                    }
                }
            }

            if (objectMetadata == null || objectMetadata.isEmpty() || objectMetadata.containsKey(Archive.METADATA_ERROR)) {
                debug("recoverArchiveData", "Could not recover archive data (failed to find file on archive) for: "
                        + jobClip.getClipName() + "[" + jobClip.getClipID() + "]");
                debug("recoverArchiveData", "Archive parameters used to find file: " + JSON.stringify(newParams));
                // On failure the clip gets its incoming params object back before the throw, so
                // the caller never sees the rebuilt params.
                jobClip.setParams(existingParams);                      // restore incoming clip params (unchanged)
                notFoundMsg = (objectMetadata != null)? objectMetadata.getOrDefault(Archive.METADATA_ERROR, ""):"";
                throw new ArchiveException(ArchiveError.ERROR_FILE_NOT_FOUND_ON_ARCHIVE, notFoundMsg, jobClip);   // failed to find file in archive
            } else {                                                // File metadata found on archive so can save parameters
                                                                    // Retain history from incoming params
                JSONObject existingParamsJsonHistory = existingParams.getHistoryJSON();
                // Recovered params keep the incoming detailed history, so history is not lost by
                // rebuilding.
                if (!existingParamsJsonHistory.isEmpty()) {
                    newParams.setHistoryJSON(existingParams.getHistoryJSON());
                }
                // A count of 0 or 1 is not copied, since updateClipRecovered raises 0 to 1 anyway.
                if (existingParams.getNumArchives() > 1) {              // restore original number of archives, if greater than 1
                    newParams.setNumArchives(existingParams.getNumArchives());
                }
                updateClipRecovered(jobClip, newParams, userName, historyMsg);      // update clip and leave
            }
        } else {                                                        // no archive status or batch id with batch mirror mapping, cannot recover
            throw new ArchiveException(ArchiveError.ERROR_MISSING_BATCH_ID, jobClip);
        }
    }

    /**
     * Map media file path to a writable equivalent if the file does not exist and the path is not writable.
     * For service configs that access files directly from the backup server.
     * @param jobClip clip whose media file path is checked
     * @throws Exception if the path cannot be mapped to a writable path
     */
    private void mapPathForRecoverIfOffline(ServiceClip jobClip) throws Exception {
        ArchiveServiceConfig serviceConfig = jobContext.getArchiveServiceConfig();
        Path mediaFilePath = jobClip.getMediaFilePath();
        // Mapping only happens when the server reads files directly, the file is missing and its
        // path cannot be written. The new path is stored in the clip's params, not persisted here.
        if (serviceConfig.filesAreAccessibleFromServer() && !Files.exists(mediaFilePath)
                && !Util.pathIsWritable(mediaFilePath.toString())) {             // Map to writable path if offline
            String writablePath = jobContext.getWritablePath(mediaFilePath.toString());
            if (writablePath.isEmpty()) {
                throw new Exception("File offline and not mappable to a writable path");
            }
            debug("recoverArchiveData", "Mapped offline media file path to: " + writablePath);
            jobClip.getParams().setMediaFilePath(writablePath);
        }
    }

    /**
     * Apply recover request overrides to archive parameters.
     * Uses MediaStore and ServicePath to construct the archive key if required.
     *
     * @param clip clip for file to recover
     * @param mediaStoreWithServicePath to get service path from for constructing archive key
     * @param params updated with overrides applied
     * @param overrides override values
     * @throws Exception if overrides cannot be applied or the archive key cannot be generated
     */
    private void applyOverridesForRecover(ServiceClip clip, ArchiveParameters params, JSONObject overrides,
                                          MediaStore mediaStoreWithServicePath) throws Exception {
        debug("applyOverridesForRecover", overrides.toString());
        ArchiveServiceConfig serviceConfig = jobContext.getArchiveServiceConfig();
        serviceConfig.applyOverridesForRecover(params, overrides);

        // Regenerate archive key if not set or an archive location override is supplied
        if (params.getObjectId().isEmpty() || !overrides.getString("archiveLocation", "").trim().isEmpty()) {
            debug("recoverArchiveData", "Generating archive key from paths (& override if applicable)");
            String archiveKey = generateArchiveKey(clip, mediaStoreWithServicePath, overrides);
            params.setObjectId(archiveKey);
        }
        debug("applyOverridesForRecover", "params - accountID: " + params.getAccountIdentifier()
                + ", container: " + params.getGrouping()
                + ", archive key: " + params.getObjectId());
    }

    /**
     * Update recovered data for clip with parameters.
     * Set status if needed, add history message, save last archived and persist params.
     * @param jobClip ServiceClip for which data has been recovered
     * @param params Archive parameters to set to clip metadata
     * @throws Exception if the clip media parameters cannot be updated
     */
    private void updateClipRecovered(ServiceClip jobClip, ArchiveParameters params, String userName,
                                     String historyMsg) throws Exception {
        // An empty status or one containing "queued" is replaced with the default status for Copy
        // with code 4. Any other status is left as it is.
        if (params.getStatus().isEmpty() || params.getStatus().contains("Queued".toLowerCase())) {
            params.setStatus(Job.JobHelper.getDefaultStatusDescription("Copy", Job.STATUS_CODE_COMPLETE));
        }
        if (params.getNumArchives() == 0) {                 // set to 1 if no previous archives recorded
            params.setNumArchives(1);
        }
        params.addHistoryEntry("", userName, "Recovered archive data", historyMsg);
        params.setLocation(params.getLocation());
        // The last archived snapshot is saved after the status, count and history changes above.
        params.saveLastArchived();
        debug("recoverArchiveData", "Saving recovered archive data for: " + jobClip.getClipName()
                + " [" + jobClip.getClipID() + "]");
        jobContext.updateClipMediaParameters(jobClip,
                new JobStatusUpdate(true));         // persist params and update status
    }

    //===================================== Check clip can be archived/updated from archive ===================================||

    /**
     * Verify media clip is valid for archival, from a job request.
     *
     * @param jobType type (Copy or Move)
     * @param jobClip ServiceClip to query for verification
     * @throws ArchiveException if file cannot be backed up
     */
    private void verifyMediaPathCanBeArchived(String jobType, ServiceClip jobClip) throws Exception {
        verifyMediaPathCanBeArchived(jobType, jobClip, null, false);
    }

    /**
     * Verify media clip is valid for archival.
     * 1. Clip can be processed (no in-flight job)
     * 2. Exclude archived clips if the service is configured to exclude them
     * 3. Clip path not offline, where files are accessible
     * 4. Latest job for clip not pending, unless from a running job
     *
     * @param jobType type (Copy or Move)
     * @param jobClip ServiceClip to query for verification
     * @param latestJob latest job to check for clip processing status... none if null and will fetch from data base
     * @param fromRunningJob true if called from within a running job
     * @throws ArchiveException if file cannot be backed up
     */
    public void verifyMediaPathCanBeArchived(String jobType, ServiceClip jobClip, ArchiveJob latestJob,
                                             boolean fromRunningJob) throws Exception {

        ArchiveServiceConfig serviceConfig = jobContext.getArchiveServiceConfig();
        // A call from a running job always checks the file, even when the server is not configured
        // to access files.
        boolean filesAreAccessible = (serviceConfig.filesAreAccessibleFromServer() || fromRunningJob);

        // The in-flight check comes first, so a clip with a running job reports that error rather
        // than any later one.
        checkClipCanBeProcessed(jobClip);                          // check for in-flight job
        checkNotSkippedAsFileArchived(jobClip);                    // exclude if file archived and set to be skipped
        if (filesAreAccessible) {
            checkClipFileExists(jobClip);                                           // check archive path is not offline
        }
        // A running job is itself the latest job for the clip, so the pending check is skipped.
        if (!fromRunningJob) {
            checkLatestJobNotPending(jobClip, latestJob, jobType);    // check if latest job is pending, exclude check if from within current job
        }
    }
    /**
     * Verify data values for media path can be updated from archive.
     * @param jobClip ServiceClip to check for in-flight job/s
     * @throws ArchiveException if clip cannot be processed
     */
    public void verifyMediaPathDataCanBeUpdated(ServiceClip jobClip) throws Exception {

        checkClipCanBeProcessed(jobClip);          // check for in-flight job
        checkClipNotDeletedFromArchive(jobClip);
        checkLatestJobNotPending(jobClip, null, "Recover");    // check if latest job is pending
    }

    /**
     * Check for in-flight job/s (using current job id)
     * @param jobClip ServiceClip to check for in-flight job/s
     * @throws ArchiveException if job already progressing
     */
    private void checkClipCanBeProcessed(ServiceClip jobClip) throws ArchiveException {
        ArchiveError error = jobContext.checkCanBeProcessed(jobClip);                 // check for in-flight job
        if (error != null) {
            throw new ArchiveException(error);
        }
    }

    /**
     * Check archive path for clip is not offline.
     * @param clip for which path is checked
     * @throws ArchiveException if the archive path is offline
     */
    public void checkClipFileExists(ServiceClip clip) throws ArchiveException {
        if (((ArchiveParameters) clip.getParams()).isArchivePathOffline()) {        // offline location, check media path
            // About to throw exception, so get paths for message
            String mediaFilePath = clip.getParams().getMediaFilePath();     // default to archive params media file path
            if (mediaFilePath.isEmpty()) {
                mediaFilePath = clip.getMediaPath();                        // default to clip media path
            }
            info(clip.getClipName() + " is offline - mapped physical media not found: " + mediaFilePath);
            throw new ArchiveException(JobError.ERROR_MEDIA_FILE_OFFLINE, mediaFilePath, clip);
        }
    }

    /**
     * Check if file/directory is readable
     * @param clip for which path is checked
     * @throws ArchiveException if the media file path is not readable
     */
    public void checkClipFileIsReadable(ServiceClip clip) throws ArchiveException {
        Path mediaFilePath = clip.getMediaFilePath();
        String readError = Util.getReadError(mediaFilePath);
        if (!readError.isEmpty()) {
            String mediaFilePathStr = mediaFilePath.toString();
            // The path is appended only when the read error does not already name it.
            if (!readError.contains(mediaFilePathStr)) {
                readError = readError + ", for " + mediaFilePathStr;
            }
            throw new ArchiveException(JobError.ERROR_FILE_NOT_READABLE, readError, clip);
        }
    }

    /**
     * Check in-flight job/s (using current job id) and error if job is pending.
     * @param clip to check for in-flight job/s
     * @throws Exception if job already progressing, or there is an error checking job details
     */
    private void checkLatestJobNotPending(ServiceClip clip, ArchiveJob latestJob, String currentJobType) throws Exception {

        if (latestJob == null) {
            latestJob = (ArchiveJob) jobContext.findLatestJobForClip(clip);     // find latest job for clip and pending status
        }
        int inactiveJobTimeout = jobContext.getArchiveServiceConfig().getInactiveJobTimeout();
        // A latest job with status code 4 or 5 never blocks. Any other status blocks a non-recover
        // request. For "Recover", it blocks only once the latest job has been inactive for the
        // configured timeout.
        if (latestJob != null
                && latestJob.getStatusCode() != Job.STATUS_CODE_COMPLETE
                && latestJob.getStatusCode() != Job.STATUS_CODE_FAILED
                && (currentJobType.equals("Recover") == false             // not a recover request
                    || latestJob.hasBeenInactiveFor(inactiveJobTimeout))  // or, for recover, latest job inactive for the timeout
        ) {
            // A latest job of the same type gives error 10. A job of any other type gives error 4
            // with its status and id.
            if (latestJob.getJobType().equals(currentJobType)) {
                throw new ArchiveException(JobError.ERROR_SKIPPED_AS_JOB_PENDING, currentJobType.toLowerCase(), clip);
            } else {
                String errorInfo = latestJob.getStatus() + " [" + latestJob.getId() + "]";
                throw new ArchiveException(JobError.ERROR_MEDIA_FILE_HAS_OUTSTANDING_JOB, errorInfo, clip);
            }
        }
    }

    /**
     * Exclude clips that have been archived where the service is configured to exclude archived files.
     *
     * @param clip ServiceClip to query for verification
     * @throws ArchiveException if the clip is archived and excluded by configuration
     */
    private void checkNotSkippedAsFileArchived(ServiceClip clip) throws ArchiveException {
        ArchiveServiceConfig serviceConfig = jobContext.getArchiveServiceConfig();
        if (serviceConfig.getExcludeArchivedFromArchive().equals("yes")) {
            if (((ArchiveParameters) clip.getParams()).isArchived()) {
                // File configured to be skipped if it has previously been archived
                throw new ArchiveException(ArchiveError.ERROR_SKIPPED_AS_FILE_ARCHIVED, clip);
            }
        }
    }

    /**
     * Check that clip has not been deleted from archive.
     * @param clip to check
     * @throws ArchiveException if the clip has been deleted from archive
     */
    private void checkClipNotDeletedFromArchive(ServiceClip clip) throws ArchiveException {
        ArchiveParameters existingParams = (ArchiveParameters) clip.getParams();
        if (existingParams.isDeleted()) {
            throw new ArchiveException(ArchiveError.ERROR_MEDIA_FILE_DELETED_FROM_ARCHIVE, clip);
        }
    }

    public void checkClipArchived(ServiceClip clip) throws ArchiveException {
        // This only throws when the clip has no files and no archive has been recorded.
        if (!clip.hasFiles() && ((ArchiveParameters) clip.getParams()).getNumArchives() == 0) {
            throw new ArchiveException(ArchiveError.ERROR_MEDIA_FILE_NOT_ARCHIVED, clip);      // clip does not have a file/directory on archive
        }
    }

    //======================================== Locating media file on production/nearline volume ===============================================||

    /**
     * Returns media path if the path exists.
     * Otherwise if there is a match for media path root within a media store with an online root
     * (but not the failing mediaPath root), the path renamed via that online root is returned.
     *
     * @param mediaPath path to check
     * @return mediaPath, renamed version of it if there is another online hires path, or "" if neither
     * @throws Exception if there is an error looking up the media store
     */
    public String getOnlinePath(String mediaPath) throws Exception {
        String onlinePath = "";
        // An existing path is returned as is. Otherwise the store's hires root that matched is
        // excluded, and another online root of the same store is tried. For example,
        // "/volA/proj/x.mov" with "/volB" online gives "/volB/proj/x.mov". If there is no match,
        // "" is returned.
        if (Files.exists(Paths.get(mediaPath))) {
            onlinePath = mediaPath;
        } else {
            MediaStore mediaStore = jobContext.findMediaStoreMatchingMediaPath(mediaPath);
            String pathRootMatchingMediaPath = (mediaStore != null)?
                                                mediaStore.getHiresPathMatchingMediaPath(mediaPath) : "";
            if (mediaStore != null && !pathRootMatchingMediaPath.isEmpty()) {   // check if matching mediaPath root for this media store
                String[] excludedPaths = {pathRootMatchingMediaPath};
                String onlinePathRoot = mediaStore.getOnlineHiresPathExcluding(excludedPaths);  // return different online hires path if media path value fails
                if (!onlinePathRoot.isEmpty()) {
                    onlinePath = Util.replacePathRoot(mediaPath, pathRootMatchingMediaPath, onlinePathRoot);    // Renamed path
                }
            }
        }
        return onlinePath;
    }

    //================================================ Logging Methods ===================================================================||

    private void debug(String methodName, String message) {
        jobContext.debug("ArchiveManager", methodName, message);
    }

    private void info(String message) {
        jobContext.info(message);
    }

}
