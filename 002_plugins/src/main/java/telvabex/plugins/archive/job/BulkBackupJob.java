/*
 * Backs up the child jobs of a bulk job by sending their clip files to the archive. Each child's
 * clip must be found and have a media path; its path is then switched to the online path and
 * checked for readability, and the files go out through archive put calls with the shared bulk
 * transfer listener. The jobContext, jobListener and archive fields used here are set in
 * BulkArchiveJob.run, so that call must come first.
 */
package telvabex.plugins.archive.job;

import telvabex.plugins.archive.ArchiveError;
import telvabex.plugins.archive.ArchiveException;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.plugin.transfer.ArchiveManager;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobFactory;

/**
 * Class to manage the execution of a bulk backup job, transferring the files of its child jobs to the archive.
 */
public class BulkBackupJob extends BulkTransferJob
{
	public static class BulkBackupJobFactory implements JobFactory
	{
		@Override
		public Job createJob(JobContext jobContext, String jobType, int statusCode, String statusDescription,
				int userId, Integer clipId, Integer pos) throws Exception 
		{
			// Ignores the status, clip and position arguments; the context must be an
			// ArchiveJobContext or the cast fails.
			return new BulkBackupJob(jobType, ((ArchiveJobContext)jobContext).getArchiveServiceConfig(), userId); 
		}
	}
	
	public BulkBackupJob(String jobType, ArchiveServiceConfig archiveServiceConfig, int userId)
	{
		// A job type "Backup" with config name "Vault" gives the description "Backup to Vault".
		super(jobType, jobType + " to " + archiveServiceConfig.getName(), archiveServiceConfig, userId);
	}
	
	@Override
	public void mapFilePath(ArchiveJob childJob) throws Exception 
	{
		if(childJob.getClip().isClipNotFound())
			throw new ArchiveException(ArchiveError.createRunJobClipNotFound(childJob.getClip()));
		
		if(childJob.getClip().isMissingMediaPath())
			throw new ArchiveException(ArchiveError.createRunJobClipMissingMediaPath(childJob.getClip()));
		
		// Runs only after both checks pass, so a clip that is not found or has no media path is
		// never touched.
		ArchiveManager archiveManager = new ArchiveManager(jobContext);
		archiveManager.updateMediaFilePathToOnlinePath(childJob.getClip());
		archiveManager.checkClipFileIsReadable(childJob.getClip());
	}
	
	@Override
	protected void verifyFileCanBeTransferredNow(ArchiveJob childJob) throws Exception 
	{
		ArchiveManager archiveManager = new ArchiveManager(jobContext);
		archiveManager.checkClipFileExists(childJob.getClip());
	}
	
	@Override
	boolean isSkippedAndCanMarkComplete(JobError jobError) 
	{
		// No error is treated as a skip, unlike BulkRestoreJob, which accepts the file-exists
		// skip.
		return false;
	}
	
	@Override
	protected void transferFolder(ArchiveJob childJob) throws Exception 
	{
		((ClipBackupJob)childJob).archiveFolder(jobContext, jobListener, archive);
	}
	
	@Override
	protected void transferObjects() 
	{
		// Sends every archivable gathered in jobIdToArchivables in one call.
		archive.putObjects(this, jobIdToArchivables.values(), bulkTransferListener);
	}

	@Override
	protected void resumeTransferObjects() 
	{
		archive.resumePutObjects(this, jobIdToArchivables.values(), bulkTransferListener);
	}
	
}
