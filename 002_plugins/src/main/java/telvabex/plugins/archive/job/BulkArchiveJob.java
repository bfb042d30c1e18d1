package telvabex.plugins.archive.job;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveException;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobListener;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Common superclass for bulk jobs, of any type, that need to manage associated child jobs (one per source clip). <p>
 * 
 * Unlike "clip" jobs, bulk jobs do not have an associated "source" clip; instead they work through the child jobs
 * queued under them.<p>
 */
public abstract class BulkArchiveJob extends ArchiveJob 
{
	protected ArchiveJobContext jobContext;
	protected JobListener jobListener;
	protected Archive archive;
	protected int id = 0;
	protected int percentComplete = 0;

	public BulkArchiveJob(String jobType, String description, ArchiveServiceConfig archiveServiceConfig, int userId) 
	{
		// The last two arguments are null because a bulk job has no source clip of its own; it
		// works through its child jobs instead.
		super(jobType, description, archiveServiceConfig, userId, null, null);
	}
	
	/**
	 * Run the job and, on failure, report the error to the job listener.
	 * @param jobContextIn		ArchiveJobContext
	 * @param jobListenerIn		JobListener
	 * @param serviceStateIn	ArchiveServiceState
	 */
	@Override
	public void run(JobContext jobContextIn, JobListener jobListenerIn, ServiceState serviceStateIn)
	{
		// A job that is already complete or failed is not rerun. The context, listener and archive
		// fields then keep whatever an earlier run set.
		if( isComplete() || isFailed() ) 
			return;
		
		// These fields must be set before run() because subclasses read them. The casts sit
		// outside the try block, so a wrong context or state type propagates to the caller and is
		// not reported to the listener.
		this.jobContext = (ArchiveJobContext)jobContextIn;
		this.jobListener = jobListenerIn;
		this.archive = ((ArchiveServiceState)serviceStateIn).getArchive();
		try
		{
			run();
		}
		catch(Throwable thr)
		{
			thr.printStackTrace();
			// Throwable catches errors as well as exceptions. An ArchiveException supplies its own
			// JobError, and anything else is wrapped in a new one.
			JobError jobError = thr instanceof ArchiveException ? ((ArchiveException)thr).getError() :
				new JobError(thr);
			jobListener.handleError(jobContext, this, jobError);
		}
	}
	
	/**
	 * Invoked by base class to run the job.
	 * @throws Exception
	 */
	abstract void run() throws Exception;

	/**
	 * Identifies this job as a parent job.
	 */
	@Override
	public boolean hasChildJobs() 
	{
		return true;
	}
	
	/**
	 * Update the percent complete (0-100) for the job.
	 * @param percentComplete int
	 */
	@Override
	public void setPercentComplete(int percentComplete)
	{
		this.percentComplete = percentComplete;
	}
	
	/**
	 * Return the percent complete (0-100) for the job.
	 * @return int
	 */
	@Override
	public int getPercentComplete()
	{
		return this.percentComplete;
	}
	
	/**
	 * Set the job id.
	 * @param id int
	 */
	@Override
	public void setId(int id) 
	{
		this.id = id;
	}

	/**
	 * Return the job id.
	 * @return int
	 */
	@Override
	public int getId() 
	{
		return id;
	}	
	
	/**
	 * Update the job description, based on the first child clip and the number of remaining child clips.
	 * @param firstClip		ServiceClip
	 * @param numClips 		int
	 */
	public void updateDescription(ServiceClip firstClip, int numClips)
	{
		// With numClips 3 the suffix is " + 2 more"; with numClips 1 or less it is empty.
		String ellipsis = numClips > 1 ? " + " + (numClips - 1)  + " more" : ""; 
		String clipsSummary = "\"" + firstClip.getClipName() + "\"" + ellipsis;
		String jobDestination = "";
		String direction = "";
		
		// Other job types get only the type and clip summary, e.g. jobType "Bulk purge" with first
		// clip A gives "Bulk purge \"A\"".
		if (isArchiveJob() || isRestoreJob()) 
		{
			String grouping = firstClip.getParams().getGrouping();
			String destination = firstClip.getParams().getServiceName();
			// An empty grouping drops the slash, e.g. "svc" rather than "svc/grp". The grouping
			// must not be null.
			jobDestination = destination + (!grouping.isEmpty() ? "/" + grouping : "");
			direction = isArchiveJob() ? " to " : " from ";
		}
		
		setDescription(jobType + " " + clipsSummary + direction + jobDestination);
	}
	
	/**
	 * Do nothing (overrides superclass method).
	 */
	@Override
	public void reviseClipMediaParameters(String userName, boolean statusChanged, JobError errorDetails) {}
	
	
	/**
	 * Do nothing (overrides superclass method).
	 */
	@Override
	public JSONObject getClipSourceMediaJson()
	{
		return new JSONObject();
	}
	
}
