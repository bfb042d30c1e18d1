/*
 * Provides an S3-backed archive service that resolves account identifiers from its
 * S3ArchiveServiceConfig into S3Account objects. It keeps one cached S3Archiver per identifier and
 * routes metadata lookups, file lookups, uploads and downloads to the matching archiver. Transfers
 * report errors and progress through the caller's ArchiveTransferListener instead of throwing, and
 * the cancellable handle an archiver returns is stored on the job's JobRunner. The cache is
 * guarded by this object's monitor, and close() shuts each cached archiver before the superclass
 * closes.
 */
package telvabex.plugins.archive.s3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telvabex.plugins.archive.Archive;
import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceFile;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.archive.ArchiveTransferListener;
import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.archive.job.ClipBackupJob;
import telvabex.plugins.archive.job.ClipPurgeJob;
import telvabex.plugins.archive.job.ClipRestoreJob;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobFactoryRegistry;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceImpl;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class S3ArchiveService extends ServiceImpl implements Archive, ArchiveServiceState {

	/**
	 * Keyed by account identifier. Entries are added and read under synchronized(this), and are
	 * closed and cleared in close(), under the same lock.
	 */
	private final Map<String, S3Archiver> s3Archivers = new HashMap<String, S3Archiver>();
	/**
	 * Target of verifyService; it starts as this instance, and setArchive can swap it so that
	 * verification is delegated elsewhere.
	 */
	private Archive archive;

	static {
		// Runs once when the class loads, so the factories are registered before any instance
		// exists; Copy and Move each get their own BackupJobFactory.
		JobFactoryRegistry.register("Copy", new ClipBackupJob.BackupJobFactory());
		JobFactoryRegistry.register("Move", new ClipBackupJob.BackupJobFactory());
		JobFactoryRegistry.register("Restore", new ClipRestoreJob.RestoreJobFactory());
		JobFactoryRegistry.register("Purge", new ClipPurgeJob.PurgeJobFactory());
	}
	
	public S3ArchiveService(S3ArchiveServiceConfig serviceConfig, ServiceManager archiveServiceManager) {
		super(serviceConfig, archiveServiceManager);
		this.archive = this;
	}
	
	/**
	 * Builds a fresh S3Account from the current config on every call, and is empty when the
	 * identifier is not configured.
	 */
	private Optional<S3Account> getS3Account(String accountIdentifier) {
		S3ArchiveServiceConfig s3Config = (S3ArchiveServiceConfig)getConfig();
		if (s3Config.hasAccount(accountIdentifier)) {
			S3Account s3Account = new S3Account(s3Config.getAccount(accountIdentifier), ((S3ArchiveServiceConfig)getConfig()).getInitialName());
			return Optional.of(s3Account);
		} else {
			return Optional.empty();
		}
	}
	
	private Optional<S3Archiver> getS3Archiver(String accountIdentifier) {
		Optional<S3Account> s3Account = getS3Account(accountIdentifier);
		return s3Account.map(this::getS3Archiver);
	}
	
	/**
	 * The check, creation and put happen under one lock, so concurrent callers for the same
	 * identifier share one archiver. Once cached, that archiver is reused even though getS3Account
	 * builds a new S3Account each time, until close() empties the cache.
	 */
	private S3Archiver getS3Archiver(S3Account s3Account) {
		synchronized(this) {
			if (!s3Archivers.containsKey(s3Account.identifier)) {
				debug("getS3Archiver", "Creating S3Archiver for account: " + s3Account.identifier);
				S3Archiver s3Archiver = new S3Archiver(s3Account, getConfig().getServiceLog());
				s3Archivers.put(s3Account.identifier, s3Archiver);
			}
			return s3Archivers.get(s3Account.identifier);
		}
	}
	
	public JSONObject verifyService() throws ServiceException {
		return getArchive().verifyArchive();
	}

	@Override
	public JSONObject verifyArchive() throws ServiceException {
		S3ArchiveServiceConfig s3Config = (S3ArchiveServiceConfig)getConfig();
		Optional<String> defaultAccountIdentifier = s3Config.getDefaultAccountIdentifier();
		if (defaultAccountIdentifier.isPresent()) {			
			Optional<S3Archiver> s3Archiver = getS3Archiver(defaultAccountIdentifier.get());
			if (s3Archiver.isPresent()) {
				List<String> bucketNames = s3Archiver.get().getBucketNames();
				S3Account defaultS3Account = new S3Account(s3Config.getAccount(defaultAccountIdentifier.get()), ((S3ArchiveServiceConfig)getConfig()).getInitialName());
				if (!bucketNames.contains(defaultS3Account.defaultBucketName)) {
					throw new ServiceException("Bucket '" + defaultS3Account.defaultBucketName + "' not found");
				}
				return new JSONObject();
			}
		}

		throw new ServiceException("No '" + getConfig().getName() +"' service accounts have been added");
	}
	
	/**
	 * Uses a throwaway archiver that is never cached and is closed in the finally block, whether
	 * the bucket check passes or throws. The account must be an S3Account or the cast fails.
	 */
	public void verifyAndConfigureAccount(ArchiveAccount account) throws ServiceException {
		debug("verifyAndConfigureAccount", "Account " + account.getIdentifier());
		ServiceConfig serviceConfig = getConfig();
		S3Account s3Account = (S3Account)account;
		S3Archiver s3Archiver = new S3Archiver(s3Account, serviceConfig.getServiceLog());
		try {
			List<String> bucketNames = s3Archiver.getBucketNames();
			if (!bucketNames.contains(s3Account.defaultBucketName)) {
				throw new ServiceException("Bucket '" + s3Account.defaultBucketName + "' not found");
			}
		} finally {
			s3Archiver.close();
		}
		debug("verifyAndConfigureAccount", "Account " + account.getIdentifier() + " verified");
	}

	/**
	 * An unconfigured account yields an empty map rather than an error.
	 */
	public Map<Integer, String> getObjectMetadata(ServiceMediaFile serviceMediaFile) {
		S3Parameters params = (S3Parameters)serviceMediaFile.getParams();
		Optional<S3Archiver> s3Archiver = getS3Archiver(params.getAccountIdentifier()); 
		
		Map<Integer, String> objectMetadata = new HashMap<Integer, String>();
		debug("getObjectMetadata", "Attempting to get archive metadata for: " + serviceMediaFile.getClipName() + " with account '" + params.getAccountIdentifier() + "', with bucket '" + params.getBucketName() + "' and archive key '" + params.getObjectId() + "'");
		
		if (s3Archiver.isPresent()) {
			String bucketName = params.getBucketName();
			String key = params.getObjectId();
			objectMetadata = s3Archiver.get().getObjectMetadata(bucketName, key);
		}
		return objectMetadata;
	}

	/**
	 * Unlike the transfer methods, an unknown account here throws instead of being reported to a
	 * listener.
	 */
	public ArchiveServiceFile getArchiveServiceFile(String accountIdentifier, String containerName, String key) throws ServiceException {
		Optional<S3Archiver> s3Archiver = getS3Archiver(accountIdentifier); 
		if (s3Archiver.isPresent()) {
			return s3Archiver.get().getArchiveServiceFile(containerName, key); 
		} else {
			throw new ServiceException("No '" + getConfig().getName() + "' service account found for '" + accountIdentifier + "'");
		}
	}
	
	public void putObject(ArchiveJob archiveJob, ServiceMediaFile serviceMediaFile, ArchiveTransferListener listener) {
		S3Parameters params = (S3Parameters)serviceMediaFile.getParams();
		Optional<S3Archiver> s3Archiver = getS3Archiver(params.getAccountIdentifier());
		if (s3Archiver.isPresent()) {
			String bucketName = params.getBucketName();
			String key = params.getObjectId();
			// Storing the archiver's cancellable on the runner lets the job stop the upload
			// mid-transfer; a runner must already be registered under this job id.
			JobRunner jobRunner = jobRunners.get(archiveJob.getId());
			jobRunner.cancellable = s3Archiver.get().putObject(serviceMediaFile, bucketName, key, listener);
		} else {
			listener.progressChanged(serviceMediaFile, new JobEvent(new JobError("No '" + getConfig().getName() + "' service account found for '" + params.getAccountIdentifier() + "'")));
		}
	}
	
	public void getObject(ArchiveJob archiveJob, ServiceMediaFile serviceMediaFile, ArchiveTransferListener listener) {
 		S3Parameters params = (S3Parameters)serviceMediaFile.getParams();
		
		// When the exclude flag is exactly "yes" and the file already exists at the restore
		// location, nothing is downloaded: the listener gets 100% progress and then the completion
		// message, in that order.
		if (((ArchiveServiceConfig)getConfig()).getExcludeExistingFromRestore().equals("yes") && params.restoreLocationExists()) {
			info("Clip '" + serviceMediaFile.getClipName() + "', file exists at restore location, marking as complete");
			listener.progressChanged(serviceMediaFile, new JobEvent(100));
			listener.progressChanged(serviceMediaFile, new JobEvent("Job complete")); 	
		} else {
			String glacierTier = archiveJob.getJobData().getString("aws.glacier_tier");
			Optional<S3Archiver> s3Archiver = getS3Archiver(params.getAccountIdentifier());
			if (s3Archiver.isPresent()) {
				String bucketName = params.getBucketName();
				String key = params.getObjectId();
				JobRunner jobRunner = jobRunners.get(archiveJob.getId());
				jobRunner.cancellable = s3Archiver.get().getObject(serviceMediaFile, bucketName, key, glacierTier, listener);
			} else {
				listener.progressChanged(serviceMediaFile, new JobEvent(new JobError("No '" + getConfig().getName() + "' service account found for '" + params.getAccountIdentifier() + "'")));
			}
		}
	}
	
	public void setArchive(Archive archive) {
		this.archive = archive;
	}
	
	@Override
	public Archive getArchive() {
		return archive;
	}
	
	@Override
	public synchronized void close() throws Exception {
		for(Map.Entry<String, S3Archiver> archiverEntry : s3Archivers.entrySet()) {
			archiverEntry.getValue().close();
		}
		s3Archivers.clear();
		super.close();
	}
}
