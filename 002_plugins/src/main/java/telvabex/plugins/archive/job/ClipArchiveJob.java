/*
 * Models one clip's archive, restore, purge, delete or move job. The job ID, parent ID and user ID
 * are kept inside the clip's ArchiveParameters, so the job and the clip metadata stay in step. One
 * constructor copies an incoming clip and gives it the caller's parameters; the other takes an
 * existing clip together with a status. Both record the file size, and the member position for
 * lightweight members, in the job data. reviseClipMediaParameters updates dates, counters, purge
 * and delete flags, and history on status changes, and getClipSourceMediaJson exposes the result.
 * handleError lets subclasses turn a skippable error into completion.
 */
package telvabex.plugins.archive.job;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobListener;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public abstract class ClipArchiveJob extends ArchiveJob {
	
	/**
	 * When true, handleError reports the job complete with the error attached instead of failing
	 * it.
	 */
	abstract public boolean isSkippedAndCanMarkComplete(JobError jobError);

	public ClipArchiveJob(String jobType, ArchiveServiceConfig archiveServiceConfig, ArchiveParameters archiveParameters, ServiceClip jobClip, int userId) {
		// The description starts empty and is set by updateDescription at the end.
		super(jobType, "", archiveServiceConfig, userId, jobClip.getClipID(), jobClip.getMemberIndex());

		// Copies the clip's fields into a new clip. The ArchiveParameters built here are replaced
		// later by the caller's archiveParameters.
		clip = new ServiceClip(clipId, memberIndex, jobClip.getClipName(), jobClip.getClipType(),
				jobClip.getSourceMediaID(), jobClip.getMediaPath(), jobClip.getMD5(),
				new ArchiveParameters(archiveServiceConfig.getType()));
		clip.setMetaclipID(jobClip.getMetaclipID());
		clip.setMetaclipMediaPath(jobClip.getMetaclipMediaPath());
		clip.setNumMembers(0);

		JSONObject jobData = new JSONObject();
		jobData.put("File size", jobClip.getFileSize());

		if(jobClip.isLightweightMember()) {
			jobData.put("Clip Position", memberIndex);
		}

		updateJobData(jobData);

		archiveParameters.setUserId(userId);
		// The ID stays 0 until setId writes the assigned ID into the params, which is where getId
		// reads it.
		archiveParameters.setJobId(0);
		clip.setParams(archiveParameters);
		updateDescription();
	}

	/**
	 * Takes the given clip object itself rather than a copy, and writes the user ID into its
	 * params.
	 */
	public ClipArchiveJob(String jobType, int statusCode, String statusDescription, ArchiveServiceConfig archiveServiceConfig, ServiceClip clip, int userId) {
		super(jobType, "", archiveServiceConfig, userId, clip.getClipID(), clip.getMemberIndex());
		this.clip = clip;
		this.clip.getParams().setUserId(userId);
		this.clip.setNumMembers(0);
		JSONObject jobData = new JSONObject();
		// Keeps a file size already present in the job data.
		if (!getJobData().containsKey("File size")) {
			jobData.put("File size", clip.getFileSize());
		}
		if(clip.isLightweightMember()) {
			jobData.put("Clip Position", clip.getMemberIndex());
		}
		// Skips updateJobData when there is nothing to add.
		if(!jobData.isEmpty()) {
			updateJobData(jobData);
		}
		setStatus(statusCode, statusDescription, "");
		updateDescription();
	}

	/**
	 * Builds text such as Archive "Intro" to Store/G when the account is empty and the grouping is
	 * G; empty parts are left out. Job types other than archive, restore and delete get only the
	 * type and the quoted name.
	 */
	public void updateDescription() {
		ArchiveParameters clipArchiveParams = (ArchiveParameters)clip.getParams();
		String jobDestination = "";
		String direction = "";
		if(isArchiveJob() || isRestoreJob() || isDeleteJob()) {
			jobDestination = clipArchiveParams.getServiceName() +
					(!clipArchiveParams.getAccountIdentifier().isEmpty() ? 
							"/" + clipArchiveParams.getAccountIdentifier() : "") +
					(!clipArchiveParams.getGrouping().isEmpty() ?
							"/" + clipArchiveParams.getGrouping() : "");
			direction = isArchiveJob() ?  " to " : " from ";
		}
		setDescription(jobType + " \"" + clip.getClipName() + "\"" + direction + jobDestination);
	}

	@Override
	public ServiceClip getClip() {
		return clip;
	}

	@Override
	public int getUserId() {
		return clip.getParams().getUserId();
	}

	@Override
	public JSONObject getJobData() {
		return jobData;
	}

	/**
	 * The ID lives in the clip params, so getId and the clip metadata always agree.
	 */
	@Override
	public void setId(int id) {
		clip.getParams().setJobId(id);
	}

	@Override
	public int getId() {
		return clip.getParams().getJobId();
	}

	/**
	 * A null parent is ignored. Otherwise the parent ID is written to both the job and the clip
	 * params.
	 */
	public void setParent(Job parent) {
		if(parent != null) {
			setParentJobId(parent.getId());
			clip.getParams().setParentJobId(parent.getId());
		}
	}

	@Override
	public void reviseClipMediaParameters(String userName, boolean statusChanged, JobError errorDetails) throws Exception {
		ArchiveParameters params = (ArchiveParameters)clip.getParams();
		String errMsg = (errorDetails != null) ? errorDetails.getMessageNoContext() : "";
		long nowInMillis = Calendar.getInstance().getTimeInMillis();
		// The timestamp is refreshed on every call, even when the status has not changed.
		params.setDate((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(nowInMillis));
		// When the job is complete, update media properties which are contingent on the job success
		if(statusChanged && getStatusCode() == STATUS_CODE_COMPLETE) {
			// Move jobs leave the purge flag alone because the source is purged after the copy
			// completes.
			if(isArchiveJob()) {
				params.setDateLastArchived(params.getDate());
				params.setNumArchives(params.getNumArchives()+1);
				params.isDeleted(false);
				if(!isMoveJob()) {
					params.isPurged(false);
				}
			} else if(isRestoreJob()) {
				params.setDateLastRestored(params.getDate());
				// The clip counts as unpurged only when it was restored to its default location.
				if(getDataRestoreLocationOverride().isEmpty()) {
					params.isPurged(false);
				}
				// A restored clip implies at least one archive exists.
				if(params.getNumArchives() == 0) {
					params.setNumArchives(1);
				}
			} else if(isPurgeJob()) {
				params.isPurged(true);
				// Only the first purge error is kept.
				if(!errMsg.isEmpty() && params.getPurgeError().isEmpty()) {
					params.setPurgeError(errMsg);
				}
			} else if(isDeleteJob()) {
				params.isDeleted(true);
				if(!errMsg.isEmpty() && params.getDeleteError().isEmpty()) {
					params.setDeleteError(errMsg);
				}
			}
		} else if(statusChanged && getStatusCode() == STATUS_CODE_QUEUED) {
			// Re-queuing clears the old purge and delete errors.
			params.setPurgeError("");
			params.setDeleteError("");
		} else if(statusChanged &&
				(getStatusCode() == STATUS_CODE_WAITING || getStatusCode() == STATUS_CODE_FAILED) &&
				isPurgeJob() &&
				getClip().fileExists()) {
			// A purge that waits or fails while the file still exists leaves the clip unpurged.
			params.isPurged(false);
		}
		params.setLocation(params.getLocation());
		if(statusChanged) {
			// For example, an archive gets its status description followed by " to " and the
			// archive location. A restore uses the restore location instead. Purge and delete get
			// the status alone.
			String update = (isPurgeJob() || isDeleteJob()) ?
					getDefaultStatusDescription() :
					getDefaultStatusDescription() + " to " + (isArchiveJob() ? params.getLocation() : params.getRestoreLocation());
			params.addHistoryEntry(params.getDate(), userName, update, errMsg);
			if(getStatusCode() == STATUS_CODE_WAITING) {
				// Keeps repeated waits from piling up in the history.
				params.removeDuplicateWaitFromHistory(jobType, errMsg);
			}
		}
		if(statusChanged && isArchiveJob() && getStatusCode() == STATUS_CODE_COMPLETE) {
			params.saveLastArchived();
		}
	}

	@Override
	public JSONObject getClipSourceMediaJson() {
		JSONObject jsonClipMedia = new JSONObject();
		String clipArchiveStatus = ((ArchiveParameters)clip.getParams()).generateClipArchiveStatus(getJobType(), getStatusCode());
		jsonClipMedia.put("archiveStatus", clipArchiveStatus);
		JSONObject jsonMetadata = clip.getParams().toJSONObject();
		jsonClipMedia.put("metadata", jsonMetadata);
		return jsonClipMedia;
	}

	/**
	 * A null error does nothing. Exceptions from the listener are printed and swallowed, so the
	 * caller never sees them.
	 */
	protected void handleError(JobContext jobContext, JobListener jobListener, JobError jobError) {
		if(jobError != null) {
			try {
				if(isSkippedAndCanMarkComplete(jobError)) {
					jobListener.jobProgressChanged(jobContext, this, new JobEvent(100));
					jobListener.jobProgressChanged(jobContext, this, new JobEvent("Job complete", jobError));
				} else {
					jobListener.handleError(jobContext, this, jobError);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
