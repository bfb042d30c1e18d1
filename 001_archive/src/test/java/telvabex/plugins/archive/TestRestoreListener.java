package telvabex.plugins.archive;

import java.io.File;

import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceMediaFile;

/**
 * Waits for the outcome of one download; the temporary file it writes is removed once the
 * download has ended either way.
 */
public class TestRestoreListener extends TestBackupListener {
	private final File tempRestoreFile;
	private boolean restoreComplete = false;

	public TestRestoreListener(String fileName, File tempRestoreFile, ServiceLog serviceLog) {
		super(fileName, serviceLog);
		this.tempRestoreFile = tempRestoreFile;
	}

	@Override
	public synchronized void progressChanged(ServiceMediaFile mediaFile, JobEvent jobEvent) {
		if (JobEvent.JOB_COMPLETE.equals(jobEvent.getEventType())) {
			restoreComplete = true;
		}
		super.progressChanged(mediaFile, jobEvent);
	}

	@Override
	protected synchronized String awaitOutcome() {
		String outcome = super.awaitOutcome();
		tempRestoreFile.delete();
		return outcome;
	}

	/**
	 * Waits for the download to end, whichever way it ends.
	 */
	public void waitForTermination() {
		awaitOutcome();
	}

	public synchronized boolean isRestoreComplete() {
		return restoreComplete;
	}
}
