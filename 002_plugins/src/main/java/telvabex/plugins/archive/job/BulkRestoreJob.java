package telvabex.plugins.archive.job;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveError;
import telvabex.plugins.archive.ArchiveException;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.plugin.transfer.RestoreManager;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobFactory;
import telvabex.plugins.service.ServiceClip;

/**
 * Class to manage the execution of a bulk restore job, transferring the files of its child jobs from the archive.
 */
public class BulkRestoreJob extends BulkTransferJob
{
	public static class BulkRestoreJobFactory implements JobFactory
	{
		@Override
		public Job createJob(JobContext jobContext, String jobType, int statusCode, String statusDescription,
				int userId, Integer clipId, Integer pos) throws Exception 
		{
			// The jobType argument is ignored; the job type is always "Bulk restore".
			return new BulkRestoreJob(((ArchiveJobContext)jobContext).getArchiveServiceConfig(), userId); 
		}
	}
	
	// cache of child clips with their non-lite descendants, used with the mock archive
	private Map<Integer,ServiceClip> testChildClipsByID = new HashMap<Integer,ServiceClip>();
		
	public BulkRestoreJob(ArchiveServiceConfig archiveServiceConfig, int userId)
	{
		super("Bulk restore", "Bulk restore from " + archiveServiceConfig.getName(), archiveServiceConfig, userId);
		// Priority is raised one above the value set by the superclass.
		this.priority++;
	}
	
	@Override
	protected List<Job> getChildJobs(int offset, int jobsPerPage) throws Exception 
	{
		List<Job> childJobs = jobContext.findChildJobs(getId(), offset, jobsPerPage);
		
		// mock archive only
		if(Archive.usingMockArchive()) 
		{
			// Mock archive only: the clips of each page are added to the cache, as every page is
			// read before any child is processed. distinct() avoids fetching the same clip twice
			// when children share it.
			int[] clipIDs = childJobs.stream().mapToInt(Job::getClipId).distinct().toArray();
			this.testChildClipsByID.putAll(jobContext.getClipsWithNonLiteDescendants(clipIDs));
		}
		
		return childJobs;
	}
	
	@Override
	public void mapFilePath(ArchiveJob childJob) throws Exception
	{
		// As in backup, a missing clip is checked before a missing media path, and both fail
		// before the restore location is touched.
		if(childJob.getClip().isClipNotFound())
			throw new ArchiveException(ArchiveError.createRunJobClipNotFound(childJob.getClip()));
		
		ServiceClip clip = childJob.getClip();
		if(clip.isMissingMediaPath())
			throw new ArchiveException(ArchiveError.createRunJobClipMissingMediaPath(clip));
		
		RestoreManager restoreManager = new RestoreManager(jobContext, childJob.getForceRestore());
		// The child job's override, if any, is passed along with the clip when the restore
		// location is set to a writable path.
		restoreManager.updateRestoreLocationToWritablePath(clip, childJob.getDataRestoreLocationOverride());
	}

	@Override
	protected void verifyFileCanBeTransferredNow(ArchiveJob childJob) throws Exception 
	{
		ServiceClip clip = childJob.getClip();
		RestoreManager restoreManager = new RestoreManager(jobContext, childJob.getForceRestore());
		// These checks run just before transfer rather than at mapping time. Either check may
		// throw to stop this child's transfer.
		restoreManager.checkNotSkippedAsFileExists(clip);
		restoreManager.checkRestoreLocationNotUpdatedSinceArchive(clip);
	}

	@Override
	boolean isSkippedAndCanMarkComplete(JobError jobError) 
	{
		// Only error code 5 counts as a skip that marks the child complete. getCode() must not be
		// null here.
		return jobError.getCode().intValue() == JobError.ERROR_SKIPPED_AS_FILE_EXISTS;
	}
	
	@Override
	protected void transferFolder(ArchiveJob childJob) throws Exception 
	{
		ServiceClip childClip = childJob.getClip();
		String restoreLocation = ((ArchiveParameters)childClip.getParams()).getRestoreLocation();
		restoreDirectory(restoreLocation, jobContext, childJob, jobListener);
	}
	
	@Override
	protected void addJobClipToArchivables(ArchiveJob childJob) 
	{
		ServiceClip childClip = childJob.getClip();
		// These adjustments apply only with the mock archive; otherwise the child clip is added
		// unchanged.
		if(Archive.usingMockArchive()) 
		{
			if(!childClip.isLightweightMember()) 
				childClip = testChildClipsByID.get(childClip.getClipID());	
			else
				childClip.setNumMembers(0);
			childJob.clip = childClip;
		}

		// now update Archivable Job -> ServiceClip mapping for bulk job
		super.addJobClipToArchivables(childJob);
	}
	
	@Override
	protected void transferObjects() 
	{
		// All gathered child archivables are fetched in one call, reporting through the bulk
		// listener.
		archive.getObjects(this, jobIdToArchivables.values(), bulkTransferListener);
	}
	
	@Override
	protected void resumeTransferObjects() 
	{
		archive.resumeGetObjects(this, jobIdToArchivables.values(), bulkTransferListener);
	}
	
}
