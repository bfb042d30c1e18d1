/*
 * Defines what an archive backend must provide: checks on the archive and account, lookup of
 * stored object metadata and archived files, and moving media files in and out under a job, with
 * progress reported to an ArchiveTransferListener. Single-file put and get must be implemented.
 * Batch, resume and delete are optional and by default throw UnsupportedOperationException, while
 * canResume defaults to false. A static switch read from a system property tells callers whether
 * to use a mock archive in tests.
 */
package telvabex.plugins.archive;

import java.util.Map;

import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public interface Archive {
	/**
	 * Integer constants that match the Integer key type of the map getObjectMetadata returns.
	 */
	public int METADATA_FILE_SIZE      = 1;
	public int METADATA_FILE_DATE      = 2;
	public int METADATA_FILE_ORIG_PATH = 3;
	public int METADATA_ERROR          = 4;
	public int METADATA_TIER           = 5;
	public int METADATA_LAST_MOD_DATE  = 6;

	void setTestIdentifier(String identifier);

	JSONObject verifyArchive() throws ServiceException;

	default void verifyAndConfigureAccount(ArchiveAccount account) throws ServiceException {
		throw new UnsupportedOperationException();
	}

	Map<Integer, String> getObjectMetadata(ServiceMediaFile mediaFile);

	ArchiveServiceFile getArchiveServiceFile(String bucketName, String defaultGrouping, String serviceObjectKey) throws ServiceException;

	void putObject(ArchiveJob job, ServiceMediaFile mediaFile, ArchiveTransferListener fileJobListener);

	void getObject(ArchiveJob job, ServiceMediaFile mediaFile, ArchiveTransferListener fileJobListener);

	default void putObjects(ArchiveJob job, Iterable<ServiceMediaFile> items, ArchiveTransferListener fileJobListener) {
		throw new UnsupportedOperationException();
	}

	default void getObjects(ArchiveJob job, Iterable<ServiceMediaFile> items, ArchiveTransferListener fileJobListener) {
		throw new UnsupportedOperationException();
	}

	/**
	 * With the defaults, canResume returns false and both resume methods throw, so an
	 * implementation that supports resuming must override all three together.
	 */
	default boolean canResume(ArchiveJob job) {
		return false;
	}

	default void resumePutObjects(ArchiveJob job, Iterable<ServiceMediaFile> items, ArchiveTransferListener fileJobListener) {
		throw new UnsupportedOperationException();
	}

	default void resumeGetObjects(ArchiveJob job, Iterable<ServiceMediaFile> items, ArchiveTransferListener fileJobListener) {
		throw new UnsupportedOperationException();
	}

	default void deleteObject(ServiceMediaFile mediaFile) throws ServiceException {
		throw new UnsupportedOperationException();
	}

	/**
	 * True only when the property is set to exactly "yes", and the match is case-sensitive; an
	 * unset property or any other value gives false.
	 */
	public static boolean usingMockArchive() {
		// Mock archive switch for testing
		return System.getProperty("catdv.test.mock_archiver") != null
				&& System.getProperty("catdv.test.mock_archiver").equals("yes");
	}
}
