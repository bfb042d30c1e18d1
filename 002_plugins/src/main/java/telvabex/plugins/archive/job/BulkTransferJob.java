/*
 * Runs one parent job that moves the files of many child clip jobs as a single bulk transfer, and
 * leaves the service-specific steps to subclasses. On a fresh run it fetches the child jobs page
 * by page, then maps and checks each incomplete child. Folders are sent at once, the other files
 * are gathered into jobIdToArchivables, and transferObjects is called. Children that fail their
 * checks are counted as excluded, and their IDs are saved in the job data. When the service can
 * resume, the saved exclusions are reloaded and the remaining children are added back before
 * resumeTransferObjects. The inner listener uses mappableMediaIDsToJobIDs to tie each file's
 * progress to its child job, and reports the bulk result with partial-success counts.
 */
package telvabex.plugins.archive.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import telvabex.plugins.archive.ArchiveException;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.BulkArchiveTransferListener;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public abstract class BulkTransferJob extends BulkArchiveJob {

	/**
	 * Keyed by child job ID, and the TreeMap keeps the entries in ascending ID order. Its size is
	 * the number of files the transfer handles and the total used in partial-success messages.
	 */
	protected final Map<Integer, ServiceMediaFile> jobIdToArchivables = new TreeMap<>();
	/**
	 * Lets listener callbacks, which get only a media file, find the child job that owns it. It is
	 * filled together with jobIdToArchivables.
	 */
	protected final Map<String, Integer> mappableMediaIDsToJobIDs = new HashMap<>();
	/**
	 * Replaced during a resume when saved exclusions exist, so the excluded counts carry over from
	 * the earlier run.
	 */
	protected BulkTransferJobListener bulkTransferListener = new BulkTransferJobListener();

	/**
	 * Called first for each incomplete child on a fresh run. An ArchiveException from this hook or
	 * the next two sends the child to markAsComplete or to excludeChildJob.
	 */
	abstract void mapFilePath(ArchiveJob childJob) throws Exception;
	
	abstract void verifyFileCanBeTransferredNow(ArchiveJob childJob) throws Exception;
	
	/**
	 * When true, a failed check counts as success: the child is reported complete with the error
	 * attached and is not excluded.
	 */
	abstract boolean isSkippedAndCanMarkComplete(JobError jobError);
	
	/**
	 * Called only for lightweight directory clips. Afterwards the child counts as
	 * excluded-complete and never enters jobIdToArchivables.
	 */
	abstract void transferFolder(ArchiveJob childJob) throws Exception;
	
	/**
	 * Reached only when at least one archivable is left after checks.
	 */
	abstract void transferObjects();
	
	/**
	 * Default for services that cannot resume. run reaches it only when archive.canResume(this) is
	 * true, so a service that can resume must override it.
	 */
	protected void resumeTransferObjects() {
		String serviceName = jobContext.getArchiveServiceConfig().getName();
		throw new UnsupportedOperationException(serviceName + " does not support resume transfer");
	}
	
	public BulkTransferJob(String jobType, String description, ArchiveServiceConfig archiveServiceConfig,int userId) {
		super(jobType, description, archiveServiceConfig, userId);
	}
	
	@Override
	public void run() throws Exception {
		debug("run", "Bulk job ID = " + getId());
		// Running a bulk job that is already complete does nothing.
		if(getStatusCode() == STATUS_CODE_COMPLETE) {
			debug("run", "Bulk job [ " + getId() + " ] already completed");
			return;
		}
		if(archive.canResume(this)) {
			loadAndResumeTransferObjects();
		} else {
			loadAndTransferObjects();
		}
	}
	
	public void loadAndResumeTransferObjects() throws Exception {
		// Rebuilds the listener from the excludedJobIDs JSON written by updateJobDataWithExcluded,
		// so children excluded earlier stay out of this run.
		bulkTransferListener = (getJobData().containsKey("excludedJobIDs")) ?
				new BulkTransferJobListener(getJobData().getJSONObject("excludedJobIDs")) :
				new BulkTransferJobListener();
		
		List<Integer> excludedJobIDs = bulkTransferListener.getExcludedJobIDs();
		List<Job> allChildJobs = getChildJobs();
		// Keeps children whose ID is not in the excluded list. For example, children 1 to 5 with 2
		// and 4 excluded leaves 1, 3 and 5.
		List<Job> includedChildJobs = allChildJobs.stream().filter(child -> excludedJobIDs.stream()
				.noneMatch(Integer.valueOf(child.getId())::equals)).collect(Collectors.toList());
		assert (includedChildJobs.size() == allChildJobs.size() - excludedJobIDs.size());
		for(Job childJob : includedChildJobs) {
			addJobClipToArchivables((ArchiveJob)childJob);
			// Completed children are still added, so totals include them. They are counted
			// complete only if not already counted excluded-complete, so no child is counted
			// twice.
			if(childJob.isComplete() &&
				!bulkTransferListener.getExcludedCompleteJobIDs().contains(childJob.getId())) {
				bulkTransferListener.isComplete(childJob.getId());
			}
		}
		debug("loadAndResumeTransferObjects","Bulk job [" + getId() + "] num archivables = " + jobIdToArchivables.size());
		resumeTransferObjects();
	}
	
	public void loadAndTransferObjects() throws Exception {
		List<Job> childJobs = getChildJobs();
		for(Job childJob : childJobs) {
			addOrExcludeChildJob((ArchiveJob)childJob);
		}
		// Exclusions are saved before the transfer starts, so a later resume skips the same
		// children.
		if(bulkTransferListener.getNumExcluded() > 0) {
			updateJobDataWithExcluded();
		}
		int numToTransfer = jobIdToArchivables.size();
		debug("loadAndTransferObjects","" + getJobType() + " job [" + getId() + "] num archivables = " + jobIdToArchivables.size());
		// Nothing to send and every child was already complete or skipped as complete.
		// bulkProgressComplete still reports failure if any failure was recorded.
		if(numToTransfer == 0 &&
					bulkTransferListener.getNumExcludedComplete() == childJobs.size()) {
			bulkTransferListener.bulkProgressComplete();
		} else if(numToTransfer == 0) {
			JobError jobError = new JobError("Some files failed file checks, see child jobs for details");
			jobError.isFatal(bulkTransferListener.getNumExcludedRetryable() == 0);
			bulkTransferListener.bulkProgressFailure(jobError);
		} else {
			// Each child should now be either archivable or excluded. For example, 10 children
			// with 7 archivable and 2 excluded leaves one unaccounted for, so the run stops.
			if(childJobs.size() > numToTransfer + bulkTransferListener.getNumExcluded()) {
				throw new Exception("Unexpected job failure");
			}
			transferObjects();
		}
	}
	
	/**
	 * Fetches 100 jobs at a time until a page comes back short. For 250 children that means
	 * offsets 0, 100 and 200; exactly 200 children costs one extra, empty fetch.
	 */
	private List<Job> getChildJobs() throws Exception{
		int offset = 0;
		int jobsPerPage = 100;
		List<Job> childJobsBatch;
		List<Job> childJobs = new ArrayList<Job>();
		do {
			childJobsBatch = getChildJobs(offset, jobsPerPage);
			childJobs.addAll(childJobsBatch);
			offset += jobsPerPage;
		} while(childJobsBatch.size() == jobsPerPage);
		return childJobs;
	}
	
	protected List<Job> getChildJobs(int offset, int jobsPerPage) throws Exception {
		return jobContext.findChildJobs(getId(), offset, jobsPerPage);
	}
	
	/**
	 * Puts each child in exactly one place: excluded-complete, archivable, or excluded. Only
	 * ArchiveException is caught here; any other exception ends the whole run.
	 */
	protected void addOrExcludeChildJob(ArchiveJob childJob) throws Exception {
		ServiceClip childClip = childJob.getClip();
		try {
			if(childJob.isComplete()) {
				bulkTransferListener.isExcludedComplete(childJob.getId());
			} else {
				mapFilePath(childJob);
				verifyFileCanBeTransferredNow(childJob);
				// A lightweight directory is sent right away instead of joining the bulk set.
				if(childClip.getClipType().isLightweightDirectory()) {
					transferFolder(childJob);
					bulkTransferListener.isExcludedComplete(childJob.getId());
				} else {
					addJobClipToArchivables(childJob);
				}
			}
		} catch (ArchiveException aex) {
			if(isSkippedAndCanMarkComplete(aex.getError())) {
				markAsComplete(childJob, aex.getError());
			} else {
				excludeChildJob(childJob, aex);
			}
		}
	}
	
	/**
	 * A repeated mappable ID overwrites the earlier job ID, so progress for that file then goes
	 * only to the later job.
	 */
	protected void addJobClipToArchivables(ArchiveJob childJob) {
		ServiceClip childClip = childJob.getClip();
		jobIdToArchivables.put(childJob.getId(), childClip);
		mappableMediaIDsToJobIDs.put(childClip.getMappableID(), childJob.getId());
	}
	
	/**
	 * Sends 100% and then "Job complete" with the error attached, so the child shows as done along
	 * with the reason it was skipped.
	 */
	protected void markAsComplete(Job childJob, JobError jobError) throws Exception {
		jobListener.jobProgressChanged(jobContext, childJob, new JobEvent(100));
		jobListener.jobProgressChanged(jobContext, childJob, new JobEvent("Job complete", jobError));
		bulkTransferListener.isExcludedComplete(childJob.getId());
	}
	
	/**
	 * Errors that are not ArchiveException are wrapped in a new JobError. Every exclusion counts
	 * as failed, and non-fatal ones also count as retryable, which later decides whether the bulk
	 * failure is fatal.
	 */
	protected void excludeChildJob(ArchiveJob childJob, Throwable ex) {
		JobError jobError = (ex instanceof ArchiveException) ?
				((ArchiveException)ex).getError() :
				new JobError(ex);
		
		bulkTransferListener.isExcludedFailed(childJob.getId());
		if(!jobError.isFatal()) {
			bulkTransferListener.isExcludedRetryable(childJob.getId());
		}
		jobListener.handleError(jobContext, childJob, jobError);
	}
	
	protected void updateJobDataWithExcluded() throws Exception {
		JSONObject jsonJobData = new JSONObject();
		jsonJobData.put("excludedJobIDs", bulkTransferListener.getExcludedJobIDsAsJSON());
		jobContext.updateJobData(getId(), jsonJobData);
	}
	
	/**
	 * Callback sink for the transfer. Its overridden callbacks print checked exceptions and
	 * rethrow them as RuntimeException.
	 */
	protected class BulkTransferJobListener extends BulkArchiveTransferListener {
		
		BulkTransferJobListener(){
			super();
		}
		
		BulkTransferJobListener(JSONObject jsonExcludedJobIDs){
			super(jsonExcludedJobIDs);
		}

		@Override
		public void keyUpdated(ServiceMediaFile serviceMediaFile, String key) {
			try {
				jobContext.updateClipArchiveKey((ServiceClip)serviceMediaFile, serviceMediaFile.getParams().getServiceType(), key);
			} catch(Exception ex){
	            ex.printStackTrace();
	            throw new RuntimeException("Failed to update archive key for clip: " + ex.getMessage());
			}			
		}
		
		@Override
		public void progressChanged(ServiceMediaFile serviceMediaFile, JobEvent jobEvent) {
			try {
				// The media file must have been registered by addJobClipToArchivables. An unknown
				// ID fails on unboxing and comes out as the RuntimeException below.
				int jobID = (mappableMediaIDsToJobIDs.get(serviceMediaFile.getMappableID()));
				ClipArchiveJob archiveJob = (ClipArchiveJob)jobContext.findJobById(jobID);
				// For Move jobs, a finished copy triggers a purge of the source clip. The job is
				// set back to running first, and completion is then reported with the purge error,
				// if any, in place of the original event.
				if (jobEvent.getEventType().equals("Job complete") && archiveJob.getJobType().equals("Move")) {
					archiveJob.setStatus(STATUS_CODE_RUNNING);
					JobError purgeError = archiveJob.purgeClipForMove(archiveJob.getClip(), jobContext, archive);
					jobListener.jobProgressChanged(jobContext, archiveJob, new JobEvent("Job complete", purgeError));
				} else {
					jobListener.jobProgressChanged(jobContext, archiveJob, jobEvent);
				}
				// These counters feed bulkProgressComplete and the partial-success numbers.
				if(jobEvent.getEventType().equals("Job complete")) {
					isComplete(jobID);
				}
				if(jobEvent.getEventType().equals("Job failed")) {
					isFailed(jobID, jobEvent.getError());
				}
				jobContext.updateJobLastModifiedDatePeriodically(BulkTransferJob.this);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException("Failed to bulk update archive component progress: " + ex.getMessage());
			}
		}
		
		@Override
		public void bulkProgressChanged(JobEvent jobEvent) {
			try {
				if (jobEvent.getEventType().equals("Job complete")) {
					bulkProgressComplete();
				} else if (jobEvent.getEventType().equals("Job failed")) {
					bulkProgressFailure(jobEvent.getError());
				} else {
					jobListener.jobProgressChanged(jobContext, BulkTransferJob.this, jobEvent);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException("Failed to update bulk archive progress: " + ex.getMessage());
			}
		}
		
		/**
		 * A failure among either the transferred or the excluded children turns completion into a
		 * failure with an empty message. It is fatal only when no failure is retryable.
		 */
		public void bulkProgressComplete() throws Exception {
			if(getNumFailed() > 0 || getNumExcludedFailed() > 0) {
				JobError jobError = new JobError("");
				jobError.isFatal(getNumRetryable() == 0);
				bulkProgressFailure(jobError);
			} else {
				jobListener.jobProgressChanged(jobContext, BulkTransferJob.this, (new JobEvent("Job complete")));
			}
		}
		
		public void bulkProgressFailure(JobError jobError) throws Exception {
			bulkProgressFailure(jobError, new HashMap<Integer, String>());
		}
		
		public void bulkProgressFailure(JobError jobError, Map<Integer, String> childJobErrors) throws Exception {
			// The count is succeeded = excluded-complete + complete, and total = excluded +
			// archivables. For example, 2 + 5 of 3 + 8 gives "Partial success [7 of 11]".
			if(getNumExcludedComplete() > 0 || getNumComplete() > 0) {
				int succeeded = getNumExcludedComplete() + getNumComplete(),
					total = getNumExcluded() + jobIdToArchivables.size();
				jobError.addMessagePrefix("Partial success [" + succeeded + " of " + total + "]");
			}
			jobError.setChildErrors(childJobErrors);
			jobListener.jobProgressChanged(jobContext,
					BulkTransferJob.this,
					new JobEvent(jobError));
		}
		
		/**
		 * Uses float to avoid integer division. For example, 1 excluded-complete plus 6 successes,
		 * out of 2 excluded plus 10 files, gives 7/12 → 58. Equal counts return exactly 100.
		 */
		public int getPercentComplete(int numArchiveSuccess, int numArchiveFiles) {
			float succeeded = getExcludedCompleteJobIDs().size() + numArchiveSuccess,
					total = getNumExcluded() + numArchiveFiles;
			if(succeeded == total) {
				return 100;
			} else {
				return Math.round((succeeded/total)*100);
			}
		}
	}
	
	/**
	 * Log lines are tagged with the name of the concrete subclass.
	 */
	protected void debug(String method, String message) {
		jobContext.getArchiveServiceConfig().debug(this.getClass().getSimpleName(), method, message);
	}
	
}
