/*
 * Restores an archived clip to disk, always with the job type "Restore". A new job sets the clip's
 * current media path as its restore location and gets priority 2. run checks the clip, then a
 * RestoreManager picks a writable restore location, honouring any override. The manager rejects
 * the restore if the file already exists or the location changed since archiving. A directory clip
 * is restored by restoreDirectory, and a file is fetched with Archive.getObject, whose callbacks
 * RestoreListener forwards unchanged.
 */
package telvabex.plugins.archive.job;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveError;
import telvabex.plugins.archive.ArchiveException;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.archive.ArchiveTransferListener;
import telvabex.plugins.archive.plugin.transfer.RestoreManager;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobFactory;
import telvabex.plugins.job.JobListener;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServiceState;

public class ClipRestoreJob extends ClipArchiveJob
{

    public static class RestoreJobFactory implements JobFactory
    {
        @Override
        public Job createJob(JobContext context, String jobType, int status, String statusDescription, int userId, Integer clipId, Integer memberIndex) throws Exception
        {
            ArchiveJobContext jobContext = (ArchiveJobContext) context;

            ArchiveServiceConfig config = jobContext.getArchiveServiceConfig();

            ServiceClip jobClip = jobContext.getClip(clipId, memberIndex);

            // The jobType argument is ignored, because this job's type is always "Restore".
            return new ClipRestoreJob(status, statusDescription, config, jobClip, userId);
        }
    }

    /**
     * By default a clip is restored to the path its media file has now. The status description and
     * job description are set after that location is stored.
     */
    public ClipRestoreJob(ArchiveServiceConfig serviceConfig, ArchiveParameters archiveParams, ServiceClip jobClip, int userId)
    {
        super("Restore", serviceConfig, archiveParams, jobClip, userId);

        ((ArchiveParameters) this.clip.getParams()).setRestoreLocation(this.clip.getMediaFile().getPath());

        this.clip.getParams().setStatus(Job.JobHelper.getDefaultStatusDescription("Restore", STATUS_CODE_QUEUED));

        updateDescription();

        setStatus(STATUS_CODE_QUEUED);

        setPriority(2);
    }

    public ClipRestoreJob(
        int status,
        String statusDescription,
        ArchiveServiceConfig serviceConfig,
        ServiceClip jobClip,
        int userId)
    {
        // Keeps the stored status and description, so a reloaded job is not re-queued.
        super("Restore", status, statusDescription, serviceConfig, jobClip, userId);
    }

    @Override
    public boolean isSkippedAndCanMarkComplete(JobError jobError)
    {
        // Only the file-exists code counts as a skip, so a restore that finds its target present
        // can be marked complete.
        return (jobError.getCode().intValue() == JobError.ERROR_SKIPPED_AS_FILE_EXISTS);
    }

    @Override
    public void run(JobContext runContext, JobListener runListener, ServiceState state)
    {
        if (isComplete() || isFailed())
        {
            return;
        }

        JobError jobError = null;

        try
        {
            ArchiveJobContext jobContext = (ArchiveJobContext)runContext;

            restoreClip(jobContext, runListener, ((ArchiveServiceState)state).getArchive());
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

    private void restoreClip(ArchiveJobContext jobContext, JobListener jobListener, Archive archive) throws Exception
    {
        if (clip.isClipNotFound())
        {
            throw new ArchiveException(ArchiveError.createRunJobClipNotFound(clip));
        }

        if (clip.isMissingMediaPath())
        {
            throw new ArchiveException(ArchiveError.createRunJobClipMissingMediaPath(clip));
        }

        // The job's force-restore flag is handed to the manager that runs the checks below.
        RestoreManager restoreManager = new RestoreManager(jobContext, this.getForceRestore());

        // The location is resolved first, so the checks that follow and the directory branch all
        // use the final target path.
        restoreManager.updateRestoreLocationToWritablePath(clip, this.getDataRestoreLocationOverride());

        restoreManager.checkNotSkippedAsFileExists(clip);

        restoreManager.checkRestoreLocationNotUpdatedSinceArchive(clip);

        if ((clip.getClipType().isLightweightDirectory()))
        {
            // Read again after the update, because the stored location may have been replaced by
            // the override or by a writable path.
            String path = ((ArchiveParameters) clip.getParams()).getRestoreLocation();

            restoreDirectory(path, jobContext, this, jobListener);
        }
        else
        {
            // Completion arrives through RestoreListener, which adds no extra handling.
            archive.getObject(this, clip, new RestoreListener(jobContext, jobListener));
        }
    }

    /**
     * Relays transfer callbacks to the job listener, and also stores any archive key reported
     * during the restore.
     */
    private class RestoreListener implements ArchiveTransferListener
    {
        private final ArchiveJobContext jobContext;
        private final JobListener jobListener;

        public RestoreListener(ArchiveJobContext jobContext, JobListener jobListener)
        {
            this.jobContext = jobContext;
            this.jobListener = jobListener;
        }

        @Override
        public void keyUpdated(ServiceMediaFile file, String newKey)
        {
            try
            {
                // The reported file is cast to ServiceClip, and the key is stored under its
                // service type. Failures are rethrown unchecked because this override declares
                // none.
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
                // Every event, completion included, is forwarded as received, unlike the backup
                // listener, which intercepts Move completion.
                jobListener.jobProgressChanged(jobContext, ClipRestoreJob.this, event);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();

                throw new RuntimeException("Failed to update archive restore progress: " + ex.getMessage());
            }
        }

        /**
         * Bulk progress is ignored for a single-clip restore.
         */
        @Override
        public void bulkProgressChanged(JobEvent event)
        {
        }

    }

}
