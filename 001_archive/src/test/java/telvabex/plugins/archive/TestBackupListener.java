package telvabex.plugins.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceMediaFile;

/**
 * Waits for the outcome of one upload. Pre-flight errors arrive on the caller's thread before
 * putObject returns, transfer events on the SDK's threads. Each wait takes the outcome it saw, so
 * the listener can be used again for the next transfer.
 */
public class TestBackupListener implements ArchiveTransferListener {
	private static final long TIMEOUT_MILLIS = 120000L;

	protected final String fileName;
	protected final ServiceLog serviceLog;
	private boolean complete = false;
	private String failure = null;

	public TestBackupListener(String fileName, ServiceLog serviceLog) {
		this.fileName = fileName;
		this.serviceLog = serviceLog;
	}

	@Override
	public void keyUpdated(ServiceMediaFile mediaFile, String newKey) {
	}

	@Override
	public synchronized void progressChanged(ServiceMediaFile mediaFile, JobEvent jobEvent) {
		serviceLog.debug("TestListener", "progressChanged", fileName + ": " + jobEvent);
		if (JobEvent.JOB_COMPLETE.equals(jobEvent.getEventType())) {
			complete = true;
		} else if (JobEvent.JOB_FAILED.equals(jobEvent.getEventType())) {
			failure = jobEvent.getError().getMessage();
		}
		notifyAll();
	}

	@Override
	public void bulkProgressChanged(JobEvent jobEvent) {
	}

	/**
	 * Waits until the transfer completes or fails.
	 * @return the failure message, or null when the transfer completed
	 */
	protected synchronized String awaitOutcome() {
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		try {
			while (!complete && failure == null && System.currentTimeMillis() < end) {
				wait(Math.max(1L, end - System.currentTimeMillis()));
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		if (!complete && failure == null) {
			fail("Timed out waiting for the transfer of " + fileName);
		}
		String outcome = failure;
		complete = false;
		failure = null;
		return outcome;
	}

	public void waitForCompletion() {
		String outcome = awaitOutcome();
		if (outcome != null) {
			fail("Transfer of " + fileName + " failed: " + outcome);
		}
	}

	public void waitForFailure(String expected) {
		assertEquals(expected, awaitOutcome(), "Transfer of " + fileName + " failed with the expected error");
	}
}
