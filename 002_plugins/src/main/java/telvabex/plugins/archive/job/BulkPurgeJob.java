package telvabex.plugins.archive.job;

import java.util.List;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveError;
import telvabex.plugins.archive.ArchiveException;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.plugin.purge.PurgeManager;
import telvabex.plugins.archive.plugin.purge.PurgeOptions;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobFactory;
import telvabex.plugins.job.OperationResult;

/**
 * Class to manage the execution of a bulk purge (or delete) job. The purge is performed one child job at a time
 * as part of the parent job.
 * <p>
 * Purge is not a transfer operation; accordingly, this class differs from BulkTransferJob in that it uses
 * dedicated code, eg PurgeManager.
 *
 */
public class BulkPurgeJob extends BulkArchiveJob
{
	public static class BulkPurgeJobFactory implements JobFactory
	{
		@Override
		public Job createJob(JobContext jobContext, String jobType, int statusCode, String statusDescription,
				int userId, Integer clipId, Integer pos) throws Exception 
		{
			// Status, clip id and position are ignored; the job type is kept because it selects
			// purge or delete.
			return new BulkPurgeJob(jobType, ((ArchiveJobContext)jobContext).getArchiveServiceConfig(), userId); 
		}
	}
	
	private PurgeManager purgeManager;
	
	public BulkPurgeJob(String jobType, ArchiveServiceConfig archiveServiceConfig, int userId)
	{
		// The description says "Bulk purge" whatever the job type, including delete jobs.
		super(jobType, "Bulk purge from " + archiveServiceConfig.getName(), archiveServiceConfig, userId);
	}
	
	/**
	 * Run the job (invoked by base class).
	 * @throws Exception
	 */
	@Override
	public void run() throws Exception
	{
		jobContext.debug("BulkPurgeJob", "run", getDescription() + " [ " + getId() + "]");
		
		// cache purge options and init purge manager (once per bulk job)
		initPurgeManager(jobContext, archive);

		// purge job by job
		int childJobsPerPage = 50;
		// The cursor advances one page at a time. A page shorter than the page size, including an
		// empty one, ends the loop. When the total is an exact multiple of 50, one extra empty
		// page is fetched.
		int childJobCursor = 0;
		int numChildJobs = 0;
		int numSuccess = 0;
		int numRetryable = 0;
		int prevPercentComplete = 0;
		
		while(true) 
		{
			List<Job> childJobs = jobContext.findChildJobs(getId(), childJobCursor, childJobsPerPage);
			numChildJobs += childJobs.size();
			for(Job childJob : childJobs) 
			{
				// Children already complete count as successes without being purged again, so
				// rerunning the bulk job skips them.
				if(childJob.isComplete())
				{
					numSuccess++;
				}
				else
				{
					OperationResult opResult = purgeOrDeleteClip((ClipPurgeJob)childJob);
					notifyChildJobResult(childJob, opResult);
					if(opResult.getSuccess())
					{
						numSuccess++;
					}
					else if(opResult.isRetryable())
					{
						numRetryable++;
					}
					
					// notify when the percent complete has risen
					if(opResult.getSuccess())
					{
						// The value is rounded to the nearest whole percent, e.g. 1 success over the
						// 3 children read so far gives 33. The divisor is never zero because the
						// loop only runs over a non-empty page.
						percentComplete = Math.round((float)(numSuccess) / (float)(numChildJobs) * 100.0f);
						// The listener is notified only when the value rises, never for repeats or
						// drops.
						if(percentComplete > prevPercentComplete)
						{
							prevPercentComplete = percentComplete;
							notifyPercentComplete();
						}		
					}
				}
			}
			if(childJobs.size() < childJobsPerPage)
				break;
			else
				childJobCursor += childJobsPerPage;
		}
		
		notifyBulkJobResult(numChildJobs, numSuccess, numRetryable);
	}

	
	/**
	 * Perform the purge or delete operation depending on the "job type." If an exception is thrown during the operation,
	 * wrap it in an OperationResult and return. A clip skipped as already purged or deleted counts as a success.
	 * @param clipPurgeJob			ClipPurgeJob
	 * @return OperationResult		object with success/failure setting and job errors on failure. 
	 */
	private OperationResult purgeOrDeleteClip(ClipPurgeJob clipPurgeJob)
	{
		JobError error;
		try 
		{
			purgeManager.mapFilePath(clipPurgeJob);
			return purgeOrDeleteClipNoEH(clipPurgeJob);
		}
		catch(ArchiveException aex)
		{
			error = aex.getError();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			error = new JobError(ex);
		}	
		
		// An error marking the clip as already purged or deleted counts as one success. The error
		// is kept in the result so the listener still receives it.
		boolean success = error instanceof ArchiveError && ((ArchiveError)error).isSkippedAsPurgedOrDeleted();
		return new OperationResult(success, success ? 1 : 0, error);
	}
	
	/**
	 * Purge or delete the clip, without handling exceptions.
	 * @param clipPurgeJob			ClipPurgeJob
	 * @return opResult				OperationResult  
	 * @throws Exception
	 */
	private OperationResult purgeOrDeleteClipNoEH(ClipPurgeJob clipPurgeJob) throws Exception
	{
		// Only the exact type "Bulk purge" purges; every other job type deletes.
		return jobType.equals("Bulk purge") ? purgeManager.purgeClip(clipPurgeJob.getClip(), clipPurgeJob) : 
			purgeManager.deleteClip(clipPurgeJob.getClip(), clipPurgeJob);
	}
	
	/**
	 * Invoked after a child job failure or success, to notify the job listener: on success the child job is
	 * reported complete, otherwise its first error is passed to the listener.
	 *   
	 * @param childJob				the child job for notification.
	 * @param opResult				result of the purge or delete operation.
	 * @throws Exception
	 */
	private void notifyChildJobResult(Job childJob, OperationResult opResult) throws Exception
	{
		if(opResult.getSuccess())
		{
			// A success may still carry the skip error, which is passed on with the completion
			// event.
			JobError jobError = opResult.hasErrors() ? opResult.getErrors().get(0) : null;
			// Progress 100 is reported before the "Job complete" event.
			jobListener.jobProgressChanged(jobContext, childJob, new JobEvent(100));	
			jobListener.jobProgressChanged(jobContext, childJob, new JobEvent("Job complete", jobError));			
		}
		else
		{
			// A failed result always carries at least one error, set in purgeOrDeleteClip.
			JobError jobError = opResult.getErrors().get(0);
			jobListener.handleError(jobContext, childJob, jobError);
		}
	}	
	
	/**
	 * Notify via the job listener when the percent complete changes.
	 */
	private void notifyPercentComplete()
	{
		try 
		{
			jobListener.jobProgressChanged(jobContext, this, new JobEvent(percentComplete));
		}
		catch(Exception ex) 
		{
			// A failed progress notification is only logged, so purging carries on.
			jobContext.getArchiveServiceConfig().debug("BulkPurgeJob", "notifyPercentComplete", ex.getMessage());
		}
	}

	
	/**
	 * Called once all child jobs have been processed. If all child jobs completed successfully, report completion
	 * via the job listener. Otherwise create a JobError summarizing the aggregate result and report it.
	 * @param numChildJobs	total number of child jobs
	 * @param numSuccess	number of child jobs completed successfully
	 * @param numRetryable	number of child jobs that failed with a retryable error
	 * @throws Exception
	 */
	private void notifyBulkJobResult(int numChildJobs, int numSuccess, int numRetryable) throws Exception
	{
		// With no child jobs at all, 0 equals 0 and the job is reported complete.
		if(numSuccess == numChildJobs)
		{
			jobListener.jobProgressChanged(jobContext, this, new JobEvent(100));
			jobListener.jobProgressChanged(jobContext, this, new JobEvent("Job complete"));	
		}
		else
		{
			// For example, 3 of 5 successes gives "Partial success [3 of 5], see child jobs / job
			// result".
			String errorMessage = 
				numSuccess > 0 ? "Partial success [" + numSuccess + " of " + numChildJobs + "], see child jobs / job result" : 
					"All files failed to purge, see child jobs / job result";
			JobError jobError = new JobError(errorMessage);
			// The job error is fatal only when none of the failures was retryable.
			jobError.isFatal(numRetryable == 0);
			jobListener.jobProgressChanged(jobContext, this, new JobEvent(jobError));				
		}
	}
	
	/**
	 * Create an instance of PurgeOptions from the parameters included in the job, and create the PurgeManager with it.
	 * @param jobContext			JobContext (service instance context)
	 * @param archive				Archive
	 */
	private void initPurgeManager(JobContext jobContext, Archive archive)
	{
		PurgeOptions purgeOptions = new PurgeOptions();
		// Only the exact string "yes" enables directory purging.
		purgeOptions.purgeDirectories = archiveServiceConfig.getPurgeDirectories().equals("yes");
		purgeOptions.deleteMedia = getDeleteMedia();
		purgeOptions.deleteProxy = getDeleteProxy();
		purgeOptions.forcePurge = getForcePurge();
		purgeManager = new PurgeManager((ArchiveJobContext)jobContext, archive, purgeOptions);
	}
}
