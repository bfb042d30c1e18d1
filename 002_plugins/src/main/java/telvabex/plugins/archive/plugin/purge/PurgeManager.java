package telvabex.plugins.archive.plugin.purge;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveError;
import telvabex.plugins.archive.ArchiveException;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.archive.job.BulkArchiveJob;
import telvabex.plugins.archive.job.BulkJobData;
import telvabex.plugins.archive.job.BulkPurgeJob;
import telvabex.plugins.archive.job.ClipPurgeJob;
import telvabex.plugins.archive.job.JobStatusUpdate;
import telvabex.plugins.archive.plugin.test.TestErrorSimulator;
import telvabex.plugins.archive.plugin.transfer.ArchiveManager;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ClipIterator;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.shared.rest.client.RestAPIModifiedException;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Platform;

/**
 * Service class for purging and deleting clips that are queued for jobs
 */
public class PurgeManager {
	private final ArchiveJobContext jobContext;		// service context for the job queue
	private final ArchiveManager archiveManager;
	private final Archive archive;
	private final PurgeOptions purgeOptions;

	public PurgeManager(ArchiveJobContext jobContext, Archive archive, PurgeOptions purgeOptions) {
		this.jobContext = jobContext;
		this.archiveManager = new ArchiveManager(jobContext);
		this.archive = archive;
		this.purgeOptions = purgeOptions;
	}
	
	/**
	 * Queue jobs to purge or delete the media files of the clips from the iterator, bulk job types being grouped into batched parent jobs.
	 * Each clip is verified before queuing.
	 */
	public OperationResult schedulePurge(String jobType, int userId, String userName, ClipIterator clipIterator,
			 PurgeManager purgeManager, JSONObject overrides) throws Exception {
		int maxFilesPerJob = jobContext.getArchiveServiceConfig().getMaxFilesPerJob();
		// Batch numbers start at 1 per identifier. With maxFilesPerJob 2 and identifier X, clips 1
		// and 2 go under "X-1" and clip 3 opens "X-2".
		Map<String, Integer> batchNos = new HashMap<>();			// Current batch nos already being queued by identifier for bulk jobs
		Map<String, BulkJobData> parentJobs = new HashMap<>();	// Relevant bulk jobs already queued for batch identifiers
		ArrayList<JobError> errors = new ArrayList<>();			// Errors caught to return to the user
		ArrayList<Job> jobs = new ArrayList<>();	// Jobs queued to return to the user, including bulk job: job -> {child mediaclip 1, child mediaclip 2, etc}
		int numFiles = 0;
		int jobPriority = jobContext.getArchiveServiceConfig().getJobPriority(overrides, 1);
		boolean filesAreAccessible = jobContext.getArchiveServiceConfig().filesAreAccessibleFromServer();

		while (clipIterator.hasNext()) {
			// Get the next clip that can be examined, even though it may be part of an active job or a certain kind of job already
			ServiceClip jobClip = null;
			JobError error = null;
			try {
				jobClip = clipIterator.next();
				// Duplicates are skipped without an error. The iterator counts them for
				// setNumDuplicates below.
				if (jobClip.isClipDuplicate()) {
					continue;
				}
				if (ArchiveJob.isPurgeJob(jobType)) {
					purgeManager.verifyMediaPathCanBePurged(jobClip);
				} else {
					purgeManager.verifyMediaPathCanBeDeleted(jobClip);
				}

				// Clip is eligible to be purged, now proceed with further checks...
				if (jobClip.hasFiles()) {
					// Clips with files (folders) are not queued, so skip
					continue;
				}
				
				// Add the purge job
				debug("schedulePurge", "Adding " + jobType.toLowerCase() + " job for clip " + jobClip.getClipID() + " : " + jobClip.getClipName());
				ClipPurgeJob job = createPurgeJob(jobType, jobClip, userId, overrides);
				if (jobClip.getMetaclipMediaPath() != null && !jobClip.getMetaclipMediaPath().isEmpty()) {
					job.setDataMetaclipMediaPath(jobClip.getMetaclipMediaPath());
				}
				
				// Only non-delete jobs compare size and date, and only when the server can read
				// the files and purge is not forced.
				if (!ArchiveJob.isDeleteJob(jobType) && filesAreAccessible && !purgeOptions.forcePurge) {		// Do not purge if file date or size has changed
					checkClipNotUpdatedSinceLastArchive(job.getClip());
				}

				if (jobType.equals("Bulk purge") || jobType.equals("Bulk delete")) {			// it's a bulk job
					// Create bulk job -or- get existing bulk job and it's details by mediaclip identifier
					ArchiveParameters archiveParameters = (ArchiveParameters) job.getClip().getParams();
					String bulkJobIdentifier = archiveParameters.getIdentifierForBulkJob();
					// Get the current batch number for the bulk job by identifier and it's parent and child details if it already exists
					if (!batchNos.containsKey(bulkJobIdentifier)) {		// First or subsequent batch?
						batchNos.put(bulkJobIdentifier, 1);			// First, not added yet
					}
					int bulkJobBatchNo = batchNos.get(bulkJobIdentifier);
					// Get the existing parent job for the current batch number
					String bulkJobBatchIdentifier = bulkJobIdentifier + "-" + bulkJobBatchNo;
					// Create new batch for first item
					if (!parentJobs.containsKey(bulkJobBatchIdentifier)) {
						// createBulkJob must return a BulkPurgeJob for the bulk purge and delete
						// types.
						BulkPurgeJob parentJob = (BulkPurgeJob) jobContext.createBulkJob(jobType, userId, jobPriority);
						parentJob.setDataAccountIdentifier(archiveParameters.getAccountIdentifier());
						// The first child is kept so the parent description can be built from it
						// once all children are queued.
						BulkJobData bulkJobData = new BulkJobData(parentJob, job);
						parentJobs.put(bulkJobBatchIdentifier, bulkJobData);
						jobs.add(parentJob);
					}
					// Here, the child clip has it's parent set, plus stats are updated
					job.setParent(parentJobs.get(bulkJobBatchIdentifier).job);
					parentJobs.get(bulkJobBatchIdentifier).numFiles++;
					parentJobs.get(bulkJobBatchIdentifier).fileSize += job.getJobData().getLong("File size", 0L);
					// Increment the batch number each time a new bulk job is required for this identifier
					if (maxFilesPerJob > 0 && parentJobs.get(bulkJobBatchIdentifier).numFiles == maxFilesPerJob) {		// If max files per job is set...
						// make sure no more clips are added to this job, instead create a new batch for the next clip by incrementing batch number
						bulkJobBatchNo++;
						batchNos.put(bulkJobIdentifier, bulkJobBatchNo);
					}
				}

				// Add the clip job (as a child if it's part of a bulk job)
				jobContext.addJob(job);
				jobs.add(job);
				numFiles++;
				info("Queued " + (job.getParentJobId() != null ? "child " : "") + job.getJobType().toLowerCase() + " job [" + job.getId() + "] " + job.getDescription());
			} catch (ArchiveException aex) {
				error = aex.getError();
			} catch (Throwable thr) {
				// Catch unexpected exception so rest of files can be processed
				error = ArchiveError.createUnexpectedError(clipIterator.getUnderlyingClip(), clipIterator.getUnderlyingMetaclip(), thr);
				thr.printStackTrace();
			}
			if (error != null) {
				errors.add(error);
				info("Cannot queue purge job for clip '" + clipIterator.getUnderlyingClip().getName() + "' [" + clipIterator.getUnderlyingClip().getClipID() + "] - " + error.getMessageNoContext());
				// jobClip is null when next() threw, so no history entry can be written then.
				if (jobClip != null && jobContext.checkCanBeProcessed(jobClip) == null) {
					// Only try to update clip if not being worked on in another job
					try {
						ArchiveParameters archiveParameters = (ArchiveParameters) jobClip.getParams();
						archiveParameters.addQueueFailedEntryToHistory(jobType, userName, error.isSkipped(), error.getMessageNoContext());
						jobContext.updateMediaMetadata(jobClip, archiveParameters.getHistoryJSONAsMap(), JobStatusUpdate.NO_CHANGE);
					} catch (RestAPIModifiedException ex) {
						debug("schedulePurge", "Conflict adding failed queue entry to archive history for clip '" + jobClip.getClipName() + "' [" + jobClip.getClipID() + "] (no retry)");
					} catch (Throwable thr) {
						// Any other failure to update the history is logged, so the rest of the
						// clips are still scheduled.
						debug("schedulePurge", "Failed to update clip history with queue failed error for clip '" + jobClip.getClipName() + "' [" + jobClip.getClipID() + "] (no retry)");
						thr.printStackTrace();
					}
				}
			}
		}
		
		// Parents are marked ready only after every child is queued, so file counts and sizes are
		// final.
		for (BulkJobData bulkJobData : parentJobs.values()) {
			// Update bulk job description according to how many files were actually scheduled (numFiles does not equal clipIterator.getNumMatchingClips())
			// Update and save fileSize into bulk job
			BulkArchiveJob parentJob = bulkJobData.job;
			parentJob.updateDescription(bulkJobData.firstChild.getClip(), bulkJobData.numFiles);
			parentJob.getJobData().put("File size", bulkJobData.fileSize);
			updateJobDataFromPurgeOptions(parentJob);
			jobContext.updateBulkJobReadyToRun(parentJob);
			debug("schedulePurge", "Parent job configured, status = " + parentJob.getStatusCode() + " : " + parentJob.getStatus());

			info("Queued " + jobType.toLowerCase() + " job [" + parentJob.getId() + "] " + parentJob.getDescription());
		}

		// Success means at least one job was queued, even when other clips produced errors.
		OperationResult result = new OperationResult(!jobs.isEmpty(), jobs, numFiles, errors);
		result.setNumMatchingClips(clipIterator.getNumClipsVisited());
		result.setNumDuplicates(clipIterator.getNumDuplicateClipsVisited());
		return result;
	}

	private ClipPurgeJob createPurgeJob(String jobType, ServiceClip jobClip, int userId, JSONObject overrides) {
		debug("createPurgeJob", jobType + " " + jobClip.getClipName());
		String clipJobType = ArchiveJob.getClipJobType(jobType);
		ArchiveServiceConfig serviceConfig = jobContext.getArchiveServiceConfig();

		ArchiveParameters existingParams = (ArchiveParameters) jobClip.getParams();
		Optional<String> firstAccountIdentifier = serviceConfig.getFirstAccountIdentifier();
		existingParams.reinstateLastArchived(firstAccountIdentifier.orElse(""));
		// With a single configured account, that account is used by default.
		if (serviceConfig.getAccounts().size() == 1 && firstAccountIdentifier.isPresent()) {
			// If only one account is configured, assume this one
			existingParams.setAccountIdentifier(firstAccountIdentifier.get());
		}
		// Overrides are applied after the account default, so an override can replace it.
		serviceConfig.applyOverrides(existingParams, overrides);
		ClipPurgeJob purgeJob = new ClipPurgeJob(clipJobType, serviceConfig, existingParams, jobClip, userId);
		purgeJob.setPriority(serviceConfig.getJobPriority(overrides, 1));
		updateJobDataFromPurgeOptions(purgeJob);
		return purgeJob;
	}

	private void updateJobDataFromPurgeOptions(ArchiveJob job) {
		// Squirrel away purge options into job data
		// Note: job type will tell us which of the three options are actually applicable
		if (purgeOptions != null) {
			// Media and proxy choices are stored only on delete jobs; force purge is stored on
			// every job type.
			if (job.isDeleteJob()) {
				job.setDeleteMedia(purgeOptions.deleteMedia);
				job.setDeleteProxy(purgeOptions.deleteProxy);
			}
			job.setForcePurge(purgeOptions.forcePurge);
		}
	}

	/**
	 * Checks the clip was found and has a media path and, for purge jobs, maps the media file path to its online path.
	 * Errors are thrown as ArchiveException for the job to handle.
	 */
	public void mapFilePath(ClipPurgeJob purgeJob) throws Exception {
		if (purgeJob.getClip().isClipNotFound()) {
			throw new ArchiveException(ArchiveError.createRunJobClipNotFound(purgeJob.getClip()));
		}
		if (purgeJob.getClip().isMissingMediaPath()) {
			throw new ArchiveException(ArchiveError.createRunJobClipMissingMediaPath(purgeJob.getClip()));
		}

		if (purgeJob.isPurgeJob()) {	
			// Map the media file path to its online path
			try {
				updateMediaFilePathToOnlinePath(purgeJob.getClip());
			} catch (ArchiveException aex) {
				boolean clipIsPurged = ((ArchiveParameters) purgeJob.getClip().getParams()).isPurged();
				// Code 3 (media file not found) on a clip flagged as purged becomes 110, which
				// purgeClip treats as success.
				if (clipIsPurged && aex.getError().getCode() == JobError.ERROR_MEDIA_FILE_OFFLINE) {
					// Media file not found for a clip that is already purged
					throw new ArchiveException(new ArchiveError(ArchiveError.ERROR_SKIPPED_AS_ALREADY_PURGED, purgeJob.getClip()));
				}
				throw aex;
			}
		}
	}

	/**
	 * Maps the clip's media file path to its online path.
	 */
	public void updateMediaFilePathToOnlinePath(ServiceClip clip) throws Exception {
		archiveManager.updateMediaFilePathToOnlinePath(clip);
	}

	/**
	 * Purge the local media file and possibly parent directories, update clip params and error info.
	 */
	public OperationResult purgeClip(ServiceClip clip, ArchiveJob job) throws Exception {
		String userName = jobContext.getUser(job.getUserId()).getString("name");
		return purgeClip(userName, clip, job);
	}
	
	private OperationResult purgeClip(String userName, ServiceClip clip, ArchiveJob job) throws Exception {
		// purgeOptions must be non-null here; it is used without a null check.
		debug("purgeClip", "Purging " + (purgeOptions.doChecks ? "with checks " : "") + "[" + clip.getClipID() + "/" + clip.getMemberIndex() + "] " + clip.getClipName());
		// job may be null when purging outside a job; that is treated as no move running.
		boolean isMoveRunning = job != null && job.isMoveRunning();
		List<JobError> errors = new ArrayList<>();
		boolean success = true;
		try {
			if (purgeOptions.doChecks) {
				verifyMediaPathCanBePurged(clip, job, true);
			}
			// The size and date comparison is skipped for force purge and while a move is running.
			if (!purgeOptions.forcePurge && !isMoveRunning) {
				checkClipNotUpdatedSinceLastArchive(clip);
			}
			File mediaFile = clip.getMediaFile();
			deleteFile(mediaFile.toPath(), true);

			// Now delete any empty parent directories
			purgeAncestorDirectories(mediaFile);

			// A history entry is written only for purges that are part of a running move.
			if (isMoveRunning) {
				((ArchiveParameters) clip.getParams()).addPurgeEntryToHistory(userName, "media");
			}
		} catch (ArchiveException ex) {
			ArchiveError error = getAndLogPurgeError(clip, ex);
			// Code 9 comes from checkClipNotUpdatedSinceLastArchive when archive metadata is
			// missing. It is only fatal when the clip has no grouping or object id to look it up
			// by.
			if (error.getCode().equals(ArchiveError.ERROR_GET_ARCHIVED_FILE_SIZE_FAILED)) {
				// Fatal if the clip has no archive grouping or object id
				ArchiveParameters params = (ArchiveParameters) clip.getParams();
				if (params.getGrouping().isEmpty() || params.getObjectId().isEmpty()) {
					error.isFatal(true);
				}
			}
			errors.add(error);
			if (isMoveRunning) {
				((ArchiveParameters) clip.getParams()).addPurgeEntryToHistory(userName, "media", error.getCode(), error.getMessageNoContext());
			}
			// Only 103 (directories left behind) and 110 (already purged) count as success. The
			// error is still returned in the result for the user.
			success = ex.getError().getCode() == ArchiveError.ERROR_PURGE_ANCESTORS_FAILED || ex.getError().getCode() == ArchiveError.ERROR_SKIPPED_AS_ALREADY_PURGED;	// error is info only, not failed job
		}
		return new OperationResult(success, success ? 1 : 0, errors);
	}
	
	/**
	 * Delete files from archive and/or purge media and proxy files
	 */
	public OperationResult deleteClip(ServiceClip clip, ArchiveJob job) throws Exception {
		debug("deleteClip", "Deleting [" + clip.getClipID() + "] " + clip.getClipName());
		List<JobError> errors = new ArrayList<>();
		boolean success = true;
		boolean paramsUpdated = false;
		try {
			// A missing media file (code 3) is kept, not thrown, so the archive copy and proxy can
			// still be deleted. It only affects the media step.
			Optional<JobError> offlineError = checkAndUpdateMediaFilePathToOnlinePath(clip);
			if (purgeOptions.doChecks) {
				verifyMediaPathCanBeDeleted(clip, job, true);
			}

			if (((ArchiveParameters) clip.getParams()).isDeleted()) {
				debug("deleteClip", "Archived file already deleted");
			} else if (clip.getClipType().isLightweightDirectory()) {					// If clip is an EMPTY directory, bypass archive delete
				debug("deleteClip", "Clip is empty directory, nothing to delete from archive");
			} else {
				deleteArchivedFile(clip);
			}

			if (purgeOptions.deleteMedia) {
				Optional<JobError> error = deleteMedia(clip, offlineError);
				if (error.isPresent()) {
					errors.add(error.get());
				}
				paramsUpdated = true;
			}

			String clipProxyPath = purgeOptions.deleteProxy ? jobContext.getClipProxyPath(clip.getClipID()) : "";
			if (!clipProxyPath.isEmpty() && Files.exists(Paths.get(clipProxyPath))) {
				Optional<JobError> error = deleteProxy(clip, clipProxyPath);
				if (error.isPresent()) {
					errors.add(error.get());
				}
				paramsUpdated = true;
			}
		} catch (ArchiveException ex) {
			debug("deleteClip", "Delete failed with file path: " + clip.getMediaFile().getPath());
			debug("deleteClip", "Delete error: " + ex.getMessage());
			errors.add(ex.getError());
			paramsUpdated = true;
			// Code 111 (already deleted) is information only. The clip parameters are still saved
			// below.
			success = ex.getError().getCode() == ArchiveError.ERROR_SKIPPED_AS_ALREADY_DELETED;				// error is info only, not failed job
		}

		// Parameters are saved once at the end whenever media or proxy handling ran or an
		// ArchiveException was caught.
		if (paramsUpdated) {
			jobContext.updateClipMediaParameters(clip, JobStatusUpdate.NO_CHANGE);
		}
		return new OperationResult(success, success ? 1 : 0, errors);
	}

	/**
	 * @return JobError if the media file is not found (and therefore can't delete local files)
	 * @throws Exception if any other resolve error occurs
	 */
	private Optional<JobError> checkAndUpdateMediaFilePathToOnlinePath(ServiceClip clip) throws Exception {
		try {
			updateMediaFilePathToOnlinePath(clip);
		} catch (ArchiveException ex) {
			if (ex.getError().getCode() == JobError.ERROR_MEDIA_FILE_OFFLINE) {
				return Optional.of(ex.getError());
			} else {
				throw ex;
			}
		}
		return Optional.empty();
	}

	private void deleteArchivedFile(ServiceClip clip) throws Exception {
		// Delete archived file
		debug("deleteClip", "Deleting archived file");
		try {
			archive.deleteObject(clip);
		} catch (ServiceException ex) {
			// On failure the deleted flag and archive count are left unchanged.
			throw new ArchiveException(ArchiveError.ERROR_DELETE_FROM_ARCHIVE_FAILED, ex.getMessage(), clip);
		}

		ArchiveParameters params = (ArchiveParameters) clip.getParams();
		params.isDeleted(true);
		params.setNumArchives(0);
		// Saved immediately so the archive deletion is recorded even if a later local deletion
		// fails.
		jobContext.updateClipMediaParameters(clip, JobStatusUpdate.NO_CHANGE);
	}

	private Optional<JobError> deleteMedia(ServiceClip clip, Optional<JobError> offlineError) {
		debug("deleteClip", "Purging local media");
		// If the clip is flagged purged, the missing file is logged as 110 and deletion still
		// runs; deleteIfExists tolerates the absent file. Otherwise the code 3 error is returned
		// and nothing local is deleted.
		if (offlineError.isPresent()) {
			if (((ArchiveParameters) clip.getParams()).isPurged()) {
				offlineError = Optional.of(new ArchiveError(ArchiveError.ERROR_SKIPPED_AS_ALREADY_PURGED));	// Purged media, job continues but the error is logged and user is advised
			}
			logDeletePurgeError("media", clip, offlineError.get());
			((ArchiveParameters) clip.getParams()).setDeleteError("Purge media: " + offlineError.get().getMessageNoContext());
			if (!((ArchiveParameters) clip.getParams()).isPurged()) {
				return offlineError;
			}
		}
		// Now delete the media file
		try {
			File mediaFile = clip.getMediaFile();
			deleteFile(mediaFile.toPath(), true);
			purgeAncestorDirectories(mediaFile);

			((ArchiveParameters) clip.getParams()).isPurged(true);
		} catch (ArchiveException aex) {
			logDeletePurgeError("media", clip, aex.getError());
			((ArchiveParameters) clip.getParams()).setDeleteError("Purge media: " + aex.getError().getMessageNoContext());
			return Optional.of(aex.getError());
		} catch (Exception ex) {
			// Unexpected exceptions are returned without setting the clip's delete error.
			return Optional.of(new ArchiveError(ex, clip));
		}
		return Optional.empty();
	}

	private Optional<JobError> deleteProxy(ServiceClip clip, String clipProxyPath) {
		// Now delete the proxy file
		debug("deleteClip", "Purging local proxy: " + clipProxyPath);
		try {
			File proxyFile = new File(clipProxyPath);
			// checkExists is false because deleteClip only calls this after confirming the proxy
			// exists.
			deleteFile(proxyFile.toPath(), false);
			purgeAncestorDirectories(proxyFile);
		} catch (ArchiveException aex) {
			logDeletePurgeError("proxy", clip, aex.getError());
			// A media error already recorded takes precedence; a proxy error is only stored when
			// there is none.
			if (((ArchiveParameters) clip.getParams()).getDeleteError().isEmpty()) {
				((ArchiveParameters) clip.getParams()).setDeleteError("Purge proxy: " + aex.getError().getMessageNoContext());
			}
			return Optional.of(aex.getError());
		} catch (Exception ex) {
			return Optional.of(new ArchiveError(ex, clip));
		}
		return Optional.empty();
	}

	private ArchiveError getAndLogPurgeError(ServiceClip clip, ArchiveException ex) {
		String purgeStatus = ex.getError().getCode() == ArchiveError.ERROR_PURGE_ANCESTORS_FAILED ? "Purge incomplete" : "Cannot purge";
		debug("purgeClip", purgeStatus + " with file path: " + clip.getMediaFile().getPath());
		debug("purgeClip", "Purge error: " + ex.getMessage());
		((ArchiveParameters) clip.getParams()).setPurgeError(ex.getMessage());
		return ex.getError();
	}

	private void logDeletePurgeError(String context, ServiceClip clip, JobError error) {
		String purgeStatus = error.getCode() == ArchiveError.ERROR_PURGE_ANCESTORS_FAILED ? "purge incomplete" : "cannot purge";
		debug("deleteClip", "Delete " + purgeStatus + " with file path: " + clip.getMediaFile().getPath());
		debug("deleteClip", "Delete purge " + context + " error: " + error.getMessage());
	}

	private void deleteFile(Path pathToDelete, boolean checkExists) throws ArchiveException {
		try {
			debug("deleteFile", "Deleting file" + (checkExists ? " (IF exists)" : "") + ": " + pathToDelete);
			// Test hook: flagged paths throw AccessDeniedException before anything is changed. It
			// is handled below like a real failure, giving code 8 or 12.
			simulateFileErrors(pathToDelete);
			if (Platform.isWindows() && (!checkExists || Files.exists(pathToDelete))) {
				// Clearing the DOS read-only flag first, because Files.delete fails on read-only
				// files on Windows. A file that may be missing is left to deleteIfExists.
				Files.setAttribute(pathToDelete, "dos:readonly", false);
			}
			if (checkExists) {
				Files.deleteIfExists(pathToDelete);
			} else {
				Files.delete(pathToDelete);
			}
		} catch (DirectoryNotEmptyException ex) {
			// Note, must check this exception first and not IOException
			throw new ArchiveException(JobError.ERROR_DIRECTORY_NOT_EMPTY, ex.getMessage() + " [" + ex.getClass().getSimpleName() + "]");
		} catch (IOException | SecurityException ex) {
			ex.printStackTrace();
			// The path is checked after the failure to report a directory as code 8 and anything
			// else as code 12.
			if (Files.isDirectory(pathToDelete)) {
				throw new ArchiveException(JobError.ERROR_DIRECTORY_DELETE_FAILED, ex.getMessage() + " [" + ex.getClass().getSimpleName() + "]");
			} else {
				throw new ArchiveException(JobError.ERROR_DELETE_FILE_FAILED, ex.getMessage() + " [" + ex.getClass().getSimpleName() + "]");
			}
		}
	}

	public void purgeAncestorDirectories(File file) throws ArchiveException {
		try {
			if (purgeOptions.purgeDirectories) {
				removeAncestorsIfEmpty(file.toPath());
			}
		} catch (IOException | SecurityException | ArchiveException ex) {
			ex.printStackTrace();
			// Every failure while removing directories, including ArchiveExceptions from
			// deleteFile, becomes code 103. purgeClip treats 103 as success because the media file
			// itself is already gone by then.
			throw new ArchiveException(ArchiveError.ERROR_PURGE_ANCESTORS_FAILED, "Couldn't purge directories: " + ex.getMessage() + " [" + ex.getClass().getSimpleName() + "]");
		}
	}

	/*
	 * Removes the parent directory of the path if it's empty, then its ancestors in turn,
	 * but only while the parent is at least three levels down from the file system root.
	 * @param path (Path whose parent is checked and deleted if it's an empty directory)
	 */
	public void removeAncestorsIfEmpty(Path path) throws IOException, ArchiveException {	
		if (path == null) {
			debug("removeAncestorsIfEmpty", "Path is null");
			return;
		}
		Path parent = path.getParent();
		// pathHasAncestors(parent, 3) needs the parent, its parent and its grandparent to all have
		// parents. For /vol/media/clip/a.mov, /vol/media/clip may be removed. On the next call
		// /vol/media fails the test, so /vol and /vol/media are never deleted.
		if (parent == null || !pathHasAncestors(parent, 3)) {
			debug("removeAncestorsIfEmpty", "Stopping, path has too few ancestors: " + parent);
			return;
		}

		// Remove any temporary restore file first
		Path tempRestorePath = Paths.get(path + ".$$$");
		if (Files.isRegularFile(tempRestorePath)) {
			deleteFile(tempRestorePath, false);
		}

		// Try to remove any hidden system files - do this first so don't continue to remove rest of directories leaving system directories flying around
		List<Path> filesNotRemovable = new ArrayList<>();
		List<Path> filesHidden = new ArrayList<>();
		try (Stream<Path> filesInAncestorDir = Files.list(parent))	{	// Remember to close the stream since it's attached to a directory on the filesystem
			filesInAncestorDir.forEach((p) -> {
				// Directories and other non-regular files are not removable
				if (!Files.isRegularFile(p)) {
					filesNotRemovable.add(p);
				} else {
					// Only hidden files may be removed
					try {
						if (Files.isHidden(p)) {
							filesHidden.add(p);
						} else {
							filesNotRemovable.add(p);
						}
					} catch (IOException ex) {
						// If there's a problem when checking whether the file is hidden
						// just assume the file can't be auto deleted and give up here for this directory
						debug("removeAncestorsIfEmpty", "IO error checking if file is hidden - " + ex.getMessage() + " (" + IOException.class.getSimpleName() + "), assuming not removable: " + p);
						filesNotRemovable.add(p);
					}
				}
			});
		}

		if (!filesNotRemovable.isEmpty()) {
			// Directory still holds other files or directories, so leave it
			return;
		}
		// Hidden files are only reached when every entry in the directory is a hidden regular
		// file. A directory holding any visible file or subdirectory is left untouched.
		if (!filesHidden.isEmpty()) {
			// For scenarios where there's a Mac system file left behind (usually .DS_Store and _file)
			// Check for the name of the top level file in case it's an independent file in a subdirectory
			for (Path hiddenChild : filesHidden) {
				String childFileName = hiddenChild.getFileName().toString();
				boolean fileIsDSStore = childFileName.equals(".DS_Store");
				// On recursive calls path is the directory just deleted, so this matches the "._"
				// companion of that directory in its parent.
				boolean fileIsMacOSExtendedFileInfo = childFileName.startsWith("._" + path.getFileName());
				// Only delete .DS_Store files, and on macOS the extended file info of the path
				if (fileIsDSStore || (Platform.isMacOS() && fileIsMacOSExtendedFileInfo)) {
					deleteFile(hiddenChild, false);
				}
			}
		}

		// And remove the parent directory if it's empty
		try (Stream<Path> filesInAncestorDir = Files.list(parent)) {
			Optional<Path> firstChild = filesInAncestorDir.findFirst();
			if (firstChild.isEmpty()) {
				debug("removeAncestorsIfEmpty", "Removing empty ancestor directory: " + parent);
				// If something appears between the listing and this call, Files.delete throws
				// DirectoryNotEmptyException. purgeAncestorDirectories reports that as code 103.
				Files.delete(parent);
				// Recursive, but only as long as the directory is at least three levels below the root
				removeAncestorsIfEmpty(parent);
			}
		}
	}

	private boolean pathHasAncestors(Path path, int minAncestors) {
		// The recursion stops at minAncestors == 1, so the call from removeAncestorsIfEmpty checks
		// exactly three getParent() steps above the given path.
		return path.getParent() != null && (minAncestors == 1 || pathHasAncestors(path.getParent(), minAncestors - 1));
	}

	private void simulateFileErrors(Path filePath) throws IOException {
		if (TestErrorSimulator.getPathHasSimulateError(filePath.toString(), TestErrorSimulator.SIMULATE_ERROR_ACCESS_DENIED)) {
			throw new AccessDeniedException(filePath.toString());
		}
	}

	/**
	 * Check that the clip can be purged before scheduling, except when running a job ({@link #verifyMediaPathCanBePurged(ServiceClip clip, ArchiveJob latestJob, boolean runningJob)})
	 * @throws Exception
	 */
	private void verifyMediaPathCanBePurged(ServiceClip clip) throws Exception {
		ArchiveJob job = (ArchiveJob) jobContext.findLatestJobForClip(clip);
		verifyMediaPathCanBePurged(clip, job, false);
	}

	/*
	 * Throws ArchiveException with info set if the clip can't be purged.
	 * Checks the clip can be processed, is archived, is not already purged, its file exists, it's not deleted from the archive,
	 * a running move is complete and no job is pending.
	 * See also similar checks before deleting data: {@link #verifyMediaPathCanBeDeleted(ServiceClip clip, ArchiveJob latestJob, boolean runningJob)}
	 * @throws ArchiveException
	 */
	public void verifyMediaPathCanBePurged(ServiceClip clip, ArchiveJob latestJob, boolean fromRunningJob) throws Exception {
		debug("verifyMediaPathCanBePurged", "Checking clip is eligible for purge, force purge = " + purgeOptions.forcePurge + " ...");
		ArchiveServiceConfig serviceConfig = jobContext.getArchiveServiceConfig();

		boolean isMoveRunning = fromRunningJob && latestJob != null && latestJob.isMoveRunning();
		// Inside a running job the files are always treated as accessible. The archive-count and
		// pending-job checks are skipped for that case.
		boolean filesAreAccessible = serviceConfig.filesAreAccessibleFromServer() || fromRunningJob;

		// Mediaclip status checks
		checkClipCanBeProcessed(clip);
		
		if (!fromRunningJob) {
			checkClipArchived(clip);
		}
		
		// Only check clip has already been purged or media file exists if there's access to the local files
		if (filesAreAccessible) {
			// This runs before checkClipFileExists so that a missing file on a clip flagged as
			// purged reports 110 rather than 3.
			checkClipNotAlreadyPurged(clip);
			checkClipFileExists(clip);
		}
		
		checkClipNotDeletedFromArchive(clip);
		
		if (isMoveRunning) {
			checkRunningMoveComplete(clip, latestJob);
		}

		if (!fromRunningJob) {
			checkLatestJobNotPending(clip, latestJob, "Purge");
		}
		debug("verifyMediaPathCanBePurged", "...done");
	}

	/**
	 * Check that the clip can be deleted before scheduling, except when running a job ({@link #verifyMediaPathCanBeDeleted(ServiceClip clip, ArchiveJob latestJob, boolean runningJob)})
	 * @throws Exception
	 */
	private void verifyMediaPathCanBeDeleted(ServiceClip clip) throws Exception {
		ArchiveJob job = (ArchiveJob) jobContext.findLatestJobForClip(clip);
		verifyMediaPathCanBeDeleted(clip, job, false);
	}

	/*
	 * Throws ArchiveException with info set if the clip can't be deleted.
	 * Checks the clip can be processed, is archived, is not already deleted and no job is pending.
	 */
	public void verifyMediaPathCanBeDeleted(ServiceClip clip, ArchiveJob latestJob, boolean fromRunningJob) throws Exception {
		debug("verifyMediaPathCanBeDeleted", "Checking clip is eligible for deletion...");
		ArchiveServiceConfig serviceConfig = jobContext.getArchiveServiceConfig();

		boolean filesAreAccessible = serviceConfig.filesAreAccessibleFromServer() || fromRunningJob;
		boolean clipHasDeleteFlagSet = ((ArchiveParameters) clip.getParams()).isDeleted();

		// Mediaclip status checks
		checkClipCanBeProcessed(clip);

		// Only check the clip is archived if it's not already flagged as deleted
		if (!fromRunningJob && !clipHasDeleteFlagSet) {
			checkClipArchived(clip);
		}

		// Only check local files if there's access to them
		if (filesAreAccessible) {
			checkClipNotAlreadyDeleted(clip, fromRunningJob);
		}
		
		// Pending job check is only done when scheduling
		if (!fromRunningJob) {
			checkLatestJobNotPending(clip, latestJob, "Delete");
		}
		debug("verifyMediaPathCanBeDeleted", "...done");
	}

	/**
	 * Throws if the media file is gone and the clip is flagged as purged.
	 */
	private void checkClipNotAlreadyPurged(ServiceClip clip) throws ArchiveException {
		if (!Files.exists(clip.getMediaFilePath()) && ((ArchiveParameters) clip.getParams()).isPurged()) {
			throw new ArchiveException(ArchiveError.ERROR_SKIPPED_AS_ALREADY_PURGED, clip);
		}
	}
	/**
	 * Throws if the clip is deleted from the archive and the selected media and proxy files are already gone.
	 * @throws ArchiveException
	 */
	private void checkClipNotAlreadyDeleted(ServiceClip clip, boolean fromRunningJob) throws ArchiveException {
		ArchiveServiceConfig serviceConfig = jobContext.getArchiveServiceConfig();
		boolean filesAreAccessible = serviceConfig.filesAreAccessibleFromServer() || fromRunningJob;
		ArchiveParameters params = (ArchiveParameters) clip.getParams();
		String clipProxyPath;
		try {
			clipProxyPath = purgeOptions.deleteProxy ? jobContext.getClipProxyPath(clip.getClipID()) : "";
		} catch (Exception e) {
			debug("checkClipNotAlreadyDeleted", "Failed to retrieve clip proxy path: " + e.getMessage());
			// If the proxy path can't be read, the clip is treated as not yet deleted and
			// scheduling continues.
			return;
		}
		// When files are not accessible, mediaPurged is false, so a clip with deleteMedia set
		// never counts as already deleted.
		boolean mediaPurged = filesAreAccessible && purgeOptions.deleteMedia && params.isPurged() && !Files.exists(clip.getMediaFilePath());
		// An empty proxy path counts as nothing left to delete.
		boolean proxyPurged = filesAreAccessible && purgeOptions.deleteProxy && (clipProxyPath.isEmpty() || !Files.exists(Paths.get(clipProxyPath)));
		// Code 111 is thrown only when the archive copy is deleted and every selected local
		// deletion is already done. With neither deleteMedia nor deleteProxy set, any deleted clip
		// throws.
		if (params.isDeleted() && (!purgeOptions.deleteMedia || mediaPurged) && (!purgeOptions.deleteProxy || proxyPurged)) {
			throw new ArchiveException(ArchiveError.ERROR_SKIPPED_AS_ALREADY_DELETED, clip);
		}
	}

	private void checkClipCanBeProcessed(ServiceClip clip) throws ArchiveException {
		ArchiveError error = jobContext.checkCanBeProcessed(clip);
		if (error != null) {
			throw new ArchiveException(error);
		}
	}

	private void checkClipFileExists(ServiceClip clip) throws ArchiveException {
		if (!Files.exists(clip.getMediaFilePath())) {
			throw new ArchiveException(JobError.ERROR_MEDIA_FILE_OFFLINE, "" + clip.getMediaFilePath(), clip);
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

	private void checkRunningMoveComplete(ServiceClip clip, ArchiveJob job) throws ArchiveException {
		// Only a Move job with status code 2 that has not reached 100 percent blocks the purge.
		if (job != null && job.getJobType().equals("Move") && job.getStatusCode() == Job.STATUS_CODE_RUNNING && job.getPercentComplete() != 100) {
			debug("checkRunningMoveComplete", "jobStatusCode " + job.getStatusCode() + ", jobPercentComplete " + job.getPercentComplete());
			throw new ArchiveException(JobError.ERROR_MEDIA_FILE_HAS_OUTSTANDING_JOB, job.getStatus() + " [" + job.getId() + "]", clip);
		}
	}

	private void checkLatestJobNotPending(ServiceClip clip, ArchiveJob latestJob, String currentJobType) throws ArchiveException {
		// Any latest job whose status code is not 4 or 5 blocks scheduling. The same job type
		// gives code 10, another type gives code 4 with that job's status and id.
		if (latestJob != null && latestJob.getStatusCode() != Job.STATUS_CODE_COMPLETE && latestJob.getStatusCode() != Job.STATUS_CODE_FAILED) {
			if (latestJob.getJobType().equals(currentJobType)) {
				// Same job type as the current job, so something's queued already
				throw new ArchiveException(JobError.ERROR_SKIPPED_AS_JOB_PENDING, currentJobType.toLowerCase(), clip);
			} else {
				// Different job type already queued
				String errorInfo = latestJob.getStatus() + " [" + latestJob.getId() + "]";
				throw new ArchiveException(JobError.ERROR_MEDIA_FILE_HAS_OUTSTANDING_JOB, errorInfo, clip);
			}
		}
	}

	/**
	 * Checks that the file size and date have not been modified since the archive backup was originally written
	 * @param serviceClip
	 * @throws ArchiveException if the file is not considered the same as the archive.
	 */
	private void checkClipNotUpdatedSinceLastArchive(ServiceClip serviceClip) throws ArchiveException {
		if (serviceClip.getClipType().isLightweightDirectory()) {
			// Directories are not checked
			return;
		}

		Map<Integer, String> objectMetadata = archive.getObjectMetadata(serviceClip);		
		// Metadata must be non-empty and have no key 4. Otherwise code 9 is thrown with key 4's
		// value as the error info.
		if (objectMetadata != null && !objectMetadata.isEmpty() && !objectMetadata.containsKey(Archive.METADATA_ERROR)) {
			File clipFile = serviceClip.getMediaFile();
			long archivedFileSize = clipFile.length();
			try {
				// If key 1 is missing or not numeric, parseLong throws and the local length is
				// kept. The size check below then always passes.
				archivedFileSize = Long.parseLong(objectMetadata.get(Archive.METADATA_FILE_SIZE));
			} catch (NumberFormatException ex) {
			}
			
			long dateLastArchivedInMillis = ((ArchiveParameters) serviceClip.getParams()).getDateLastArchivedInMillis();
			// The date check is skipped when no archive date is stored (0 or less). For example,
			// archived at 1000 ms and modified at 1500 ms gives code 6.
			if (dateLastArchivedInMillis > 0 && clipFile.lastModified() > dateLastArchivedInMillis) {
				debug("checkClipNotUpdatedSinceLastArchive", "Date mismatch purging '" + serviceClip.getClipName() + "' - date last archived = "
						+ ((ArchiveParameters) serviceClip.getParams()).getDateLastArchived() + ", date modified = "
						+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(clipFile.lastModified()));
				throw new ArchiveException(JobError.ERROR_MEDIA_FILE_UPDATED, "date mismatch, use force purge", serviceClip);
			}
			
			if (archivedFileSize != clipFile.length()) {
				debug("checkClipNotUpdatedSinceLastArchive", "Size mismatch purging '" + serviceClip.getClipName() + "' - archived file size = "
						+ archivedFileSize + ", file size = " + clipFile.length());
				throw new ArchiveException(JobError.ERROR_MEDIA_FILE_UPDATED, "size mismatch, use force purge", serviceClip);
			}
		} else {
			String errorInfo = objectMetadata != null ? objectMetadata.getOrDefault(Archive.METADATA_ERROR, "") : "";
			throw new ArchiveException(ArchiveError.ERROR_GET_ARCHIVED_FILE_SIZE_FAILED, errorInfo, serviceClip);
		}
	}

	private void debug(String methodName, String message) {
		jobContext.debug("PurgeManager", methodName, message);
	}

	private void info(String message) {
		jobContext.info(message);
	}
	
}
