package telvabex.plugins.job;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.NotImplementedException;

import telvabex.plugins.archive.job.JobStatusUpdate;
import telvabex.plugins.service.ClipLiteMember;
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
import telvabex.plugins.shared.rest.serialization.JSONParseException;
import telvabex.plugins.shared.util.JobLocks;
import telvabex.plugins.shared.util.StringUtils;
import telvabex.plugins.shared.util.Util;

/**
 * Allows generic data retrieval and storage operations for job processing, using the CatDV server API
 */
public class JobContext
{
	protected RestAPI catDVapi;

	protected ServiceConfig serviceConfig = null;

	public JobContext(RestAPI catDVapi, ServiceConfig serviceConfig)
	{
		this.serviceConfig = serviceConfig;
		this.catDVapi = catDVapi;
	}


	/**
	 * This constructor creates a copy of the supplied JobContext.
	 */
	public JobContext(JobContext jobContext)
	{
		serviceConfig = jobContext.serviceConfig;
		catDVapi = jobContext.catDVapi;
	}


	/**
	 * Returns the status code of the job with the specified id.
	 */
	public int getJobStatusCode(int id) throws Exception
	{
		JSONObject jsonJob = catDVapi.getJobById(id);
		return jsonJob.getInteger("statusCode");
	}


	/**
	 * Adds the specified Job to the server.
	 */
	public int addJob(Job job) throws Exception
	{
		JSONObject jsonJob = new JSONObject();
		jsonJob.put("jobType", job.getJobType());
		if (job.getParentJobId() != null)
		{
			jsonJob.put("parentJobID", job.getParentJobId());
		}
		jsonJob.put("userID", job.getUserId());
		if (job.getClipId() != null)
		{
			jsonJob.put("clipID", job.getClipId());
		}
		// Member index is only sent when the job's clip is a lightweight member.
		if ((job.getClip() != null) && job.getClip().isLightweightMember())
		{
			jsonJob.put("memberIndex", job.getMemberIndex());
		}
		jsonJob.put("createdDate", job.getDateCreated());
		jsonJob.put("description", job.getDescription());
		jsonJob.put("priority", job.getPriority());
		jsonJob.put("statusCode", job.getStatusCode());
		jsonJob.put("status", job.getStatus());
		jsonJob.put("percentComplete", job.getPercentComplete());
		jsonJob.put("serviceType", job.getServiceType());
		jsonJob.put("data", job.getJobData());
		jsonJob = catDVapi.insertJob(jsonJob);
		// If the insert returns nothing or no ID, the job is given id 0 and 0 is returned.
		int jobId = (jsonJob != null) ? jsonJob.getInt("ID", 0) : 0;
		job.setId(jobId);
		if (jsonJob != null)
			job.setDateLastUpdated(jsonJob.getLong("lastModifiedDate"));
		return jobId;
	}


	/**
	 * Returns a Job object for the specified job id.
	 */
	public Job findJobById(int id) throws Exception
	{
		JSONObject jsonJob = catDVapi.getJobById(id);
		return createJob(jsonJob);
	}
	

	/**
	 * Returns a list of Job objects for the job data matched by the supplied complex query.
	 */
	public List<Job> findJobsByComplexCriteria(String[][][] criteria, String period) throws Exception
	{
		return findJobsByComplexCriteria(criteria, period, null, null);
	}

	/**
	 * Returns a list of Job objects for the job data matched by the supplied complex query.
	 */
	public List<Job> findJobsByComplexCriteria(String[][][] criteria, Integer offset, Integer numJobs) throws Exception
	{
		return findJobsByComplexCriteria(criteria, null, offset, numJobs);
	}

	/**
	 * Returns a list of Job objects for the job data matched by the supplied complex query.
	 * Optionally uses the supplied offset to return subsequent matches and the
	 * supplied numJobs to return only that maximum number of matches.
	 */
	private List<Job> findJobsByComplexCriteria(String[][][] criteria, String period, Integer offset, Integer numJobs) throws Exception
	{
		List<Job> jobs = new ArrayList<Job>();
		JSONArray jsonJobs = findJobDataByComplexCriteria(criteria, period, offset, numJobs);
		for (int i = 0; i < jsonJobs.size(); i++)
		{
			JSONObject jsonJob = jsonJobs.getJsonObject(i);
			Job job = createJob(jsonJob);
			if (job != null)
			{
				jobs.add(job);
			}
		}
		return jobs;
	}


	/**
	 * Returns a JSONArray of jobs for the job data matched by the supplied complex query.
	 */
	private JSONArray findJobDataByComplexCriteria(String[][][] criteria, String period) throws Exception
	{
		return findJobDataByComplexCriteria(criteria, period, null, null);
	}


	/**
	 * Returns a JSONArray of jobs for the job data matched by the supplied complex query.
	 * Optionally uses the supplied offset to return subsequent matches and the
	 * supplied numJobs to return only that maximum number of matches.
	 */
	private JSONArray findJobDataByComplexCriteria(String[][][] criteria, String period, Integer offset, Integer numJobs) throws Exception
	{
		JSONObject resultSet = catDVapi.getJobsByComplexCriteria(criteria, period, offset, numJobs);
		return (resultSet != null) ? resultSet.getJSONArray("items") : new JSONArray();
	}


	/**
	 * Returns a list of Job objects for the specified Service type and Job type, using the specified offset
	 * and number of jobs to only return a subset of the relevant jobs.
	 */
	public List<Job> findJobsForType(String serviceType, String jobType, int offset, int numJobs) throws Exception
	{
		String[][][] criteria =
				new String[][][]
						{
								{
										{"serviceType", serviceType},
										{"jobType", jobType}
								}
						};
		return findJobsByComplexCriteria(criteria, offset, numJobs);
	}
	

	/**
	 * Returns a list of Job objects for the specified Service type and Clip id, ordered by descending job id
	 * (i.e. newest jobs first) and optionally using the specified offset to only return a subset of
	 * the relevant jobs. 
	 */
	public List<Job> findJobsForClip(String serviceType, int clipId, int memberIndex, int offset, int numJobs) throws Exception
	{
		String[][][] criteria;
		// A negative member index omits the member filter, so jobs for the whole clip, across all
		// members, are returned.
		if (memberIndex >= 0)
		{
			criteria =
					new String[][][] {
							{
									{"serviceType", serviceType},
									{"clipID", "" + clipId},
									{"memberIndex", "" + memberIndex},
									{"sortBy", "ID"},
									{"sortDir", "DESC"}
							}
					};
		}
		else
		{
			criteria =
					new String[][][] {
							{
									{"serviceType", serviceType},
									{"clipID", "" + clipId},
									{"sortBy", "ID"},
									{"sortDir", "DESC"}
							}
					};
		}
		return findJobsByComplexCriteria(criteria, offset, numJobs);
	}


	/**
	 * Returns the highest numbered complete Job object for the specified Service type, Job type and Clip id.
	 */
	public Job findLatestCompleteJobForClip(String serviceType, String jobType, int clipId, int memberIndex) throws Exception
	{
		String[][][] criteria;
		if (memberIndex >= 0)
		{
			criteria =
					new String[][][] {
							{
									{"serviceType", serviceType},
									{"statusCode", "4"}, // Complete job status
									{"jobType", jobType},
									{"clipID", "" + clipId},
									{"memberIndex", "" + memberIndex},
									{"sortBy", "ID"},
									{"sortDir", "DESC"}
							}
					};
		}
		else
		{
			criteria =
					new String[][][] {
							{
									{"serviceType", serviceType},
									{"statusCode", "4"}, // Complete job status
									{"jobType", jobType},
									{"clipID", "" + clipId},
									{"sortBy", "ID"},
									{"sortDir", "DESC"}
							}
					};
		}
		// With ID descending and a limit of 1, this returns the complete job with the highest ID,
		// or null.
		List<Job> jobs = findJobsByComplexCriteria(criteria, 0, 1);
		return (jobs.size() > 0) ? jobs.get(0) : null;
	}


	/**
	 * Returns a list of running Job objects for the specified Service type and Service UID, using the
	 * specified offset and number of jobs to only return a subset of the relevant jobs.
	 */
	public List<Job> findRunningJobs(String serviceType, String serviceUID, int offset, int numJobs) throws Exception
	{
		String[][][] criteria =
				new String[][][]
						{
								{
										{"serviceType", serviceType},
										{"allocatedToService", serviceUID},
										{"statusCode", "2"}
								}
						};
		return findJobsByComplexCriteria(criteria, offset, numJobs);
	}


	/**
	 * Returns a list of queued Job objects for the specified Service type, using the specified offset
	 * and number of jobs to only return a subset of the relevant jobs.
	 */
	public List<Job> findQueuedJobs(String serviceType, int offset, int numJobs) throws Exception
	{
		String[][][] criteria =
				new String[][][]
						{
								{
										{"serviceType", serviceType},
										{"statusCode", "1"}
								}
						};
		return findJobsByComplexCriteria(criteria, offset, numJobs);
	}


	/**
	 * Returns a list of running Job data matching the specified Service type and Service UID, ordered by
	 * last modified date and only including parent jobs (no bulk child jobs).
	 */
	public JSONArray findRunningJobsDataToProcess(String serviceType, String serviceUID) throws Exception
	{
		String[][][] criteria =
				new String[][][]
						{
								{
										{"serviceType", serviceType},
										{"allocatedToService", serviceUID},
										{"statusCode", "2"},
										{"parentJobID", "null"},
										{"sortBy", "lastModifiedDate"},
										{"sortDir", "ASC"}
								}
						};
		return findJobDataByComplexCriteria(criteria, null);
	}


	/**
	 * Returns a list of waiting Job data matching the specified Service type, regardless of the Service UID,
	 * ordered by last modified date (oldest first) and only including parent jobs (no bulk child jobs).
	 */
	public JSONArray findWaitingJobsToProcess(String serviceType) throws Exception
	{
		String[][][] criteria =
				new String[][][]
						{
								{
										{"serviceType", serviceType},
										{"statusCode", "3"},
										{"parentJobID", "null"},
										{"sortBy", "lastModifiedDate"},
										{"sortDir", "ASC"}
								}
						};
		return findJobDataByComplexCriteria(criteria, null, null, null);
	}


	/**
	 * Returns the next queued Job object for the specified Service type, ordered by priority and using
	 * the specified offset, or null if there is none.
	 * Only returns parent jobs (no bulk child jobs).
	 */
	public Job findNextJobToProcess(String serviceType, int offset) throws Exception
	{
		String[][][] criteria =
				new String[][][]
						{
								{
										{"serviceType", serviceType},
										{"statusCode", "1"},
										{"parentJobID", "null"},
										{"sortBy", "priority,ID"},
										{"sortDir", "DESC,ASC"}
								}
						};
		List<Job> jobs = findJobsByComplexCriteria(criteria, offset, 1);
		return (!jobs.isEmpty()) ? jobs.get(0) : null;
	}
	
	
	/**
	 * Returns the next queued high priority Job object for the specified Service type, using the
	 * specified offset, or null if there is none.
	 * Only returns parent high priority jobs (no bulk child jobs).
	 */
	public Job findNextHPJobToProcess(String serviceType, int offset) throws Exception
	{
		String[][][] criteria =
				new String[][][]
						{
								{
										{"serviceType", serviceType},
										{"statusCode", "1"},
										{"parentJobID", "null"},
										{"priority", "4"},
										{"sortBy", "priority,ID"},
										{"sortDir", "DESC,ASC"}
								}
						};
		List<Job> jobs = findJobsByComplexCriteria(criteria, offset, 1);
		return (!jobs.isEmpty()) ? jobs.get(0) : null;
	}


	/**
	 * Returns a list of running, waiting and queued Job data matching the specified Service type.
	 * If maxJobs is supplied only that maximum number of jobs is returned.
	 * Running jobs are sorted by last modified date, waiting jobs are also sorted
	 * by last modified date and queued jobs are sorted by priority.
	 */
	public JSONArray findPendingJobsForDisplay(String serviceType, String parentJobIDStr, String period, Integer maxJobs) throws Exception
	{
		// These are three alternative criteria groups: running (2), waiting (3) and queued (1).
		// Each has its own sort.
		String[][][] criteria =
				new String[][][]
						{
								{
										{"serviceType", serviceType},
										{"statusCode", "2"},
										{"parentJobID", parentJobIDStr},
										{"sortBy", "lastModifiedDate"},
										{"sortDir", "DESC"}
								},
								{
										{"serviceType", serviceType},
										{"statusCode", "3"},
										{"parentJobID", parentJobIDStr},
										{"sortBy", "lastModifiedDate"},
										{"sortDir", "DESC"}
								},
								{
										{"serviceType", serviceType},
										{"statusCode", "1"},
										{"parentJobID", parentJobIDStr},
										{"sortBy", "priority,ID"},
										{"sortDir", "DESC,ASC"}
								},
						};
		// When maxJobs is given, the results start at offset 0 and are capped at maxJobs.
		// Otherwise there is no cap.
		return maxJobs != null ? findJobDataByComplexCriteria(criteria, period, 0, maxJobs) : findJobDataByComplexCriteria(criteria, period);
	}


	/**
	 * Returns a list of complete Job data matching the specified Service type, ordered by last modified date and optionally
	 * using the specified max number of jobs to only return a subset of the relevant jobs.
	 */
	public JSONArray findCompleteJobsForDisplay(String serviceType, String parentJobIDStr, String period, Integer maxJobs) throws Exception
	{
		String[][][] criteria =
				new String[][][]
						{
								{
										{"serviceType", serviceType},
										{"statusCode", "4"},
										{"parentJobID", parentJobIDStr},
										{"sortBy", "lastModifiedDate"},
										{"sortDir", "DESC"}
								}
						};
		return maxJobs != null ? findJobDataByComplexCriteria(criteria, period, 0, maxJobs) : findJobDataByComplexCriteria(criteria, period);
	}


	/**
	 * Returns a list of failed Job data matching the specified Service type, ordered by last modified date and optionally
	 * using the specified max number of jobs to only return a subset of the relevant jobs.
	 */
	public JSONArray findFailedJobsForDisplay(String serviceType, String parentJobIDStr, String period, Integer maxJobs) throws Exception
	{
		String[][][] criteria =
				new String[][][]
						{
								{
										{"serviceType", serviceType},
										{"statusCode", "5"},
										{"parentJobID", parentJobIDStr},
										{"sortBy", "lastModifiedDate"},
										{"sortDir", "DESC"}
								}
						};
		return maxJobs != null ? findJobDataByComplexCriteria(criteria, period, 0, maxJobs) : findJobDataByComplexCriteria(criteria, period);
	}


	/**
	 * Returns a list of Job data matching the specified Service type, ordered by last modified date and optionally
	 * using the specified max number of jobs to only return a subset of the relevant jobs.
	 */
	public JSONArray findAllJobsForDisplay(String serviceType, String parentJobIDStr, String period, Integer maxJobs) throws Exception
	{
		String[][][] criteria =
				new String[][][]
						{
								{
										{"serviceType", serviceType},
										{"parentJobID", parentJobIDStr},
										{"sortBy", "lastModifiedDate"},
										{"sortDir", "DESC"}
								}
						};
		return maxJobs != null ? findJobDataByComplexCriteria(criteria, period, 0, maxJobs) : findJobDataByComplexCriteria(criteria, period);
	}
	

	/**
	 * Returns a JSONArray containing Job data for all jobs, from the Service containing the specified
	 * Service Type, which are associated with the specified clip ids, limited by the supplied limit.
	 */
	public JSONArray findJobsForDisplayForClips(String serviceType, List<Integer> clipIDs, int limit) throws Exception
	{
		return findJobsForDisplayForClips(serviceType, clipIDs, null, limit);
	}


	/**
	 * Returns a JSONArray containing Job data for all jobs, from the Service containing the specified
	 * Service Type, which are associated with the specified clip ids, limited by the supplied limit.
	 * The jobs are ordered by descending last modified date.
	 */
	public JSONArray findJobsForDisplayForClips(String serviceType, List<Integer> clipIDs, Integer jobStatusCode,
                                                int limit) throws Exception
	{
		JSONArray jsonJobs = findJobsForDisplayForClipsInternal(serviceType, clipIDs, jobStatusCode, limit);

		// Sorting happens after the parent substitution, because parents come back in child order.
		// Newest modification comes first.
		jsonJobs.sort((o1, o2) -> {
            Long dateModified1 = ((JSONObject) o1).getLong("lastModifiedDate");
            Long dateModified2 = ((JSONObject) o2).getLong("lastModifiedDate");
            return dateModified2.compareTo(dateModified1);
        });
		return jsonJobs;
	}


	/**
	 * Returns a JSONArray containing Job data for all queued jobs, from the Service containing the specified
	 * Service Type, which are associated with the specified clip ids, limited by the supplied limit.
	 */
	public JSONArray findPendingQueuedJobsForDisplayForClips(String serviceType, List<Integer> clipIDs, int limit) throws Exception
	{
		// Filter only for queued jobs
		JSONArray jsonJobs = findJobsForDisplayForClipsInternal(serviceType, clipIDs, Job.STATUS_CODE_QUEUED, limit);

		// This is the same ordering as findNextJobToProcess: highest priority first, then lowest
		// ID. The display therefore lists queued jobs in the order they would be picked up.
		jsonJobs.sort((o1, o2) -> {
            // Sort by priority descending
            Integer priority1 = ((JSONObject) o1).getInteger("priority");
            Integer priority2 = ((JSONObject) o2).getInteger("priority");
            if (priority2.compareTo(priority1) == 0)
            {
                // Secondary ordering (ID ascending)
                Integer ID1 = ((JSONObject) o1).getInteger("ID");
                Integer ID2 = ((JSONObject) o2).getInteger("ID");
                return ID1.compareTo(ID2);
            }
            else
            {
                return priority2.compareTo(priority1);
            }
        });
		return jsonJobs;
	}

	
	private JSONArray findJobsForDisplayForClipsInternal(String serviceType, List<Integer> clipIDs, Integer jobStatusCode,
                                                         int limit) throws Exception
	{
		JSONArray jsonJobs = catDVapi.findJobsForDisplayForClips(serviceType, clipIDs, jobStatusCode, limit);
		// Only the first returned job is checked. If it has a parent, every returned job is
		// treated as a child and replaced by its parent. The limit therefore counts child jobs, so
		// fewer parents than the limit may come back.
		if ((jsonJobs.size() > 0) && (jsonJobs.getJsonObject(0).getInt("parentJobID", 0) > 0))
		{
			// The returned jobs are child jobs, so return their (distinct) parent jobs instead.
			JSONArray parentJobs = new JSONArray();
			Set<Integer> parentJobIDs = new HashSet<Integer>();
			for (int i = 0; i < jsonJobs.size(); i++)
			{
				JSONObject childJob = jsonJobs.getJsonObject(i);
				Integer parentJobID = childJob.getInteger("parentJobID");
				if (parentJobID != null)
				{
					// One server lookup is made per child. Parents keep the order in which their
					// first child appeared.
					JSONObject parentJob = catDVapi.getJobById(parentJobID);
					// A parent is deduplicated by the ID of the fetched parent, so several
					// children of one parent yield a single entry.
					if (parentJob != null && !parentJobIDs.contains(parentJob.getInteger("ID")))
					{
						parentJobs.add(parentJob);
						parentJobIDs.add(parentJob.getInteger("ID"));
					}
				}
			}
			jsonJobs = parentJobs;
		}
		return jsonJobs;
	}

	
	/**
	 * Returns the latest Job object associated with the specified clip, or null if no job is associated with the clip.
	 */
	public Job findLatestJobForClip(ServiceClip clip) throws Exception
	{
		List<Job> clipJobs = findJobsForClip(serviceConfig.getType(), clip.getClipID(), clip.getMemberIndex(), 0, 1);
		Job job = (clipJobs.size() > 0) ? clipJobs.get(0) : null;
		if (job != null)
		{
			// The newest job for the clip is only returned if it is the job recorded in the clip's
			// parameters. Otherwise the result is null, even though jobs exist.
			if (job.getId() != job.getClip().getParams().getJobId())
			{
				// Latest job is not the job recorded in the clip's parameters
				job = null;
			}
		}
		return job;
	}


	/**
	 * Returns a list of Job objects for the Child Jobs of the specified Parent Job, ordered by ascending job id
	 * and optionally using the specified offset to only return a subset of the relevant jobs.
	 */
	public List<Job> findChildJobs(int parentJobId, int offset, int numJobs) throws Exception
	{
		String[][][] criteria =
				new String[][][] {
						{
								{"parentJobID", Integer.toString(parentJobId)},
								{"sortBy", "ID"},
								{"sortDir", "ASC"}
						}
				};
		return findJobsByComplexCriteria(criteria, offset, numJobs);
	}


	/**
	 * Updates the status code, status description and job data properties of the supplied Job,
	 * both in memory and on the server.
	 * Returns true if successful, false otherwise.
	 */
	public boolean updateJobStatus(Job job, int statusCode) throws Exception
	{
		return updateJobStatus(job, statusCode, null, null);
	}

	public boolean updateJobStatus(Job job, int statusCode, String statusDescription) throws Exception
	{
		return updateJobStatus(job, statusCode, statusDescription, null);
	}

	/**
	 * Updates the status code, status description and job data properties of the supplied Job,
	 * both in memory and on the server.
	 * Adds the data in the supplied errorDetails to the job data.
	 * Returns true if successful, false otherwise.
	 */
	public boolean updateJobStatus(Job job, int statusCode, String statusDescription, JobError errorDetails) throws Exception
	{
		return checkAndUpdateJobStatus(job, null, statusCode, statusDescription, errorDetails);
	}

	/**
	 * Updates the status code, status description and job data properties of the supplied Job,
	 * both in memory and on the server.
	 * Adds the data in the supplied errorDetails to the job data.
	 * If a current status code is supplied, the status is only updated if the current status on the
	 * server matches it.
	 */
	public boolean checkAndUpdateJobStatus(Job job, Integer currentStatusCode, Integer newStatusCode, String newStatusDescription, JobError errorDetails) throws Exception
	{
		JSONObject jsonJob;
		try
		{
			// Status checks and writes for jobs sharing a lock id are serialized within this
			// process. The read of the current status and the write happen as one step with
			// respect to other threads.
			synchronized (JobLocks.get().getJobLock(job.getLockID()))
			{
				int actualJobStatusCode = getJobStatusCode(job.getId());
				// A null currentStatusCode skips the check, so the update is unconditional.
				// Otherwise the update only goes ahead if the server still reports the expected
				// status.
				if ((currentStatusCode != null) && (actualJobStatusCode != currentStatusCode))
				{
					debug("JobContext", "checkAndUpdateJobStatus", "Failed to update status for job " + job.getId() +
							" to " + Job.JobHelper.getDefaultStatusDescription("", newStatusCode) +
							", current status is " + Job.JobHelper.getDefaultStatusDescription("", actualJobStatusCode) +
							", expected " + Job.JobHelper.getDefaultStatusDescription("", currentStatusCode));
					return false;
				}
				job.updateDataFromError(errorDetails);
				job.setStatus(newStatusCode, newStatusDescription, (errorDetails != null ? errorDetails.getMessageNoContext() : ""));
				int jobId = job.getId();

				// Add job result for complete (4), waiting (3) or failed (5)
				if (newStatusCode == Job.STATUS_CODE_COMPLETE)
				{
					String resultOutput = "Completed " + job.getDescription() + ((errorDetails != null) ? (", " + errorDetails) : "");
					// createJobResult bumps "Number of retries" in the job data. It must run
					// before the job data is put below, or the new count would not reach the
					// server in this update.
					createJobResult(job, new JobResult(true, resultOutput));
				}
				else if ((newStatusCode == Job.STATUS_CODE_WAITING) || (newStatusCode == Job.STATUS_CODE_FAILED))
				{
					String resultOutput = (errorDetails != null) ? errorDetails.getOutput() : "";
					createJobResult(job, new JobResult(false, resultOutput));
				}

				jsonJob = new JSONObject();
				jsonJob.put("ID", jobId);
				jsonJob.put("status", StringUtils.truncate(job.getStatus(), 250, "..."));
				jsonJob.put("statusCode", job.getStatusCode());
				// A complete job is always reported as 100% complete, whatever progress was last
				// recorded.
				if (job.getStatusCode() == Job.STATUS_CODE_COMPLETE)
					jsonJob.put("percentComplete", 100);
				jsonJob.put("description", job.getDescription());
				jsonJob.put("data", job.getJobData());

				// Running (2)
				if ((job.getStatusCode() == Job.STATUS_CODE_RUNNING) && (job.getAllocatedToService() != null) && !job.getAllocatedToService().isEmpty())
				{
					jsonJob.put("allocatedToService", job.getAllocatedToService());
				}

				try {
					// Queued (1): deallocate from the service
					String deallocateFromService = (job.getStatusCode() == Job.STATUS_CODE_QUEUED) ? job.getAllocatedToService() : null;
					jsonJob = catDVapi.updateJob(jsonJob, deallocateFromService);
				}
				catch (RestAPIModifiedException ex)
				{
					// The server's modified response means another service holds the job. It is
					// reported as JobAllocatedException instead.
					throw new JobAllocatedException("Job " + jobId + " is already allocated to a service");
				}
				if (jsonJob != null)
					job.setDateLastUpdated(jsonJob.getLong("lastModifiedDate", 0L)); // refresh job last updated date from response
			}
		}
		finally
		{
			// The release is in finally so that the early return and any thrown exception,
			// including JobAllocatedException, also release the lock.
			JobLocks.get().releaseJobLock(job.getLockID());
		}
		return (jsonJob != null);
	}


	/**
	 * Updates the 'ready to run' status of the supplied bulk job, both in memory and on the server.
	 * Returns true if successful, false otherwise.
	 */
	public boolean updateBulkJobReadyToRun(Job job) throws Exception
	{
		// Only a job with child jobs may be marked ready to run. Anything else is rejected before
		// the job is changed in memory.
		if (!job.hasChildJobs())
		{
			throw new Exception("Attempt to update bulk job as 'ready to run' with job which has no child jobs");
		}
		job.isReadyToRun(true, null);

		JSONObject jsonJob = new JSONObject();
		jsonJob.put("ID", job.getId());
		jsonJob.put("status", StringUtils.truncate(job.getStatus(), 250, "..."));
		jsonJob.put("statusCode", job.getStatusCode());
		jsonJob.put("description", job.getDescription());
		jsonJob.put("data", job.getJobData());

		jsonJob = catDVapi.updateJob(jsonJob);
		if (jsonJob != null)
			job.setDateLastUpdated(jsonJob.getLong("lastModifiedDate", 0L)); // refresh job last updated date from response
		return (jsonJob != null);
	}


	/**
	 * Updates the priority of the specified jobId.
	 */
	public void updateJobPriority(int jobId, int priority) throws Exception
	{
		JSONObject jsonJob = new JSONObject();
		jsonJob.put("ID", jobId);
		jsonJob.put("priority", priority);
		// The server response is discarded, so callers get no indication of success.
		jsonJob = catDVapi.updateJob(jsonJob);
	}
	

	/**
	 * Updates the percent complete property of the specified Job, both in memory and on the server.
	 */
	public void updateJobProgress(Job job, int percentComplete) throws Exception
	{
		job.setPercentComplete(percentComplete);
		// The in-memory value is set before the server call. It stays changed if the server update
		// fails.
		updateJobProgress(job.getId(), percentComplete);
	}
	

	/**
	 * Updates the percent complete property of the job with the specified job id on the server.
	 * Returns true if successful, false otherwise.
	 */
	public boolean updateJobProgress(int jobId, int percentComplete) throws Exception
	{
		JSONObject jsonJob = new JSONObject();
		jsonJob.put("ID", jobId);
		jsonJob.put("percentComplete", percentComplete);
		jsonJob = catDVapi.updateJob(jsonJob);

		return (jsonJob != null);
	}

	/**
	 * Updates the job data on the server
	 * Returns true if successful, false otherwise.
	 */
	public boolean updateJobData(int jobId, JSONObject data) throws Exception
	{
		JSONObject jsonJob = new JSONObject();
		jsonJob.put("ID", jobId);
		jsonJob.put("data", data);
		jsonJob = catDVapi.updateJob(jsonJob);

		return (jsonJob != null);
	}

	/**
	 * Updates the description for the specified job on the server.
	 * Returns true if successful, false otherwise.
	 */
	public boolean updateJobDesc(int jobId, String desc) throws Exception
	{
		JSONObject jsonJob = new JSONObject();
		jsonJob.put("ID", jobId);
		jsonJob.put("description", desc);

		jsonJob = catDVapi.updateJob(jsonJob);
		return (jsonJob != null);
	}

	/**
	 * Updates the description and job data for the specified job on the server.
	 * Returns true if successful, false otherwise.
	 */
	public boolean updateJobDescAndData(int jobId, String desc, JSONObject data) throws Exception
	{
		JSONObject jsonJob = new JSONObject();
		jsonJob.put("ID", jobId);
		jsonJob.put("description", desc);
		jsonJob.put("data", data);

		jsonJob = catDVapi.updateJob(jsonJob);
		return (jsonJob != null);
	}

	/**
	 * Updates the last modified date of the supplied job if it is more than 5 seconds since
	 * the last modified date.
	 */
	public void updateJobLastModifiedDatePeriodically(Job job) throws Exception
	{
		long elapsedSinceLastUpdate = (System.currentTimeMillis() - job.getDateLastUpdated());
		// This throttles heartbeat writes to at most one per 5 seconds. For example, a job last
		// updated 3 s ago is skipped and one updated 6 s ago is refreshed.
		if (elapsedSinceLastUpdate > 5000)
		{
			updateJobLastModifiedDate(job);
		}
	}


	/**
	 * Updates the last modified date of the supplied job to present time.
	 */
	public void updateJobLastModifiedDate(Job job) throws Exception
	{
		JSONObject jsonJob = new JSONObject();
		jsonJob.put("ID", job.getId());
		jsonJob.put("lastModifiedDate", System.currentTimeMillis());
		jsonJob = catDVapi.updateJob(jsonJob);
		if (jsonJob != null)
			job.setDateLastUpdated(jsonJob.getLong("lastModifiedDate", 0L)); // refresh job last updated date from response
	}
	
	
	/**
	 * Deletes the specified job.
	 */
	public boolean deleteJob(int jobId) throws Exception
	{
		return catDVapi.deleteJob(jobId);
	}

	
	/**
	 * Inserts the supplied job result into the server and updates the supplied Job to reflect the new result.
	 */
	public boolean addJobResult(Job job, JobResult jobResult) throws Exception
	{
		int jobResultID = createJobResult(job, jobResult);
		if (jobResultID > 0)
		{
			JSONObject jsonJob = new JSONObject();
			jsonJob.put("ID", job.getId());
			jsonJob.put("data", job.getJobData());
			jsonJob = catDVapi.updateJob(jsonJob);
			if (jsonJob != null)
				job.setDateLastUpdated(jsonJob.getLong("lastModifiedDate", 0L)); // refresh job last updated date from response
		}
		return (jobResultID > 0);
	}

	/**
	 * Inserts a job result
	 * Cannot be used to refresh last mod date
	 */
	public int createJobResult(Job job, JobResult jobResult) throws Exception
	{
		JSONObject jsonJobResult = new JSONObject();
		jsonJobResult.put("jobID", job.getId());
		jsonJobResult.put("succeeded", jobResult.getSucceeded());
		jsonJobResult.put("createdDate", jobResult.getTimestamp());
		// Output is limited to 65520 characters, with a "..." marker when cut.
		jsonJobResult.put("output", StringUtils.truncate(jobResult.getOutput(), 65520, "..."));
		jsonJobResult = catDVapi.insertJobResult(jsonJobResult);

		if (jsonJobResult != null)
		{
			// Counts results beyond the first. The first successful result stores 0 and each later
			// one adds 1, so after three results the value is 2. The count only changes when the
			// server accepted the result.
			int numRetries = (job.getJobData().containsKey("Number of retries") ? (job.getJobData().getInteger("Number of retries") + 1) : 0);
			job.getJobData().put("Number of retries", numRetries);
		}
		return (jsonJobResult != null) ? jsonJobResult.getInt("ID", 0) : 0;
	}

	
	/**
	 * Returns an ArrayList of JobResult objects representing the results returned for the specified job.
	 */
	public ArrayList<JobResult> findJobResults(int jobId) throws Exception
	{
		ArrayList<JobResult> jobResults = new ArrayList<JobResult>();
		JSONArray jsonJobResults = catDVapi.getJobResults(jobId);
		for (int i = 0; i < jsonJobResults.size(); i++)
		{
			JSONObject jsonJobResult = jsonJobResults.getJsonObject(i);
			JobResult jobResult = new JobResult(jsonJobResult.getInt("ID", 0),
					getBoolean(jsonJobResult, "succeeded", false),
					jsonJobResult.getString("output"),
					jsonJobResult.getLong("createdDate", 0));
			jobResults.add(jobResult);
		}
		// Order the job results we retrieved in descending id order
		Collections.sort(jobResults, new Comparator<JobResult>() {
			@Override
			public int compare(JobResult jr1, JobResult jr2) {
				// Sorts by descending result id, so the newest result comes first.
				return jr2.getId() - jr1.getId();
			}
		});

		return jobResults;
	}


	private boolean getBoolean(JSONObject jsonObject, String memberName, Boolean defaultValue)
	{
		if (jsonObject.containsKey(memberName))
		{
			Object value = jsonObject.get(memberName);
			if (value != null)
				return (value instanceof Boolean) ? ((Boolean)value) : Boolean.parseBoolean(value.toString());
		}
		return defaultValue;
	}


	/**
	 * Creates and returns a Job object representing the specified JSON data.
	 */
	public Job createJob(JSONObject jsonJob) throws Exception
	{
		String jobType = jsonJob.getString("jobType");
		JobFactory jobFactory = JobFactoryRegistry.get(jobType);
		if (jobFactory == null)
		{
			debug("JobContext", "createJob(JSONObject)", "Unknown job type: " + jobType);
			// An unknown job type yields null rather than an exception. List callers skip such
			// jobs.
			return null;
		}
		Job job = jobFactory.createJob(this, jobType, jsonJob.getInteger("statusCode"), jsonJob.getString("status"),
				jsonJob.getInteger("userID"), jsonJob.getInteger("clipID"), jsonJob.getJSONObject("data").getInt("Clip Position", -1));
		job.setId(jsonJob.getInt("ID", 0));
		job.setDateCreated(jsonJob.getLong("createdDate", 0));
		job.setDateLastUpdated(jsonJob.getLong("lastModifiedDate", 0));
		job.setDescription(jsonJob.getString("description"));
		// A missing priority defaults to 1. A missing status code defaults to 0 and missing
		// progress to 0.
		job.setPriority(jsonJob.getInt("priority", 1));
		job.setStatus(jsonJob.getInt("statusCode", 0), jsonJob.getString("status"), "");
		job.setPercentComplete(jsonJob.getInt("percentComplete", 0));
		job.setAllocatedToService(jsonJob.getString("allocatedToService"));
		job.setDateAllocated((Long)jsonJob.get("allocatedDate"));
		job.setParentJobId(jsonJob.getInteger("parentJobID"));
		job.updateJobData(jsonJob.getJSONObject("data"));

		return job;
	}


	/**
	 * Returns a ServiceClip object for the specified clip id and metaclip member index.
	 * If the member index is less than zero then the clip is not a metaclip.
	 */
	public ServiceClip getClip(int clipId, int memberIndex) throws Exception
	{
		ServiceClip jobClip;
		try
		{
			JSONObject jsonClip;
			if (memberIndex < 0)
			{
				jsonClip = catDVapi.getClip(clipId);
				if (jsonClip.getInteger("catalogID", 0) == 0)
				{
					// Throw an exception for a trashed clip:
					debug("JobContext", "getClip", "Clip trashed (catalog id 0): " + jsonClip.getString("name", "") + " [" + jsonClip.getInteger("ID") + "]");
					// This is caught below and turned into a clip-not-found placeholder. A trashed
					// clip therefore looks the same as a missing one to callers.
					throw new FileNotFoundException("Not found");
				}
			}
			else
			{
				jsonClip = catDVapi.getLiteMember(clipId, memberIndex);
			}
			jobClip = createServiceClip(jsonClip);
		}
		catch (JSONParseException jpex)
		{
			throw jpex; // Can't interpret response, don't want to create clip-not-found in this case
		}
		catch (Exception ex)
		{
			// A message containing "Not found" is treated the same as FileNotFoundException. Both
			// give a placeholder clip instead of an error. Parse failures are caught first so they
			// never take this path.
			if (ex instanceof FileNotFoundException || (ex.getMessage() != null && ex.getMessage().contains("Not found")))
			{
				jobClip = createClipNotFound(clipId, memberIndex, "");
			}
			else
			{
				// Any other failure propagates to the caller.
				throw ex;
			}
		}
		return jobClip;
	}

	/**
	 * Returns the path of the proxy file for the specified clip id.
	 */
	public String getClipProxyPath(int clipID) throws Exception
	{
		return catDVapi.getClipProxyPath(clipID);
	}


	public ServiceClip createClipNotFound(int clipID, int memberIndex, String name)
	{
		// An empty name is replaced with "Clip not found".
		return new ServiceClip(clipID, memberIndex, ((name.isEmpty()) ? "Clip not found" : name), ServiceClipType.createNotFound(), 0, "", null, serviceConfig.createServiceMediaParameters());
	}
	
	public ServiceClip createClipDuplicate(int clipID, int memberIndex, String name)
	{
		return new ServiceClip(clipID, memberIndex, name, ServiceClipType.createDuplicate(), 0, "", null, serviceConfig.createServiceMediaParameters());
	}

	public ServiceClip createClipExcluded(int clipID, int memberIndex, String name, String reason)
	{
		return new ServiceClip(clipID, memberIndex, name, ServiceClipType.createExcluded(reason), 0, "", null, serviceConfig.createServiceMediaParameters());
	}

	public JobError createRunJobClipNotFoundError(ServiceClip clip)
	{
		// This always throws here, and so does
		// updateSourceMediaAndReviseMetaclipsForClipsMatchingMediaPath. A subclass must override
		// them.
		throw new NotImplementedException("createRunJobClipNotFoundError called on JobContext, should be ArchiveJobContext");
	}


	/**
	 * Returns a map of the ServiceClip objects for the specified clip ids and their descendants,
	 * excluding any lightweight metaclip members, indexed by the id of the ServiceClip.
	 */
	public Map<Integer,ServiceClip> getClipsWithNonLiteDescendants(int[] clipIDs) throws Exception
	{
		Map<Integer,ServiceClip> jobClipsMap = new HashMap<Integer, ServiceClip>();

		ClipQuery clipQuery = new ClipQuery();
		// All requested ids go into a single isOneOf query, joined with commas.
		clipQuery.addAndTerm("clip.id", "isOneOf", StringUtils.join(clipIDs, ","));
		JSONObject resultSet = catDVapi.getClipsWithMembersAndMetadata(clipQuery.toString());
		JSONArray jsonClips = resultSet.getJSONArray("items");
		for (int clipIndex = 0; clipIndex < jsonClips.size(); clipIndex++)
		{
			JSONObject jsonClip = jsonClips.getJsonObject(clipIndex);
			jobClipsMap.putAll(getClipWithNonLiteDescendants(null, jsonClip));
		}
		return jobClipsMap;
	}


	/**
	 * Returns a map containing the ServiceClip object of the specified JSONObject and all ServiceClip
	 * objects for its non-Lite member clips, indexed by the id of the ServiceClip.
	 */
	private Map<Integer,ServiceClip> getClipWithNonLiteDescendants(ServiceClip metaclip, JSONObject jsonClip) throws Exception
	{
		Map<Integer,ServiceClip> results = new HashMap<Integer,ServiceClip>();

		ServiceClip jobClip = createServiceClip(jsonClip);
		if (jobClip == null)
		{
			return results;
		}
		// Top-level clips get metaclip id 0. Members get the id and media path of the clip they
		// were found under.
		jobClip.setMetaclipID((metaclip != null) ? metaclip.getClipID() : 0);
		if (metaclip != null)
		{
			jobClip.setMetaclipMediaPath(metaclip.getMediaPath());
		}

		// The members of a lightweight clip are never expanded, so lite members never appear in
		// the result.
		if (!jobClip.isLightweight())
		{
			// Note: Lite members are not added to results
			if (jsonClip.containsKey("members"))
			{
				JSONArray jsonMembers = jsonClip.getJSONArray("members");
				// The count is of all members listed in the JSON, including members that
				// createServiceClip rejects.
				jobClip.setNumMembers(jsonMembers.size());
				for (int memberIndex = 0 ; memberIndex < jsonMembers.size() ; memberIndex++)
				{
					JSONObject memberData = jsonMembers.getJsonObject(memberIndex);
					results.putAll(getClipWithNonLiteDescendants(jobClip, memberData));
				}
			}
			else
			{
				jobClip.setNumMembers(0);
			}
		}
		// The map is keyed by clip id. A clip reached more than once is kept once, with the last
		// entry written winning.
		results.put(jobClip.getClipID(), jobClip);

		return results;
	}

	
	/**
	 * This method returns the number of lightweight members for the given parent clip.
	 */
	public int getNumLiteMembers(ServiceClip jobClip) throws Exception
	{
		// Non-lightweight clips return 0 without a server call.
		return (jobClip.isLightweight()) ? (catDVapi.getLiteMembers(jobClip.getClipID()).size()) : 0;
	}


	/**
	 * Returns an array of ClipLiteMember objects for the specified parent clip id and parent clip media path.
	 */
	public ClipLiteMember[] getLiteMembers(int parentClipID, String parentMediaFilePath) throws Exception
	{
		JSONArray jsonLiteMembers = catDVapi.getLiteMembers(parentClipID);
		ClipLiteMember[] liteMembers = new ClipLiteMember[jsonLiteMembers.size()];
		for (int index = 0; index < jsonLiteMembers.size(); index++)
		{
			JSONObject jsonLiteMember = jsonLiteMembers.getJsonObject(index);
			liteMembers[index] = new ClipLiteMember(jsonLiteMember.getInteger("clipID"), jsonLiteMember.getInteger("memberIndex"), jsonLiteMember.getString("name"), parentMediaFilePath);
		}
		return liteMembers;
	}


	/**
	 * Returns the lightweight member with the given member index for the specified metaclip id and media file path.
	 * Returns null if no matching member is found.
	 */
	public ServiceClip getLiteMember(int parentClipID, String parentClipMediaPath, int memberIndex) throws Exception
	{
		JSONObject memberData = catDVapi.getLiteMember(parentClipID, memberIndex);
		ServiceClip liteMember = null;
		if (memberData != null)
		{
			liteMember = createServiceClip(memberData);
			if (liteMember != null)
			{
				liteMember.setMetaclipID(parentClipID);
				liteMember.setMetaclipMediaPath(parentClipMediaPath);
				liteMember.setNumMembers(0); // Lite members can't have Lite members
			}
		}
		return liteMember;
	}


	/**
	 * Returns a ServiceClip object constructed from the supplied JSON object representing a clip.
	 */
	protected ServiceClip createServiceClip(JSONObject jsonClip)
	{
		if (RestAPI.getTestMode() && jsonClip.getString("name").equals("test snap 9.png"))
		{
			// simulate missing media for clip
			jsonClip.getJSONObject("media").put("filePath", null);
		}
		// Clips without media keep default parameters with no media path.
		ServiceMediaParameters params = serviceConfig.createServiceMediaParameters();
		if (jsonClip.containsKey("media"))
		{
			JSONObject jsonClipMedia = jsonClip.getJSONObject("media");
			// "metadata" is preferred over "fields". If neither is present, the clip gets an empty
			// metadata map.
			String metadataFieldName = jsonClipMedia.containsKey("metadata") ? "metadata" : jsonClipMedia.containsKey("fields") ? "fields" : "";
			Map<String, String> clipMetadata = new HashMap<String, String>();
			if (!metadataFieldName.isEmpty())
			{
				Map<String, Object> clipMetadataTemp = jsonClipMedia.getJSONObject(metadataFieldName);
				if (clipMetadataTemp != null && clipMetadataTemp.size() > 0)
				{
					// The raw Map lets a Map<String,Object> be copied into the String map. The
					// checked view throws ClassCastException if any key or value is not a String.
					Map intermediate = Collections.checkedMap(clipMetadata, String.class, String.class); // add to map, providing type checking
					intermediate.putAll(clipMetadataTemp);
				}
			}
			String mediaPath = jsonClipMedia.getString("filePath");
			params = serviceConfig.createServiceMediaParameters(mediaPath, clipMetadata);
		}
		return new ServiceClip(jsonClip, params);
	}
	

	/**
	 * Returns the system user JSON object with the specified id.
	 */
	public JSONObject getUser(int userId) throws Exception
	{
		return catDVapi.getUser(userId);
	}


	/**
	 * Revises the media parameters of the supplied job's clip based on the job's user and status update,
	 * then saves them to the clip's media metadata.
	 */
	public void reviseAndUpdateClipMediaParameters(Job job, JobStatusUpdate jobStatusUpdate, JobError errorDetails) throws Exception
	{
		JSONObject jsonUser = getUser(job.getUserId());
		job.reviseClipMediaParameters(jsonUser.getString("name"), jobStatusUpdate.isChanged(), errorDetails);
		updateMediaMetadata(job.getClip(), job.getClipSourceMediaJson(), jobStatusUpdate);  // Save the recently updated job data details to the media
	}
	
	
	/**
	 * Saves the media parameters of the supplied clip to the clip's media metadata.
	 */
	public void updateClipMediaParameters(ServiceClip clip, JobStatusUpdate jobStatusUpdate) throws Exception
	{
		updateMediaMetadata(clip, clip.getParams().toMap(), jobStatusUpdate);
	}


	/**
	 * This method updates the clip with the given metadata
	 */
	public void updateMediaMetadata(ServiceClip clip, Map<String, String> metadata, JobStatusUpdate jobStatusUpdate) throws Exception
	{
		JSONObject jsonSourceMedia = new JSONObject();
		JSONObject jsonMetadata = new JSONObject();
		jsonMetadata.putAll(metadata);
		jsonSourceMedia.put("metadata", jsonMetadata);

		updateMediaMetadata(clip, jsonSourceMedia, jobStatusUpdate);
	}
	
	
	/**
	 * This method updates the clip with the given metadata.
	 * For clips that are not lightweight members, an exception is thrown if no source media matches
	 * the clip media path.
	 */
	public void updateMediaMetadata(ServiceClip clip, JSONObject jsonSourceMedia, JobStatusUpdate jobStatusUpdate) throws Exception
	{
		if (clip.isLightweightMember())
		{
			// Lightweight members are written with their full field set: the current parameters
			// overlaid with the supplied metadata. Keys that are not supplied keep their current
			// values.
			JSONObject fullMetadata = clip.getParams().toJSONObject();
			JSONObject jsonMetadata = jsonSourceMedia.getJSONObject("metadata");
			fullMetadata.putAll(jsonMetadata);
			jsonMetadata = fullMetadata;

			JSONObject jsonUpdate = new JSONObject();
			jsonUpdate.put("clipID", clip.getClipID());
			jsonUpdate.put("memberIndex", clip.getMemberIndex());
			jsonUpdate.put("fields", jsonMetadata);
			catDVapi.updateLiteMember(jsonUpdate);
			// The aggregate only changes when the status changed and the update is a first queue,
			// a recovery, or a complete/failed. Other updates leave the counts alone.
			if (jobStatusUpdate.isChanged() && (jobStatusUpdate.isFirstQueue() || jobStatusUpdate.isRecovered() || jobStatusUpdate.isCompleteOrFailed()))
			{
				boolean updateConflict = false;
				// Retries until the update goes through without a conflict. Each attempt fetches
				// the sequence again, so it gets a fresh sequence number and the other member's
				// latest counts. The pause is 25 to 49 ms at random, which keeps members that
				// collide from retrying in lockstep. There is no retry limit.
				do {
					try {
						updateImageSequenceStatus(clip, jobStatusUpdate);
						updateConflict = false;
					}
					catch (RestAPIModifiedException ex)
					{
						debug("JobContext", "updateMediaMetadata", "Conflict updating lightweight clip status (will retry): " + ex.getMessage());
						Thread.sleep(25 + (int)(Math.random() * 25));
						updateConflict = true;
					}
				} while (updateConflict);
			}
		}
		else
		{
			// Non-lightweight clips depend on an override of this method. Here it throws.
			int numUpdated = updateSourceMediaAndReviseMetaclipsForClipsMatchingMediaPath(clip, jsonSourceMedia, jobStatusUpdate.isChanged());
			if (numUpdated == 0)
			{
				throw new Exception("Update clip media parameters failed - no source media found matching media path: " + clip.getMediaPath());
			}
		}
	}
	

	/**
	 * Where a metaclip consists of an image sequence, updates the status property of the metaclip,
	 * based on the status and job data of the specified ServiceClip, which provides the current
	 * metadata of the metaclip.
	 */
	public void updateImageSequenceStatus(ServiceClip clip, JobStatusUpdate jobStatusUpdate) throws Exception
	{
		// The sequence number of the image sequence's source media is sent with the update, so a
		// concurrent modification results in a RestAPIModifiedException.
		JSONObject jsonImageSequence = catDVapi.getClip(clip.getClipID());
		ServiceClip imageSequence = createServiceClip(jsonImageSequence);
		// The sequence number is read from the same fetch the status was built from. If another
		// member updates the sequence in between, the write is rejected rather than losing that
		// member's counts.
		int versionNo = jsonImageSequence.getJSONObject("media").getInteger("seqNo");

		String imageSequenceStatus = imageSequence.getParams().getStatus();
		// When member 0 is first queued, the old counts are dropped and counting restarts from
		// zero. Without this, counts from an earlier run of the sequence would carry over into the
		// new run.
		if ((clip.getMemberIndex() == 0) && jobStatusUpdate.isFirstQueue())
		{
			// First queue for the first member: start the image sequence status afresh
			imageSequenceStatus = "";
		}

		String clipJobStatus = clip.getParams().getStatus();
		String newImageSequenceStatus = amendImageSequenceStatus(imageSequenceStatus, clipJobStatus, jobStatusUpdate);

		JSONObject imageSequenceMetadata = new JSONObject();
		imageSequenceMetadata.put(imageSequence.getParams().getParamName("status"), newImageSequenceStatus);
		JSONObject jsonSourceMedia = new JSONObject();
		jsonSourceMedia.put("seqNo", versionNo);
		jsonSourceMedia.put("metadata", imageSequenceMetadata);
		updateClipSourceMedia(imageSequence.getSourceMediaID(), jsonSourceMedia);
	}


	/**
	 * Rebuilds the aggregate status of an image sequence from one member's new status. The string
	 * has the form "<jobType> other:N, failed:N, complete:N". The "other" and "failed" parts are
	 * left out when zero, but "complete" is always written. For example, "Archive other:3,
	 * complete:1" with clip status "Archive complete" becomes "Archive other:2, complete:2". The
	 * job type prefix always comes from the member's status, not from the old string.
	 */
	private String amendImageSequenceStatus(String imageSequenceStatus, String clipJobStatus, JobStatusUpdate jobStatusUpdate)
	{
		// Iterate through existing status string to determine number of 'other' 'failed' and 'complete'
		Pattern pattern = Pattern.compile("(complete|failed|other):([0-9]*)");
		Matcher matcher = pattern.matcher(imageSequenceStatus);
		int numComplete = 0;
		int numFailed = 0;
		int numOther = 0;
		// If a label appears more than once, the last match wins. A label that is absent counts as
		// 0.
		while (matcher.find())
		{
			String statusCount = matcher.group();
			String[] statusCountParts = statusCount.split(":");
			switch (statusCountParts[0]) {
				case "complete":
					numComplete = Integer.parseInt(statusCountParts[1]);
					break;
				case "failed":
					numFailed = Integer.parseInt(statusCountParts[1]);
					break;
				case "other":
					numOther = Integer.parseInt(statusCountParts[1]);
					break;
			}
		}
		// clipJobStatus must hold at least two space-separated words, job type then status. With
		// no space, reading index 1 throws.
		String[] clipJobStatusParts = clipJobStatus.split(" ");
		String jobType = clipJobStatusParts[0];
		String clipStatus = clipJobStatusParts[1];
		switch (clipStatus) {
			case "complete":
				numComplete++;
				// A member that reaches complete or failed moves one count out of "other". That
				// count was added when the member was first queued.
				numOther--;
				break;
			case "failed":
				numFailed++;
				numOther--;
				break;
			default:
				// 'other' is only incremented when the job is first queued
				if (jobStatusUpdate.isFirstQueue())
				{
					numOther++;
				}
				break;
		}
		imageSequenceStatus = (!jobType.isEmpty() ? (jobType + " ") : "") + (numOther > 0 ? ("other:" + numOther + ", ") : "") + (numFailed > 0 ? ("failed:" + numFailed + ", ") : "") + "complete:" + numComplete;

		return imageSequenceStatus;
	}


	/**
	 * Updates the source media associated with the clips matching the media path of the supplied job clip
	 * with the supplied JSON source media data and returns the number updated.
	 * Not supported in this class.
	 */
	public int updateSourceMediaAndReviseMetaclipsForClipsMatchingMediaPath(ServiceClip clip, JSONObject jsonSourceMedia,
			boolean statusChanged) throws Exception
	{
		throw new UnsupportedOperationException("This method not supported in JobContext");
	}


	/**
	 * Updates the supplied source media, amending only the metadata properties from the media parameters supplied.
	 */
	protected JSONObject updateClipSourceMedia(JSONObject jsonClip, JSONObject jsonSourceMedia) throws Exception
	{
		JSONObject jsonMedia = jsonClip.getJSONObject("media");
		int clipSourceMediaID = jsonMedia.getMandatoryInteger("ID");
		int clipSourceMediaSeqNo = jsonMedia.getMandatoryInteger("seqNo");
		// Amend the metadata of the original clip
		jsonSourceMedia.put("seqNo", clipSourceMediaSeqNo); // use the sequence number of the original source media
		JSONObject updatedClipSourceMedia = updateClipSourceMedia(clipSourceMediaID, jsonSourceMedia);
		// The clip's media is replaced with the server response, so a later update on the same
		// clip uses the new sequence number.
		jsonClip.put("media", updatedClipSourceMedia);
		return updatedClipSourceMedia;
	}


	/**
	 * Updates the specified source media, amending only the metadata properties from the media parameters supplied.
	 */
	protected JSONObject updateClipSourceMedia(int clipSourceMediaID, JSONObject jsonSourceMedia) throws Exception
	{
		JSONObject updatedSourceMedia = catDVapi.updateSourceMedia(clipSourceMediaID, jsonSourceMedia);
		if (updatedSourceMedia != null)
		{
			// If the response omits metadata, the sent metadata is copied in. Callers can then
			// read back the values just written.
			if (jsonSourceMedia.containsKey("metadata") && !updatedSourceMedia.containsKey("metadata"))
			{
				updatedSourceMedia.put("metadata", jsonSourceMedia.get("metadata"));
			}
		}
		return updatedSourceMedia;
	}


	/**
	 * Returns a batch id based on the creation date of the specified parent job, or the current time if there is none.
	 */
	public String generateJobBatchId(Job parentJob)
	{
		// Child jobs of one parent share a batch id because it comes from the parent's creation
		// date. Without a parent, the id comes from the current time.
		Date batchIdDate = (parentJob != null) ? new Date(parentJob.getDateCreated()) : Calendar.getInstance().getTime();
		return Util.generateBatchId(batchIdDate);
	}

	
	/**
	 * Returns a list of all available media stores.
	 */
	public List<MediaStore> getMediaStores() throws Exception
	{
		JSONArray jsonMediaStores = null;
		try
		{
			// A failure here is logged and treated as no media stores. Callers get an empty list
			// either way.
			jsonMediaStores = catDVapi.getMediaStores();
		}
		catch (Exception ex) {
			jsonMediaStores = null;
			ex.printStackTrace();
			debug("JobContext", "getMediaStores", "Failed to retrieve media stores - " + ex.getMessage());
		}
		if (jsonMediaStores == null)
		{
			return new ArrayList<MediaStore>();
		}
		List<MediaStore> mediaStores = new ArrayList<MediaStore>();
		for (int storeIndex = 0; storeIndex < jsonMediaStores.size(); storeIndex++)
		{
			JSONObject jsonMediaStore = jsonMediaStores.getJsonObject(storeIndex);
			mediaStores.add(new MediaStore(jsonMediaStore, serviceConfig.getServiceLog()));
		}
		return mediaStores;
	}
	

	public int getMetaclipSizeThreshold()
	{
		return serviceConfig.getMetaclipSizeThreshold();
	}


	/**
	 * Logs off from server.
	 */
	public void logoff() throws Exception
	{
		catDVapi.logoff();
	}

	/**
	 * Sends log message to output at debug level
	 */
	public void debug(String className, String methodName, String message)
	{
		serviceConfig.debug(className, methodName, message);
	}

	public void info(String message)
	{
		serviceConfig.info(message);
	}
}
