/*
 * Base job that holds all Job state in fields, leaving only the service type and run() to
 * subclasses. A new job starts queued, with creation and update times equal to construction time
 * and an empty job data object. Status text is regenerated from the code through JobHelper on
 * every change. Readiness is kept in job data: a not-ready reason is stored under
 * DATA_NOT_READY_MESSAGE, and its presence alone decides isReadyToRun. The error, child-job and
 * clip media hooks do nothing here.
 */
package telvabex.plugins.job;

import java.util.Map;

import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public abstract class JobImpl implements Job {
	/**
	 * Stays 0 until setId is called.
	 */
	protected int id;
	protected int statusCode;
	protected String status;

	protected String jobType;
	protected long dateCreated;
	protected long dateLastUpdated;
	protected String description;
	/** job priority **/
	protected int priority = 1;
	protected int percentComplete;
	protected int userId;
	protected Integer clipId = null;
	protected Integer memberIndex = null;
	protected ServiceClip clip = null;

	protected Integer parentJobId = null;
	protected String allocatedToService = null;
	protected Long dateAllocated = null;
	protected JSONObject jobData;

	public JobImpl(String jobType, String description, int userId, Integer clipId, Integer memberIndex) {
		this.jobType = jobType;
		this.description = description;
		this.statusCode = STATUS_CODE_QUEUED;
		this.status = STATUS_QUEUED;
		this.dateCreated = System.currentTimeMillis();
		this.dateLastUpdated = this.dateCreated;
		this.userId = userId;
		this.clipId = clipId;
		this.memberIndex = memberIndex;

		this.jobData = new JSONObject();
	}

	public abstract String getServiceType();

	@Override
	public void setId(int jobID) {
		this.id = jobID;
	}

	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public String getJobType() { return jobType; }

	@Override
	public boolean hasChildJobs() { return false; }

	@Override
	public int getUserId() {
		return this.userId;
	}

	@Override
	public Integer getClipId() {
		return clipId;
	}

	@Override
	public Integer getMemberIndex() {
		return memberIndex;
	}

	@Override
	public ServiceClip getClip() {
		return clip;
	}

	@Override
	public void setParentJobId(Integer parentJobId) { this.parentJobId = parentJobId; }

	@Override
	public Integer getParentJobId() { return parentJobId; }

	@Override
	public void setDateCreated(long ts) {
		this.dateCreated = ts;
	}

	@Override
	public long getDateCreated() {
		return dateCreated;
	}

	@Override
	public void setDateLastUpdated(long ts) {
		this.dateLastUpdated = ts;
	}

	@Override
	public long getDateLastUpdated() {
		return dateLastUpdated;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	/** queued, running, complete, cancelled, etc. */
	public void setStatus(int statusCode) {
		setStatus(statusCode, "", "");
	}

	/**
	 * The status string is rebuilt on every call, so code 4 with empty details on job type
	 * "Restore" gives "Restore complete".
	 */
	public void setStatus(int statusCode, String statusDetails, String failReason) {
		this.statusCode = statusCode;
		this.status = Job.JobHelper.generateStatusDetails(getJobType(), statusCode, statusDetails, failReason);
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	/** update the percent of the job complete **/
	public void setPercentComplete(int percentComplete) {
		this.percentComplete = percentComplete;
	}

	@Override
	public int getPercentComplete() {
		return percentComplete;
	}

	@Override
	public void setAllocatedToService(String sessionUID) {
		this.allocatedToService = sessionUID;
	}

	@Override
	public String getAllocatedToService() {
		return this.allocatedToService;
	}

	@Override
	public void setDateAllocated(Long timeMs) {
		this.dateAllocated = timeMs;
	}

	@Override
	public Long getDateAllocated() {
		return this.dateAllocated;
	}

	public void setJobData(JSONObject jobData) {
		this.jobData = jobData;
	}

	/**
	 * Merges into the current job data, overwriting keys with the same name and keeping all
	 * others.
	 */
	public void updateJobData(JSONObject newJobData) {
		for (Map.Entry entry: newJobData.entrySet()) {
			jobData.put((String)entry.getKey(), entry.getValue());
		}
	}

	@Override
	public JSONObject getJobData() { return jobData; }

	@Override
	public String getLockID() {
		// String concatenation turns a null clipId into "null", so all jobs without a clip share
		// one lock ID.
		return "" + clipId;
	}

	@Override
	public void updateDataFromError(JobError error) {
	}

	@Override
	public JobError getError() { return null; }

	@Override
	public void reviseClipMediaParameters(String userName, boolean statusChanged, JobError error) {
		// Default implementation does nothing.
	}

	@Override
	public JSONObject getClipSourceMediaJson() {
		return new JSONObject();
	}

	/**
	 * Readiness also drives status. Not ready sets WAITING; ready sets QUEUED whatever the status
	 * was before, including RUNNING.
	 */
	public void isReadyToRun(boolean ready, String notReadyMessage) {
		if (!ready) {
			setStatus(STATUS_CODE_WAITING);
			getJobData().put(DATA_NOT_READY_MESSAGE, notReadyMessage);
		}
		else {
			getJobData().remove(DATA_NOT_READY_MESSAGE);
			setStatus(STATUS_CODE_QUEUED);
		}
	}

	public boolean isReadyToRun() {
		return !getJobData().containsKey(DATA_NOT_READY_MESSAGE);
	}

	/**
	 * Only the value "yes" under DATA_WAITING_FOR_COMPLETION counts; DATA_TIMED_OUT is not read
	 * here.
	 */
	public boolean hasTimedOut() {
		return getJobData().getString(DATA_WAITING_FOR_COMPLETION, "").equals("yes");
	}

	public abstract void run(JobContext jobContext, JobListener jobListener, ServiceState serviceState);
}
