/*
 * Removes a clip's local media, as a purge when the job type is exactly "Purge" and as a delete
 * otherwise. Each run builds a PurgeManager from the service config and the job's delete and force
 * options. The manager maps the clip's file path before purgeClip does the work. Success is
 * reported as 100 percent progress followed by "Job complete", and failure is reported through the
 * listener with the first error. Errors saying the clip was already purged or deleted count as
 * skips the job may mark complete.
 */
package telvabex.plugins.archive.job;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveError;
import telvabex.plugins.archive.ArchiveException;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.archive.plugin.purge.PurgeManager;
import telvabex.plugins.archive.plugin.purge.PurgeOptions;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobFactory;
import telvabex.plugins.job.JobListener;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceState;

public class ClipPurgeJob extends ClipArchiveJob 
{

    /**
     * Rebuilds a purge job from stored fields. The context must be an ArchiveJobContext, and the
     * clip is found by id and member index.
     */
    public static class PurgeJobFactory implements JobFactory 
    {

        @Override
        public Job createJob(JobContext context, String jobType, int status, String statusDescription, int userId, Integer clipId, Integer memberIndex) throws Exception
        {
            ArchiveJobContext jobContext = (ArchiveJobContext)context;

            ArchiveServiceConfig config = jobContext.getArchiveServiceConfig();

            ServiceClip jobClip = jobContext.getClip(clipId, memberIndex);

            return 
                new ClipPurgeJob(jobType, status, statusDescription, config, jobClip, userId);
        }
        
    }

    /**
     * Replaced by initPurgeManager on every run that gets past the completion check, and null
     * before that.
     */
    private PurgeManager purgeManager;
    
    /**
     * Creates a new queued job with the default queued description on the clip. Unlike a backup,
     * it copies no archive count.
     */
    public ClipPurgeJob(
        String jobType, 
        ArchiveServiceConfig serviceConfig, 
        ArchiveParameters archiveParams, 
        ServiceClip jobClip, 
        int userId)
    {
        super(jobType, serviceConfig, archiveParams, jobClip, userId);

        this.clip.getParams().setStatus(Job.JobHelper.getDefaultStatusDescription(jobType, STATUS_CODE_QUEUED));

        setStatus(STATUS_CODE_QUEUED);
    }

    public ClipPurgeJob(
            String jobType, 
            int status, 
            String statusDescription,
            ArchiveServiceConfig serviceConfig, 
            ServiceClip jobClip, 
            int userId)
    {
        super(jobType, status, statusDescription, serviceConfig, jobClip, userId);
    }

    @Override
    public boolean isSkippedAndCanMarkComplete(JobError jobError)
    {
        // Only the already-purged and already-deleted codes count as skips. The error's code must
        // not be null, since intValue is called on it.
        return 
            ((jobError.getCode().intValue() == ArchiveError.ERROR_SKIPPED_AS_ALREADY_PURGED) 
            ||
            (jobError.getCode().intValue() == ArchiveError.ERROR_SKIPPED_AS_ALREADY_DELETED));
    }

    @Override
    public void run(JobContext runContext, JobListener runListener, ServiceState state)
    {
            // Logged before the completion check, so finished jobs are logged too.
            runContext.debug("ClipPurgeJob","run",getDescription() + " [ " + getId() + "]");
            
        if (isComplete() || isFailed())
        {
            return;
        }

        Archive archive = ((ArchiveServiceState)state).getArchive();
        
        // Built before the try block, which covers only path mapping and the purge itself.
        initPurgeManager(runContext,archive);

        JobError jobError = null;

        try
        {
            purgeManager.mapFilePath(this);
    
            ArchiveJobContext jobContext = (ArchiveJobContext)runContext;

            purgeClip(jobContext, runListener);
        }
        catch (ArchiveException aex)
        {
            jobError = aex.getError();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            
            jobError = new JobError(ex);
        }

        handleError(runContext, runListener, jobError);
    }

    private void purgeClip(ArchiveJobContext jobContext, JobListener jobListener) throws Exception
    {
        try
        {
            OperationResult purgeResult;
            
            // Only the exact type "Purge" purges. Any other job type, such as a delete, calls
            // deleteClip.
            if (jobType.equals("Purge"))
            {
                purgeResult = purgeManager.purgeClip(clip, this);                
            }
            else
            {
                purgeResult = purgeManager.deleteClip(clip, this);                                
            }
            
            if (purgeResult.getSuccess())
            {
                jobListener.jobProgressChanged(jobContext, this, new JobEvent(100));

                jobListener.jobProgressChanged(jobContext, this, new JobEvent("Job complete"));
            }
            else
            {
                // Only the first error is passed on, so a failed result is expected to carry at
                // least one error.
                JobError error = purgeResult.getErrors().get(0);
                
                jobListener.handleError(jobContext, this, error);
            }
        }
        catch (Throwable thr)
        {
            // Any Throwable, including Errors, becomes an error event here instead of propagating,
            // so run's own catch blocks never see purge failures.
            jobListener.jobProgressChanged(jobContext, this, new JobEvent(new JobError(thr)));
        }

    }
    
    private void initPurgeManager(JobContext jobContext, Archive archive)
    {
        PurgeOptions options = new PurgeOptions();
        
        // Enabled only for the exact value "yes". For example, "Yes" leaves directories unpurged.
        options.purgeDirectories = archiveServiceConfig.getPurgeDirectories().equals("yes");
        
        options.deleteMedia = getDeleteMedia();
        
        options.deleteProxy = getDeleteProxy();
        
        options.forcePurge = getForcePurge();
       
        purgeManager = new PurgeManager((ArchiveJobContext)jobContext, archive, options);        
    }
}
