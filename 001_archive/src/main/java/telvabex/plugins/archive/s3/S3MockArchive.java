package telvabex.plugins.archive.s3;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveServiceFile;
import telvabex.plugins.archive.ArchiveTransferListener;
import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.archive.plugin.s3.S3Implementation;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.test.PluginTestHelper;

/**
 * Simulate archive activity, for automated tests.
 */
public class S3MockArchive implements Archive {
	/**
	 * Error messages returned when an account value is set to trigger a simulated failure.
	 */
	public static final String MSG_INVALID_REGION = "Invalid region";
	public static final String MSG_INVALID_ENDPOINT = "Invalid endpoint";
	public static final String MSG_INVALID_ACCESS_KEY = "Invalid access key";
	public static final String MSG_INVALID_SECRET_KEY = "Signature mismatch";
	public static final String MSG_INVALID_BUCKET = "Bucket 'invalid' not found";

	private final S3Implementation s3Implementation;
	private final ServiceLog serviceLog;

	public S3MockArchive(S3Implementation s3Implementation) {
		this.s3Implementation = s3Implementation;
		// Log entries are tagged with the implementation type.
		serviceLog = new ServiceLog(s3Implementation.getType());
	}

	@Override
	public void setTestIdentifier(String testIdentifier) {
		// Nothing to do here with the test identifier - we can simulate what we need with the objectId and bucketName.
	}

	@Override
	public JSONObject verifyArchive() throws ServiceException {
		// Checked before logging in, so a simulated outage fails without opening a REST session.
		if (S3Archiver.getSimulateOffline()) {
			throw new ServiceException("Failed to connect to " + s3Implementation.getServiceDefaultName() + " archive");
		}

		RestAPI catdvAPI = null;
		try {
			catdvAPI = RestAPI.createAndLogin(s3Implementation.getClientCode());

			ServiceContext serviceContext = new ServiceContext(catdvAPI);

			ServiceConfig serviceConfig = serviceContext.findServiceByUID(s3Implementation.getServiceUUID());

			if (serviceConfig.getAccounts().isEmpty()) {
				throw new ServiceException("No '" + s3Implementation.getServiceDefaultName() + "' service accounts have been added");
			}
		} catch (ServiceException sex) {
			// Rethrown unchanged so the no-accounts message reaches the caller rather than the
			// generic handler below.
			throw sex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ServiceException("Failed to verify " + s3Implementation.getServiceDefaultName() + " archive: " + ex.getMessage(), ex);
		} finally {
			// The session is always logged off, even when verification throws. A logoff failure is
			// only printed, so the original exception still propagates.
			if (catdvAPI != null) {
				try {
					catdvAPI.logoff();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return new JSONObject();
	}

	public void verifyAndConfigureAccount(ArchiveAccount account) throws ServiceException {
		if (S3Archiver.getSimulateOffline()) {
			throw new ServiceException("Failed to connect to " + s3Implementation.getServiceDefaultName() + " archive");
		}

		S3Account s3Account = (S3Account) account;

		// Sentinel values trigger simulated failures, checked in this order so only the first
		// matching field is reported. Every field is dereferenced, so each must be non-null.
		if (s3Account.region.equals("invalid")) {
			throw new ServiceException(MSG_INVALID_REGION);
		}

		if (s3Account.endpoint.equals("inv.alid")) {
			throw new ServiceException(MSG_INVALID_ENDPOINT);
		}

		if (s3Account.accessKey.equals("invalid")) {
			throw new ServiceException(MSG_INVALID_ACCESS_KEY);
		}

		if (s3Account.secretKey.equals("invalid")) {
			throw new ServiceException(MSG_INVALID_SECRET_KEY);
		}

		if (s3Account.defaultBucketName.equals("invalid")) {
			throw new ServiceException(MSG_INVALID_BUCKET);
		}
	}

	/**
	 * @see Archive#getObjectMetadata(ServiceMediaFile)
	 */
	public Map<Integer, String> getObjectMetadata(ServiceMediaFile serviceMediaFile) {
		// Lightweight directories are never looked up and get an empty map. The media file must be
		// a ServiceClip, or this cast throws ClassCastException.
		if (! ((ServiceClip) serviceMediaFile).getClipType().isLightweightDirectory()) {

			// Simulate a file that isn't on the archive - return no metadata.
			if (serviceMediaFile.getClipName().equals("IMG_0001.jpeg") && ! serviceMediaFile.getParams().getObjectId().startsWith("exists")) {
				return new HashMap<>();
			}

			// The object key and bucket name are needed to look up the object, so report an error if either is missing.
			if (serviceMediaFile.getParams().getObjectId().isEmpty()) {
				// Key 4 carries an error message, as in the offline case below; keys 1 to 3 carry
				// length, modification time and path.
				return Collections.singletonMap(4, "Empty object key");
			} else if (serviceMediaFile.getParams().getGrouping().isEmpty()) {
				return Collections.singletonMap(4, "Empty bucket name");

			} else {
				Map<Integer, String> objectMetadata = new HashMap<>();
				if (S3Archiver.getSimulateOffline()) {
					// Offline is reported through the map rather than thrown, so callers see it as
					// a per-file error.
					objectMetadata.put(4, "Failed to connect to " + s3Implementation.getServiceDefaultName() + " archive");

				} else {
					// Get the length and date from the backup copy of the file (the clip MUST have been pre-uploaded so that it
					// looks like the archive has it).
					String backupFilePath = PluginTestHelper.getBackupFilePath((ServiceClip) serviceMediaFile);
					File backupFile = new File(backupFilePath);

					// File.length and lastModified both return 0 when the backup file does not
					// exist, so a clip that was never pre-uploaded yields "0" rather than an
					// error.
					objectMetadata.put(1, "" + backupFile.length());
					objectMetadata.put(2, "" + backupFile.lastModified());
					objectMetadata.put(3, serviceMediaFile.getMediaFilePath().toString());

				}
				return objectMetadata;
			}

		} else {
			return new HashMap<>();
		}
	}

	public ArchiveServiceFile getArchiveServiceFile(String accountIdentifier, String containerName, String key) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Simulates sending the media file at the path in the {@link ServiceMediaFile} to the archive provider.
	 */
	public void putObject(ArchiveJob archiveJob, ServiceMediaFile serviceMediaFile, ArchiveTransferListener listener) {
		// The parameters must be S3Parameters. No data is transferred; only the path, key and
		// bucket are logged.
		S3Parameters params = (S3Parameters) serviceMediaFile.getParams();
		String bucketName = params.getBucketName();
		String key = params.getObjectId();
		Path pathToUpload = serviceMediaFile.getMediaFilePath();

		serviceLog.debug("S3MockArchive", "putObject", "'" + pathToUpload + "' to '" + key + "' in bucket " + bucketName);

		// Just report progress complete.
		listener.progressChanged(serviceMediaFile, new JobEvent(100));
		// Progress reaches 100 before the completion message is sent.
		listener.progressChanged(serviceMediaFile, new JobEvent("Job complete"));
	}

	/**
	 * Simulates restoring the file specified by the {@link ServiceMediaFile} from the archive provider.
	 */
	public void getObject(ArchiveJob archiveJob, ServiceMediaFile serviceMediaFile, ArchiveTransferListener listener) {
		S3Parameters params = (S3Parameters) serviceMediaFile.getParams();
		String bucketName = params.getBucketName();
		String key = params.getObjectId();
		serviceLog.debug("S3MockArchive", "getObject", "Getting object '" + key + "' from bucket " + bucketName);

		try {
			// A failure here is printed and reported to the listener as the job's error.
			PluginTestHelper.restoreFile((ServiceClip) serviceMediaFile);

			// Just report the file being returned and progress complete.
			listener.progressChanged(serviceMediaFile, new JobEvent(100));
			listener.progressChanged(serviceMediaFile, new JobEvent("Job complete"));

		} catch (Exception ex) {
			ex.printStackTrace();
			listener.progressChanged(serviceMediaFile, new JobEvent(new JobError(ex)));
		}
	}

}
