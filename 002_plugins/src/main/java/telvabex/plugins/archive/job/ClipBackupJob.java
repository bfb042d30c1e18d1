/*
 * Backs up one clip into the archive. It handles ordinary media files and lightweight directory
 * clips, and for the "Move" job type it also purges the local copy. The factory rebuilds a job
 * from its stored status, while the first constructor creates a fresh queued job. run checks the
 * clip, resolves its online media path and checks the file can be read. A directory clip is then
 * reported complete at once, and a file is handed to Archive.putObject with a BackupListener that
 * relays key and progress callbacks. Any failure is turned into a JobError and passed to
 * handleError.
 */
package telvabex.plugins.archive.job;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveError;
import telvabex.plugins.archive.ArchiveException;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.archive.ArchiveTransferListener;
import telvabex.plugins.archive.plugin.transfer.ArchiveManager;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobFactory;
import telvabex.plugins.job.JobListener;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServiceState;

public class ClipBackupJob extends ClipArchiveJob 
{

    /**
     * Rebuilds a backup job from stored fields. The context must be an ArchiveJobContext or the
     * cast throws ClassCastException, and the clip is looked up by its id and member index.
     */
    public static class BackupJobFactory implements JobFactory 
    {

        @Override
        public Job createJob(JobContext context, String jobType, int status, String statusDescription, int userId, Integer clipId, Integer memberIndex) throws Exception
        {
            ArchiveJobContext jobContext = (ArchiveJobContext)context;

            ArchiveServiceConfig config = jobContext.getArchiveServiceConfig();

            ServiceClip jobClip = jobContext.getClip(clipId, memberIndex);

            return 
                new ClipBackupJob(jobType, status, statusDescription, config, jobClip, userId);
        }
        
    }
    
    /**
     * Creates a new job in the queued state. The clip's status description is reset to the default
     * queued text, and the requested number of archives is copied into the clip's params, which
     * must be ArchiveParameters for the cast to succeed.
     */
    public ClipBackupJob(
        String jobType, 
        ArchiveServiceConfig serviceConfig, 
        ArchiveParameters archiveParams, 
        ServiceClip jobClip, 
        int userId)
    {
        super(jobType, serviceConfig, archiveParams, jobClip, userId);

        this.clip.getParams().setStatus(Job.JobHelper.getDefaultStatusDescription(jobType, STATUS_CODE_QUEUED));

        ((ArchiveParameters)this.clip.getParams()).setNumArchives(archiveParams.getNumArchives());

        setStatus(STATUS_CODE_QUEUED);
    }

    /**
     * Keeps the stored status and description as given, so a reloaded job resumes without being
     * re-queued.
     */
    public ClipBackupJob(
        String jobType, 
        int status, 
        String statusDescription,
        ArchiveServiceConfig serviceConfig, 
        ServiceClip jobClip, 
        int userId)
    {
        super(jobType, status, statusDescription, serviceConfig, jobClip, userId);
    }

    /**
     * A backup error is never a skip, so no error lets the job be marked complete.
     */
    @Override
    public boolean isSkippedAndCanMarkComplete(JobError jobError)
    {
        return false;
    }

    @Override
    public void run(JobContext runContext, JobListener runListener, ServiceState state)
    {
        // Finished jobs return without touching the archive, so running a job again is harmless.
        if (isComplete() || isFailed())
        {
            return;
        }

        JobError jobError = null;

        try
        {
            ArchiveJobContext jobContext = (ArchiveJobContext)runContext;

            // The service state must be an ArchiveServiceState, because the archive to write into
            // comes from it.
            archiveClip(jobContext, runListener, ((ArchiveServiceState)state).getArchive());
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

        // Reached on every path, with jobError still null when archiveClip raised nothing.
        handleError(runContext, runListener, jobError);
    }

    private void archiveClip(ArchiveJobContext jobContext, JobListener jobListener, Archive archive) throws Exception
    {
        // Both checks throw ArchiveException, so run reports the prepared ArchiveError rather than
        // a generic wrapped exception.
        if (clip.isClipNotFound())
        {
            throw new ArchiveException(ArchiveError.createRunJobClipNotFound(clip));
        }

        if (clip.isMissingMediaPath())
        {
            throw new ArchiveException(ArchiveError.createRunJobClipMissingMediaPath(clip));
        }

        ArchiveManager archiveManager = new ArchiveManager(jobContext);

        //update file path to find media on file system
        archiveManager.updateMediaFilePathToOnlinePath(clip);

        //check clip file is readable
        archiveManager.checkClipFileIsReadable(clip);

        // Directory clips skip putObject entirely, and archiveFolder reports them as done without
        // a transfer.
        if ((clip.getClipType().isLightweightDirectory()))
        {
            archiveFolder(jobContext,jobListener,archive);
        }
        else
        {
            // The transfer reports back only through the listener, so completion, and any Move
            // purge, happens in BackupListener.progressChanged.
            archive.putObject(this, clip, new BackupListener(jobContext, jobListener, archive));
        }
    }

    void archiveFolder(ArchiveJobContext jobContext, JobListener jobListener, Archive archive) throws Exception
    {
        // Progress is raised to 100 before the completion event, matching the order used for
        // files.
        jobListener.jobProgressChanged(jobContext, this, new JobEvent(100));
        // For a Move, the local clip is purged before the directory is marked complete, and a
        // purge error goes with the completion, as for files.
        JobError jobError = jobType.equals("Move") ? purgeClipForMove(clip,jobContext,archive) : null;
        jobListener.jobProgressChanged(jobContext, this, new JobEvent("Job complete", jobError));
    }

    /**
     * Bridges archive transfer callbacks to this job. It keeps the context, archive and listener
     * from the run so a Move can purge with them once the transfer completes.
     */
    private class BackupListener implements ArchiveTransferListener
    {
        private final ArchiveJobContext jobContext;
        private final Archive archive;
        private final JobListener jobListener;

        public BackupListener(ArchiveJobContext jobContext, JobListener jobListener, Archive archive)
        {
            this.jobContext = jobContext;
            this.archive = archive;
            this.jobListener = jobListener;
        }

        @Override
        public void keyUpdated(ServiceMediaFile file, String newKey)
        {
            try
            {
                // The reported file is cast to ServiceClip, and the new key is stored under that
                // file's service type. Because this override declares no checked exceptions,
                // failures are rethrown unchecked.
                jobContext.updateClipArchiveKey(
                    (ServiceClip)file,
                    file.getParams().getServiceType(),
                    newKey);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                
                throw new RuntimeException("Failed to update archive key for clip: " + ex.getMessage());
            }
        }

        @Override
        public void progressChanged(ServiceMediaFile file, JobEvent event)
        {
            try
            {
                // Only the completion event of a Move is intercepted. Every other event, and
                // completion for any other job type, is forwarded unchanged.
                if ((event.getEventType().equals("Job complete"))
                && (jobType.equals("Move")))
                {
                    JobError jobError = null;

                    // When the local file still exists it is purged, and a fresh completion event
                    // carries the purge error, which may be null. Otherwise the original event is
                    // forwarded after a debug note.
                    if (clip.fileExists())
                    {
                        jobError = purgeClipForMove(clip,jobContext,archive);

                        jobListener.jobProgressChanged(
                            jobContext, 
                            ClipBackupJob.this, 
                            new JobEvent("Job complete",jobError));
                    }
                    else
                    {
                        archiveServiceConfig.debug("ClipBackupJob.BackupListener","progressChanged","Move completed, not purging as file doesn't exist: " + clip.getMediaFilePath());
                    
                        jobListener.jobProgressChanged(jobContext, ClipBackupJob.this, event);
                    }
                }
                else
                {
                    jobListener.jobProgressChanged(jobContext, ClipBackupJob.this, event);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                
                throw new RuntimeException("Failed to update archive backup progress for clip: " + ex.getMessage());
            }
        }

        /**
         * Bulk progress is ignored, since this job transfers a single clip.
         */
        @Override
        public void bulkProgressChanged(JobEvent event) { }
    }

}
