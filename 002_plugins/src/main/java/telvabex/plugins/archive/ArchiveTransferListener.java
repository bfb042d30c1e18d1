/*
 * Callbacks reporting transfer progress for single media files or in bulk, and a file's newly
 * assigned archive key.
 */
package telvabex.plugins.archive;

import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.ServiceMediaFile;

public interface ArchiveTransferListener {
	public void keyUpdated(ServiceMediaFile mediaFile, String newKey);
	public void progressChanged(ServiceMediaFile mediaFile,
			JobEvent jobEvent);
	public void bulkProgressChanged(JobEvent jobEvent);
}
