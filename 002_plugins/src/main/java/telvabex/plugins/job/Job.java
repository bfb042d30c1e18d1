/*
 * Contract for a queued unit of work on a clip: identity, parent link, timing, priority, status,
 * progress, service allocation, free-form JSON job data and error reporting, plus run(), which
 * executes the job against a context and a listener. String constants name keys inside job data
 * and the fields of a serialized job and its result, and each status code has a matching display
 * word. Default methods derive completion, failure and top priority from the status code and
 * priority. JobHelper turns a code and optional details into a readable status line.
 */
package telvabex.plugins.job;

import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public interface Job {
	/**
	 * Key whose presence in job data marks the job as not ready; JobImpl stores the waiting reason
	 * under it.
	 */
	public static final String DATA_NOT_READY_MESSAGE = "notReadyMessage";
	public static final String DATA_FILE_SIZE = "File size";
	public static final String DATA_PRODUCTION_GROUP = "Production group";
	public static final String DATA_NUM_RETRIES = "Number of retries";
	public static final String DATA_MAX_RETRIES = "Max retries";
	public static final String DATA_TIMED_OUT = "Job timed out";

	/**
	 * JobImpl reports a timeout when this job-data key holds "yes".
	 */
	public static final String DATA_WAITING_FOR_COMPLETION = "Waiting for completion";

	public static final String DATA_CLIP_POS = "Clip Position";

	/**
	 * JobHelper maps codes 1 to 6 to the display strings below. Code 0 has no word, so its default
	 * description is the job type followed by a space.
	 */
	public static final int STATUS_CODE_UNKNOWN = 0;
	public static final int STATUS_CODE_QUEUED = 1;
	public static final int STATUS_CODE_RUNNING = 2;
	public static final int STATUS_CODE_WAITING = 3;
	public static final int STATUS_CODE_COMPLETE = 4;
	public static final int STATUS_CODE_FAILED = 5;
	public static final int STATUS_CODE_CANCELLED = 6;

	public static final String STATUS_QUEUED = "Queued";
	public static final String STATUS_RUNNING = "Running";
	public static final String STATUS_WAITING = "Waiting";
	public static final String STATUS_COMPLETE = "Complete";
	public static final String STATUS_FAILED = "Failed";
	public static final String STATUS_CANCELLED = "Cancelled";

	public static final String FIELD_ID = "ID";
	public static final String FIELD_JOB_TYPE = "jobType";
	public static final String FIELD_USER_ID = "userID";
	public static final String FIELD_CLIP_ID = "clipID";
	public static final String FIELD_MEMBER_INDEX = "memberIndex";
	public static final String FIELD_PARENT_JOB_ID = "parentJobID";
	public static final String FIELD_CREATED_DATE = "createdDate";
	public static final String FIELD_LAST_MODIFIED_DATE = "lastModifiedDate";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_PRIORITY = "priority";
	public static final String FIELD_STATUS_CODE = "statusCode";
	public static final String FIELD_STATUS = "status";
	public static final String FIELD_PERCENT_COMPLETE = "percentComplete";
	public static final String FIELD_SERVICE_TYPE = "serviceType";
	public static final String FIELD_ALLOCATED_TO_SERVICE = "allocatedToService";
	public static final String FIELD_ALLOCATED_DATE = "allocatedDate";
	public static final String FIELD_DATA = "data";
	public static final String RESULT_FIELD_ID = "ID";
	public static final String RESULT_FIELD_JOB_ID = "jobID";
	public static final String RESULT_FIELD_SUCCEEDED = "succeeded";
	public static final String RESULT_FIELD_CREATED_DATE = "createdDate";
	public static final String RESULT_FIELD_OUTPUT = "output";

	public void setId(int id);
	public int getId();
	public String getJobType();
	public boolean hasChildJobs();
	public int getUserId();
	public Integer getClipId();
	public Integer getMemberIndex();
	public ServiceClip getClip();
	public void setParentJobId(Integer parentJobId);
	public Integer getParentJobId();
	public void setDateCreated(long ts);
	public long getDateCreated();
	public void setDateLastUpdated(long ts);
	public long getDateLastUpdated();
	public void setDescription(String description);
	public String getDescription();
	public void setPriority(int priority);
	public int getPriority();
	/**
	 * Priority 4 is the only value counted as highest; JobImpl starts jobs at 1.
	 */
	public default boolean hasHighestPriority() { return getPriority() == 4; }
	public void setStatus(int statusCode);
	public void setStatus(int statusCode, String statusDescription, String errorMessage);
	public int getStatusCode();
	public String getStatus();
	public void setPercentComplete(int percent);
	public int getPercentComplete();
	public String getServiceType();

	public void setAllocatedToService(String sessionUID);
	public String getAllocatedToService();
	public void setDateAllocated(Long timeMs);
	public Long getDateAllocated();

	public void setJobData(JSONObject jobData);
	public void updateJobData(JSONObject jobData);
	public JSONObject getJobData();

	public String getLockID();

	public void updateDataFromError(JobError error);
	public JobError getError();

	public void reviseClipMediaParameters(String userName, boolean statusChanged, JobError error) throws Exception;
	public JSONObject getClipSourceMediaJson();

	/**
	 * Setter-style overload that records readiness, plus the reason when the job is not ready.
	 */
	public void isReadyToRun(boolean ready, String message);
	public boolean isReadyToRun();
	public boolean hasTimedOut();
	public default boolean isComplete() { return getStatusCode() == STATUS_CODE_COMPLETE; }
	public default boolean isFailed() { return getStatusCode() == STATUS_CODE_FAILED;	}

	/**
	 * Receives the context, a listener for JobEvents and the shared service state.
	 */
	public void run(JobContext jobContext, JobListener listener, ServiceState serviceState);

	public String getProgressMessage(int percentComplete);
	public JSONObject getProgressNotificationDetails(int percentComplete);
	public JSONObject getStatusNotificationDetails();

	public static class JobHelper {
		/**
		 * Falls back to the default description when details are null or empty, then appends a
		 * non-empty fail reason in parentheses. For example, type "Restore", code 5, no details
		 * and reason "timeout" give "Restore failed (timeout)".
		 */
		public static String generateStatusDetails(String jobType, int statusCode, String statusDetails, String failReason) {
			if (statusDetails == null || statusDetails.isEmpty())
				statusDetails = getDefaultStatusDescription(jobType, statusCode);

			String status = statusDetails;
			if (failReason != null && !failReason.isEmpty())
				status = status + " (" + failReason + ")";
			return status;
		}

		/**
		 * Joins the job type with the lower-cased status word. Code 2 for "Restore" gives "Restore
		 * running", while an unmapped code such as 0 leaves the word empty.
		 */
		public static String getDefaultStatusDescription(String jobType, int statusCode) {
			String statusForCode = "";
			switch (statusCode) {
				case STATUS_CODE_QUEUED: statusForCode = STATUS_QUEUED; break;
				case STATUS_CODE_RUNNING: statusForCode = STATUS_RUNNING; break;
				case STATUS_CODE_WAITING: statusForCode = STATUS_WAITING; break;
				case STATUS_CODE_COMPLETE: statusForCode = STATUS_COMPLETE; break;
				case STATUS_CODE_FAILED: statusForCode = STATUS_FAILED; break;
				case STATUS_CODE_CANCELLED: statusForCode = STATUS_CANCELLED; break;
			}

			return jobType + " " + statusForCode.toLowerCase();
		}
	}
}
