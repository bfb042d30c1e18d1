/*
 * Mirrors archive job status changes into clip media metadata and provides path and media-store
 * lookups for archive jobs. Status changes run under a per-job lock taken from JobLocks and
 * released in a finally block. Clip jobs write their new status into the clip's parameters, while
 * bulk parent jobs push their new status down to child jobs one page at a time. The source-media
 * override rewrites every clip whose file path matches, then recounts the status summary of each
 * affected metaclip. Media stores are loaded on first lookup and cached until resetMediaStores
 * clears them.
 */
package telvabex.plugins.archive.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.archive.ArchiveError;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobContextFactory;
import telvabex.plugins.job.JobError;
import telvabex.plugins.service.MediaStore;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceClipType;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceMediaParameters;
import telvabex.plugins.shared.rest.client.ClipQuery;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.client.RestAPIModifiedException;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.JobLocks;
import telvabex.plugins.shared.util.Util;

/**
 * Adds archive-specific behaviour to the base job context: clip metadata follow-up on add and
 * status change, bulk job creation, and media-store path resolution.
 */
public class ArchiveJobContext extends JobContext {
	/**
	 * Factory handed to the job framework so that it builds this subclass instead of a plain
	 * JobContext.
	 */
	public static class ArchiveJobContextFactory implements JobContextFactory
	{
		@Override
		public JobContext createJobContext(RestAPI catDVapi, ServiceConfig serviceConfig) throws Exception
		{
			return new ArchiveJobContext(catDVapi, serviceConfig);
		}
	}
	
	public ArchiveJobContext(RestAPI restAPI, ServiceConfig serviceConfig)
	{
		super(restAPI, serviceConfig);
	}
	
	/**
	 * The cast assumes the context was built with an ArchiveServiceConfig; any other config type
	 * makes every caller of this method fail with ClassCastException.
	 */
	public ArchiveServiceConfig getArchiveServiceConfig()
	{
		return (ArchiveServiceConfig) serviceConfig;
	}

	/**
	 * A nonzero result from the base class is treated as a job ID. For clip archive jobs the clip
	 * parameters must also be updated, and if that fails the new job is deleted so that no queued
	 * job is left without matching clip details.
	 */
	@Override
	public int addJob(Job job) throws Exception
	{
		int result = super.addJob(job);
		
		if (result != 0 && job instanceof ClipArchiveJob) {
			try {
				// The clip moves from unknown to queued, and no error details are passed.
				reviseAndUpdateClipMediaParameters(job, new JobStatusUpdate(Job.STATUS_CODE_UNKNOWN, Job.STATUS_CODE_QUEUED), null);
			} catch (Throwable thr) {
				debug("addJob", "Deleting job [" + result + "] as failed to update clip archive details for " + job.getClip().getClipName() + "[" + job.getClipId() + "]: " + thr.getMessage());
				deleteJob(result);
				// The original throwable is rethrown after cleanup, so the caller still sees the
				// failure.
				throw(thr);
			}
		}
		
		return result;
	}
	
	/**
	 * Maps the display job type to a bulk job class: "Bulk copy" and "Bulk move" build a backup
	 * job, "Bulk restore" builds a restore job, and "Bulk purge" and "Bulk delete" build a purge
	 * job. Any other string adds nothing and returns null.
	 */
	public BulkArchiveJob createBulkJob(String jobType, int userId, int jobPriority) throws Exception
	{
		debug("createBulkJob", "Adding parent job");
		
		BulkArchiveJob parentJob = null;
		switch(jobType) {
			case "Bulk copy":
			case "Bulk move":
				parentJob = new BulkBackupJob(jobType, getArchiveServiceConfig(), userId);
				break;
			case "Bulk restore":
				parentJob = new BulkRestoreJob(getArchiveServiceConfig(), userId);
				break;
			case "Bulk purge":
			case "Bulk delete":
				parentJob = new BulkPurgeJob(jobType, getArchiveServiceConfig(), userId);
				break;
		}
						
		if (parentJob != null) {
			// The parent is stored as not ready before it is added, so it cannot run until its
			// child jobs have been attached.
			parentJob.isReadyToRun(false, "Bulk job incomplete, adding child jobs");
			parentJob.setPriority(jobPriority);
			addJob(parentJob);
			debug("createBulkJob", "Added parent job ID = " + parentJob.getId());
		}
		
		return parentJob;
	}
	
	/**
	 * Looks up the latest complete Move job and the latest complete Copy job for this clip member
	 * and returns the one with the higher job ID. For example, Move 120 and Copy 95 gives Move. If
	 * only one exists it is returned, and if neither exists the result is null.
	 */
	public ArchiveJob findLatestCompleteArchiveJobForClip(ServiceClip jobClip) throws Exception
	{
		Job completeMoveJob = findLatestCompleteJobForClip(getArchiveServiceConfig().getType(), "Move", jobClip.getClipID(), jobClip.getMemberIndex());
		Job completeCopyJob = findLatestCompleteJobForClip(getArchiveServiceConfig().getType(), "Copy", jobClip.getClipID(), jobClip.getMemberIndex());

		Job completeArchiveJob = null;
		if (completeMoveJob != null && completeCopyJob != null)
			completeArchiveJob = completeMoveJob.getId() > completeCopyJob.getId() ? completeMoveJob : completeCopyJob;
		else if (completeMoveJob != null)
			completeArchiveJob = completeMoveJob;
		else if (completeCopyJob != null)
			completeArchiveJob = completeCopyJob;
		
		return (ArchiveJob)completeArchiveJob;
	}
	
	/**
	 * Stores the archive key as the object ID of fresh ArchiveParameters and writes only that map
	 * to the clip's media metadata, with no status change.
	 */
	void updateClipArchiveKey(ServiceClip jobClip, String archiveType, String archiveKey) throws Exception
	{
		ArchiveParameters params = new ArchiveParameters(archiveType);
		params.setObjectId(archiveKey);
		updateMediaMetadata(jobClip, params.getObjectIdAsMap(), JobStatusUpdate.NO_CHANGE);
	}
	
	@Override
	public boolean checkAndUpdateJobStatus(Job job, Integer currentStatusCode, Integer newStatusCode, String newStatusDescription, JobError errorDetails) throws Exception
	{
		boolean result;
		
		try {
			// The lock is keyed by the job's lock ID, so concurrent status updates for the same
			// job run one at a time. The matching release is in the finally block below.
			synchronized(JobLocks.get().getJobLock(job.getLockID())) {
				// The previous status is taken before the base class runs because the base update
				// may change job.getStatusCode(). The JobStatusUpdate below needs the real
				// old-to-new transition.
				int oldStatusCode = currentStatusCode != null ? currentStatusCode : job.getStatusCode();
				
				result = super.checkAndUpdateJobStatus(job, currentStatusCode, newStatusCode, newStatusDescription, errorDetails);
				
				// Clip parameters are only rewritten when the base update succeeded and the clip
				// both exists and has a media path. Otherwise the skip is logged and the clip is
				// left alone.
				if (result && job instanceof ClipArchiveJob) {
					ServiceClip clip = job.getClip();
					if (clip.isClipNotFound()) {
						debug("checkAndUpdateJobStatus", "Not updating clip [" + clip.getClipID() + "] media parameters: Clip not found");
					} else if (clip.isMissingMediaPath()) {
						debug("checkAndUpdateJobStatus", "Not updating clip [" + clip.getClipID() + "] media parameters: Clip missing media path");
					} else {
						String archiveStatusDetails = Job.JobHelper.generateStatusDetails(job.getJobType(), newStatusCode, newStatusDescription, (errorDetails != null) ? errorDetails.getClipStatusMessage() : "");		
						job.getClip().getParams().setStatus(archiveStatusDetails);
						reviseAndUpdateClipMediaParameters(job, new JobStatusUpdate(oldStatusCode, newStatusCode), errorDetails);
					}
				}
				else if (result && job instanceof BulkArchiveJob && (!(errorDetails instanceof JobError) || errorDetails.cascadeToChildren())) {
					// Per-child messages are keyed by child job ID. A missing map is replaced by
					// an empty one so the lookups below need no null checks.
					Map<Integer, String> childErrors = (errorDetails != null) ? errorDetails.getChildErrors() : new HashMap<>();
					int offset = 0;
					int jobsPerPage = 50;
		
					// Child jobs are selected by parent ID and sorted by ascending ID, so paging
					// with an offset moves through them in a stable order.
					String[][][] queries = { { { "parentJobID", Integer.toString(job.getId()) }, { "sortBy", "ID" }, { "sortDir", "ASC" } } };
					
					List<Job> jobs;
					// The loop only ends when a page comes back empty. For example, 120 children
					// are fetched at offsets 0, 50 and 100, and the fetch at offset 150 returns
					// nothing and stops the loop.
					do {
						jobs = findJobsByComplexCriteria(queries, offset, jobsPerPage);
						
						for(Job childJob : jobs) {
							// Children that are already complete, already failed, or already at
							// the target status are left as they are.
							if (childJob.getStatusCode() == Job.STATUS_CODE_COMPLETE || childJob.getStatusCode() == Job.STATUS_CODE_FAILED || childJob.getStatusCode() == newStatusCode) // do nothing
								;
							else {
								// An error message recorded for this child takes precedence. An
								// entry holding an empty string is ignored and the parent's error
								// is used.
								JobError childError = (childErrors.containsKey(childJob.getId()) && !childErrors.get(childJob.getId()).isEmpty()) ? new JobError(childErrors.get(childJob.getId())) : errorDetails;
								// When a waiting child is failed, its own last error is kept if it
								// has one, so the cascaded error does not overwrite the reason it
								// was waiting.
								if (childJob.getStatusCode() == Job.STATUS_CODE_WAITING && newStatusCode == Job.STATUS_CODE_FAILED) {
									JobError lastChildError = childJob.getError();
									if (lastChildError != null)
										childError = lastChildError;
								}
									
								updateJobStatus(childJob, newStatusCode, newStatusDescription, childError);
							}
							
							// Called for every child, including the skipped ones, so the parent's
							// last-modified date can be refreshed during long cascades.
							updateJobLastModifiedDatePeriodically(job);
						}
						
						offset += jobsPerPage;
					} while (jobs.size() > 0);
				}
				
				// The retry limit is only enforced for top-level jobs that have just moved to
				// waiting.
				if (result && newStatusCode == Job.STATUS_CODE_WAITING && job.getParentJobId() == null) {
					int serviceMaxRetries = serviceConfig.getNumDelayedRetries();
					Integer jobMaxRetries = job.getJobData().getInteger("Max retries");
					// A positive per-job "Max retries" value overrides the service setting. For
					// example, a job value of 0 with a service value of 3 gives a limit of 3, and
					// a job that already has 3 retries is then failed.
					int maxRetries = (jobMaxRetries != null && jobMaxRetries > 0) ? jobMaxRetries : serviceMaxRetries;
					if (job.getJobData().getInteger("Number of retries") >= maxRetries) {
						updateJobStatus(job, Job.STATUS_CODE_FAILED, null, new JobError("Maximum retries attempted, job is not recoverable."));
						info("Service " + getArchiveServiceConfig().getName() + " job failed: [" + job.getId() + "] " + job.getDescription() + " - Maximum retries attempted, job is not recoverable."); 
					}
				}
			}
		} finally {
			// Releasing in finally frees the lock even when the base update, a clip update or a
			// child update throws.
			JobLocks.get().releaseJobLock(job.getLockID());
		}
		
		return result;
	}

	/**
	 * Sends the clip's current parameters under "metadata" and the given archive status under
	 * "archiveStatus" as a single source-media update.
	 */
	public void updateClipMediaParametersWithArchiveStatus(ServiceClip clip, String clipArchiveStatus, JobStatusUpdate jobStatusUpdate) throws Exception
	{
		JSONObject jsonSourceMedia = new JSONObject();
		jsonSourceMedia.put("metadata", clip.getParams().toJSONObject());
		jsonSourceMedia.put("archiveStatus", clipArchiveStatus);
		
		updateMediaMetadata(clip, jsonSourceMedia, jobStatusUpdate);
	}
	
	@Override
	public int updateSourceMediaAndReviseMetaclipsForClipsMatchingMediaPath(ServiceClip clip, JSONObject jsonSourceMedia, boolean statusChanged) throws Exception
	{
		debug("updateSourceMediaAndReviseMetaclipsForClipsMatchingMediaPath", "clip " + clip.getClipName() + ", status = " + clip.getParams().getStatus());
		
		ClipQuery clipQuery = new ClipQuery();
		clipQuery.addAndTerm("media.filePath", "eq", clip.getMediaPath());

		JSONObject resultSet =  catDVapi.getClipsWithMembersAndMetadata(clipQuery.toString());
		JSONArray jsonClips = resultSet.getJSONArray("items");
		// This list is shared by all matches and by their recursive member walks, so a source
		// media record is written at most once per call.
		List<Integer> updatedSourceMediaIDs = new ArrayList<>();
		
		int numSourceMediaUpdated = 0;
		for(int clipIndex=0; clipIndex < jsonClips.size(); clipIndex++) {
			JSONObject jsonMatchingClip = jsonClips.getJsonObject(clipIndex);
			// isFirst is true only for the first matching clip and is passed unchanged to that
			// clip's members.
			numSourceMediaUpdated += updateSourceMediaAndReviseMetaclipForClipMatchingMediaPath(clip, jsonSourceMedia, jsonMatchingClip, updatedSourceMediaIDs, statusChanged, clipIndex == 0);
		}
		
		return numSourceMediaUpdated;
	}
	
	/**
	 * Handles one clip or member, then recurses into its members. The return value is 1 if this
	 * node's own source media was written, plus the count written beneath it.
	 */
	private int updateSourceMediaAndReviseMetaclipForClipMatchingMediaPath(ServiceClip clip, JSONObject jsonSourceMedia, JSONObject jsonMatchingClip, List<Integer> updatedSourceMediaIDs, boolean statusChanged, boolean isFirst) throws Exception
	{
		boolean metaclipUpdated = false;
		if (jsonMatchingClip.containsKey("media")) {
			String clipMediaPath = jsonMatchingClip.getJSONObject("media").getString("filePath");
			if (clipMediaPath == null)
				clipMediaPath = "";
			
			int clipSourceMediaID = jsonMatchingClip.getJSONObject("media").getMandatoryInteger("ID");
			
			// Source media already written earlier in this call is skipped, and so are its
			// members.
			if (updatedSourceMediaIDs.contains(clipSourceMediaID))
				return 0;
			
			// Only a non-empty path exactly equal to the job clip's path is updated. A missing
			// path has already been turned into "" and never matches.
			if (!clipMediaPath.isEmpty() && clipMediaPath.equals(clip.getMediaPath())) {
				updateClipSourceMedia(jsonMatchingClip, jsonSourceMedia);
				updatedSourceMediaIDs.add(clipSourceMediaID);
				metaclipUpdated = true;
			}
		}
		
		JSONArray jsonClipMembers = jsonMatchingClip.getJSONArray("members");
		boolean clipIsEmptyDirectory = clip.getClipType().isLightweightDirectory() && getNumLiteMembers(clip) == 0;
		
		// Members of lightweight clips are only walked when the clip is an empty directory
		int numMembersUpdated = 0;
		if (jsonClipMembers != null && (clipIsEmptyDirectory || !clip.isLightweight())) {
			for(int memberIndex=0; memberIndex < jsonClipMembers.size(); memberIndex++) {
				JSONObject jsonClipMember = jsonClipMembers.getJsonObject(memberIndex);
				numMembersUpdated += updateSourceMediaAndReviseMetaclipForClipMatchingMediaPath(clip, jsonSourceMedia, jsonClipMember, updatedSourceMediaIDs, statusChanged, isFirst);
			}
		}
		
		// A metaclip's summary is regenerated only when it is not a holding clip, the status
		// actually changed, and at least one member below it was written.
		if (!ServiceClipType.isHoldingClip(jsonMatchingClip) && statusChanged && numMembersUpdated > 0)
			updateMetaclipStatusWithConflictHandling(jsonMatchingClip, clip.getParams());
		
		return (metaclipUpdated ? 1 : 0) + numMembersUpdated;
	}
	
	/**
	 * Repeats the summary update until it goes through without a RestAPIModifiedException. After
	 * each conflict it waits 25 to 49 ms and works on freshly fetched clip data.
	 */
	private void updateMetaclipStatusWithConflictHandling(JSONObject jsonClip, ServiceMediaParameters params) throws Exception
	{
		boolean updateConflict = false;
		do {
			try {
				if (updateConflict)
					jsonClip = catDVapi.getClipWithMembersAndMetadata(jsonClip.getInteger("ID"));
				generateAndUpdateMetaclipStatus(jsonClip, params);				
				updateConflict = false;
			} catch (RestAPIModifiedException ex) {
				debug("JobContext", "updateMediaMetadata", "Conflict updating metaclip status (will retry): " + ex.getMessage());
				Thread.sleep(25 + (int)(Math.random() * 25));
				updateConflict = true;
			}
		} while(updateConflict);
	}
	
	/**
	 * Tallies member outcomes into complete, failed and other counts, then writes both a readable
	 * status string and the raw counts to the metaclip's source media metadata.
	 */
	private void generateAndUpdateMetaclipStatus(JSONObject jsonMetaclip, ServiceMediaParameters params) throws Exception
	{
		String membersDataParamName = params.getParamName("membersStatus");
		String clipStatusParamName = params.getParamName("status");
		
		int numComplete = 0;
		int numFailed = 0;
		int numOther = 0;
		String jobType = "";
		JSONArray jsonClipMembers = jsonMetaclip.getJSONArray("members");
		
		for(int memberIndex=0; memberIndex < jsonClipMembers.size(); memberIndex++) {
			JSONObject jsonClipMember = jsonClipMembers.getJsonObject(memberIndex);
			JSONObject jsonMemberMedia = jsonClipMember.getJSONObject("media");
			
			logMissingDataToGenerateMetaclipStatus(jsonClipMember, clipStatusParamName);
			
			if (jsonMemberMedia != null && jsonMemberMedia.containsKey("metadata") && jsonMemberMedia.getJSONObject("metadata") != null) {
				JSONObject jsonMemberMetadata = jsonMemberMedia.getJSONObject("metadata");
				
				if (jsonMemberMetadata.containsKey(membersDataParamName)) {
					JSONObject membersStatus = jsonMemberMetadata.getJSONObject(membersDataParamName);
					
					// On a lightweight metaclip each member's summary holds arrays, so their sizes
					// are added. Otherwise the summary holds integer counts, and a missing count
					// is read as 0.
					if (ServiceClipType.isLightweight(jsonMetaclip)) {
						numComplete += membersStatus.containsKey("complete") ? membersStatus.getJSONArray("complete").size() : 0;
						numFailed += membersStatus.containsKey("failed") ? membersStatus.getJSONArray("failed").size() : 0;
						numOther += membersStatus.containsKey("other") ? membersStatus.getJSONArray("other").size() : 0;
					} else {
						numComplete += membersStatus.getInt("complete", 0);
						numFailed += membersStatus.getInt("failed", 0);
						numOther += membersStatus.getInt("other", 0);
					}
				} else if (jsonMemberMetadata.containsKey(clipStatusParamName)) {	
					String memberStatusDetails = jsonMemberMetadata.getString(clipStatusParamName);
					// The status details are split on spaces, with the second token taken as the
					// status and the first as the job type. For example, "Copy complete" counts as
					// complete and sets jobType to Copy, while a value with no space is compared
					// whole.
					String memberStatus = memberStatusDetails.contains(" ") ? memberStatusDetails.split(" ")[1] : memberStatusDetails;
					if (memberStatus.equals("complete"))
						numComplete += 1;
					else if (memberStatus.equals("failed"))
						numFailed += 1;
					else
						numOther += 1;
						
					// Only the first job type found is kept, so members with mixed job types are
					// all reported under that first one.
					if (jobType.isEmpty() && memberStatusDetails.contains(" "))
						jobType = memberStatusDetails.split(" ")[0];
				}
			}
		}
		
		// Nothing is written when no member supplied any status data.
		if (numComplete > 0 || numFailed > 0 || numOther > 0) {
			// Zero counts for other and failed are left out of the string. For example, jobType
			// Copy with 1 other, 0 failed and 3 complete out of 5 members gives "Copy other:1,
			// complete:3 of 5".
			String metaclipStatus = (!jobType.isEmpty() ? (jobType + " ") : "") + (numOther > 0 ? ("other:" + numOther + ", ") : "") + (numFailed > 0 ? ("failed:" + numFailed + ", ") : "") + "complete:" + numComplete + " of " + jsonClipMembers.size();
			JSONObject membersData = new JSONObject();
			membersData.put("complete", numComplete);
			membersData.put("failed", numFailed);
			membersData.put("other", numOther);
			
			debug("generateAndUpdateMetaclipStatus", "metaclip status = " + metaclipStatus);
			
			JSONObject jsonMetaclipSourceMedia = new JSONObject();
			JSONObject jsonMetaclipMetadata = new JSONObject();
			jsonMetaclipMetadata.put(clipStatusParamName, metaclipStatus);
			jsonMetaclipMetadata.put(membersDataParamName, membersData);
			jsonMetaclipSourceMedia.put("metadata", jsonMetaclipMetadata);
			updateClipSourceMedia(jsonMetaclip, jsonMetaclipSourceMedia);
		}
	}
	/**
	 * Only logs why a member will add nothing to the tally, and has no effect on the counts.
	 */
	private void logMissingDataToGenerateMetaclipStatus(JSONObject jsonClipMember, String clipStatusParamName)
	{
		JSONObject jsonMemberMedia = jsonClipMember.getJSONObject("media");
		if (jsonMemberMedia == null) {
			debug("regenerateAndUpdateMetaclipStatus", "jsonMemberMedia null for member [" + jsonClipMember.getInteger("ID") + "] " + jsonClipMember.getString("name"));
		} else if (!jsonMemberMedia.containsKey("metadata") || jsonMemberMedia.getJSONObject("metadata") == null) {
			debug("regenerateAndUpdateMetaclipStatus", "jsonMemberMedia no metadata for member [" + jsonClipMember.getInteger("ID") + "] " + jsonClipMember.getString("name"));
		} else if (!jsonMemberMedia.getJSONObject("metadata").containsKey(clipStatusParamName)) {
			debug("regenerateAndUpdateMetaclipStatus", "jsonMemberMedia no " + clipStatusParamName + " in metadata for member [" + jsonClipMember.getInteger("ID") + "] " + jsonClipMember.getString("name"));
		}
	}
	
	/**
	 * Loaded on first use by the lookup methods below. It stays cached until resetMediaStores sets
	 * it back to null.
	 */
	private List<MediaStore> mediaStores = null; // cached media stores
	public void resetMediaStores()
	{
		mediaStores = null;
	}
	
	/**
	 * Returns the first store, in getMediaStores order, that has a hires path matching mediaPath,
	 * or null if none does.
	 */
	public MediaStore findMediaStoreMatchingMediaPath(String mediaPath) throws Exception
	{
		if (mediaStores == null)
			mediaStores = getMediaStores();

		for(MediaStore mediaStore : mediaStores)
			if (mediaStore.hasHiresPathMatchingMediaPath(mediaPath))
				return mediaStore;
		
		return null;
	}

	/**
	 * Like findMediaStoreMatchingMediaPath, but the store must also have a service path for the
	 * named service.
	 */
	public MediaStore findMediaStoreWithServicePathMatchingMediaPath(String serviceName, String mediaPath) throws Exception
	{
		debug("findMediaStoreWithServicePathMatchingMediaPath", serviceName + ", " + mediaPath);
		if (mediaStores == null)
			mediaStores = getMediaStores();
		
		for(MediaStore mediaStore : mediaStores)
			if (mediaStore.hasHiresPathMatchingMediaPath(mediaPath) && mediaStore.hasServicePath(serviceName))
				return mediaStore;
		
		return null;
	}
	
	/**
	 * Maps each hires path to the first path of its store that has the given target. Stores with
	 * no such path add nothing, and a hires path shared by several stores keeps the value from the
	 * last one.
	 */
	public Map<String, String> getPathMappingsForTarget(String pathTarget) throws Exception
	{
		if (mediaStores == null)
			mediaStores = getMediaStores();

		Map<String, String> pathMappingsWithTarget = new HashMap<>();
		for(MediaStore mediaStore : mediaStores) {
			List<String> hiresPaths = mediaStore.getHiresPaths();
			List<String> pathsWithTarget = mediaStore.getPathsWithTarget(pathTarget);

			for(String hiresPath : hiresPaths)
				if (!pathsWithTarget.isEmpty())
					pathMappingsWithTarget.put(hiresPath, pathsWithTarget.get(0));
		}
		
		return pathMappingsWithTarget;
	}
	
	/**
	 * Returns mediaPath itself when it is writable. Otherwise it finds the store whose hires root
	 * matches the path and asks that store for another writable hires root, excluding the matching
	 * one. The matched root and the writable root are then passed to Util.replacePathRoot. It
	 * returns "" when no store, root or writable alternative is found.
	 */
	public String getWritablePath(String mediaPath) throws Exception
	{
		String writablePath = "";
		if (Util.pathIsWritable(mediaPath))
			writablePath = mediaPath;
		else {
			MediaStore mediaStore = findMediaStoreMatchingMediaPath(mediaPath);
			String pathRootMatchingMediaPath = (mediaStore != null) ? mediaStore.getHiresPathMatchingMediaPath(mediaPath) : "";
			if (mediaStore != null && !pathRootMatchingMediaPath.isEmpty()) {
				String[] excludedPaths = { pathRootMatchingMediaPath };
				String writablePathRoot = mediaStore.getWritableHiresPathExcluding(excludedPaths);
				if (!writablePathRoot.isEmpty())
					writablePath = Util.replacePathRoot(mediaPath, pathRootMatchingMediaPath, writablePathRoot);
			}
		}
		
		return writablePath;
	}
	
	/**
	 * The checks are ordered, and the first one that applies decides the error: not found,
	 * excluded, oversized metaclip, skipped lightweight clip with files, then missing media path.
	 * A null result means the clip can be processed.
	 */
	public ArchiveError checkCanBeProcessed(ServiceClip clip)
	{
		ArchiveError error = null;
		
		if (clip.isClipNotFound()) {
			error = ArchiveError.createClipNotFound(clip);
		} else if (clip.isClipExcluded()) {
			error = ArchiveError.createClipExcluded(clip, clip.getClipType().getData());
		} else if (clip.isOutsizedMetaclip()) {
			error = new ArchiveError(JobError.ERROR_METACLIP_SIZE_THRESHOLD_EXCEEDED, "( " + clip.getNumMembers() + "members > " + serviceConfig.getMetaclipSizeThreshold() + " max)", clip);
		} else if (ServiceClip.skipLightweight && clip.isLightweight() && clip.hasFiles()) {
			error = new ArchiveError(JobError.ERROR_SKIPPED_AS_LIGHTWEIGHT_NOT_SUPPORTED, clip);
		} else if (clip.isMissingMediaPath()) {
			error = ArchiveError.createClipMissingMediaPath(clip);
		}
		
		return error;
	}
	
	@Override
	public JobError createRunJobClipNotFoundError(ServiceClip clip)
	{
		return ArchiveError.createRunJobClipNotFound(clip);
	}
	
	/**
	 * Tags every debug message from this class with the class name before passing it to the
	 * three-argument debug method.
	 */
	private void debug(String methodName, String message)
	{
		debug("ArchiveJobContext", methodName, message);
	}
}
