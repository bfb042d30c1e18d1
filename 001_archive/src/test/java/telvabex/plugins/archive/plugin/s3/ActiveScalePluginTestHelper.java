/*
 * Implements the ArchivePluginTestHelper hooks for an ActiveScale archive plugin that runs on the
 * S3 archiver classes. The static init method must run before the other methods: it loads the
 * ActiveScale test properties, turns on test mode, chooses a mock or real archive and registers
 * the config and job context factories under the implementation's type. The instance methods then
 * supply accounts, a service config, expected message texts and form parameters, and they check
 * command fields and archive reachability. The mock flag and the simulated-offline flag are static
 * fields on S3ArchiveServiceManager and S3Archiver, so they are shared by every test in the same
 * JVM.
 */
package telvabex.plugins.archive.plugin.s3;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Assertions;

import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Command3;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.Plugin2;
import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.archive.s3.S3Account;
import telvabex.plugins.archive.s3.S3ArchiveServiceConfig;
import telvabex.plugins.archive.s3.S3Archiver;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceConfigFactoryRegistry;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceStatus;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

public class ActiveScalePluginTestHelper implements ArchivePluginTestHelper {

	public static void init() throws Exception {
		Util.loadProperties("./test/test.activescale.properties");
		System.setProperty("catdv.test.mode", "on");

		// Only the exact value "yes" of catdv.test.mock_archiver turns the mock archive on.
		S3ArchiveServiceManager.useMockArchive = "yes".equals(System.getProperty("catdv.test.mock_archiver"));
		// Factories are registered under the key from getType, the same value getServiceType
		// returns, so later lookups by service type find them.
		ActiveScaleImplementation asImplementation = new ActiveScaleImplementation();
		String serviceType = asImplementation.getType();

		ServiceLog.setDebug(serviceType, true);
		ServiceConfigFactoryRegistry.register(serviceType, new S3ArchiveServiceConfig.S3ArchiveServiceConfigFactory(asImplementation));
		JobContextFactoryRegistry.register(serviceType, new ArchiveJobContext.ArchiveJobContextFactory());
	}

	public Plugin2 createPlugin() {
		return new ActiveScalePlugin();
	}

	@Override
	public String getServiceType() {
		// Each call builds a new ActiveScaleImplementation, and the type, name and description
		// below are read from that fresh instance.
		return (new ActiveScaleImplementation()).getType();
	}

	public String getServiceName() {
		return (new ActiveScaleImplementation()).getInitialName();
	}

	public String getServiceDescription() {
		return (new ActiveScaleImplementation()).getInitialDescription();
	}

	public String getUUID() {
		return "telvabex.catdv.plugin.activescale_archive.1";
	}

	@Override
	public ArchiveAccount getDefaultAccount() {
		// Account settings are read from system properties under the "activescaletest" key, with
		// the service name from getServiceName.
		return S3Account.createFromSystemProperties("activescaletest", getServiceName());
	}

	public ArchiveAccount getAlternativeAccount() {
		// second account is S3 bucket with Glacier tier set
		return S3Account.createFromSystemProperties("activescaleglaciertest", getServiceName(), true);
	}

	public ServiceConfig getDefaultServiceConfig() {
		// The config has id 0, creation and modification times both set to now, status code 20
		// with an offline message, and empty JSON objects; the last argument is the literal text
		// "${purgeInfo}".
		return new S3ArchiveServiceConfig(new NativeS3Implementation(), 0, getUUID(), getServiceType(),
				getServiceName(), getServiceDescription(), System.currentTimeMillis(), System.currentTimeMillis(),
				new ServiceStatus(20, "Running (default account offline)",
						"Service alive, " + getServiceName() + " NOT accessible", new JSONObject()),
				new JSONObject(), new JSONObject(), "${purgeInfo}");
	}

	/**
	 * Maps a message code to the text a test expects. Codes 2 and 5 share the same text, and any
	 * other code gives an empty string.
	 */
	public String getText(int code) {
		switch (code) {
		case 2:
			return "Failed to connect to ActiveScale archive";
		case 3:
			return "Account account_name updated";
		case 4:
			return "No 'ActiveScale' service accounts have been added";
		case 5:
			return "Failed to connect to ActiveScale archive";
		case 6:
			return "No account selected";
		case 7:
			return "Account identifier already exists";
		default:
			return "";
		}
	}

	/**
	 * Builds the manage-service form values from the account's JSON, one "aws." key per account
	 * field.
	 */
	public Map<String, String> getManageServiceCommandParamsAccount(ClientContext3 context, Command3 command, JSONObject archiveAccount) throws Exception {
		Map<String, String> params = new HashMap<String, String>();

		S3Account s3Account = new S3Account(archiveAccount, getServiceName());

		params.put("aws.account_identifier", s3Account.identifier);
		// An endpoint of exactly "invalid" is sent as "inv.alid"; any other endpoint is sent
		// unchanged.
		params.put("aws.region", s3Account.endpoint.equals("invalid") ? "inv.alid" : s3Account.endpoint);
		params.put("aws.secret_key", s3Account.secretKey);
		params.put("aws.access_key", s3Account.accessKey);
		params.put("aws.bucket_name", s3Account.defaultBucketName);
		params.put("aws.glacier_tier", s3Account.defaultGlacierTier);

		params.put("aws.cmk_id", s3Account.kmsId);
		params.put("aws.service_name", s3Account.serviceName);
		params.put("aws.host_adressing", s3Account.hostAddressing);
		params.put("aws.signer_override", s3Account.signerOverride);
		// Boolean fields are sent as "yes" or "no".
		params.put("aws.manually_create_dirs", s3Account.manuallyCreateDirs ? "yes" : "no");
		params.put("aws.disable_parallel_downloads", s3Account.disableParallelDownloads ? "yes" : "no");
		params.put("aws.glacier_restore_expiration", "" + s3Account.glacierRestoreExpirationInDays);
		// Zero or negative values become an empty string and positive ones become their digits, so
		// a thread pool size of 0 gives "" and 8 gives "8".
		params.put("aws.target_throughput", "" + (s3Account.targetThroughput > 0 ? s3Account.targetThroughput : ""));
		params.put("aws.thread_pool_size", "" + (s3Account.threadPoolSize > 0 ? s3Account.threadPoolSize : ""));
		// Unlike the three fields above, the part-size values are always written, even when they
		// are 0.
		params.put("aws.multipart_upload_threshold", "" + s3Account.multipartUploadThreshold);
		params.put("aws.min_upload_part_size", "" + s3Account.minUploadPartSize);
		params.put("aws.native_memory_limit", "" + (s3Account.nativeMemoryLimit > 0 ? s3Account.nativeMemoryLimit : ""));

		params.put("aws.kms_encryption", s3Account.useKMSEncryption);

		return params;
	}

	public void setSimulateArchiveOffline(boolean offline) {
		S3Archiver.setSimulateOffline(offline);
	}

	/**
	 * The location is endpoint/bucket/objectId. For example, endpoint e, bucket b and id 42
	 * give "e/b/42". The recover test expects the same layout.
	 */
	public String getArchiveLocation(Job job, ServiceClip clip, ArchiveAccount archiveAccount, String objectId) {
		// The cast throws ClassCastException unless the account is an S3Account.
		S3Account s3Account = (S3Account) archiveAccount;
		return s3Account.endpoint + "/" + s3Account.defaultBucketName + "/" + objectId;
	}

	public void useMockArchive() {
		S3ArchiveServiceManager.useMockArchive = true;
	}

	/**
	 * Clears the simulated-offline flag. With the real archive it then lists the default account's
	 * buckets, and a ServiceException fails the test. With the mock archive no request is made.
	 */
	public void verifyArchiveIsOnline() {
		setSimulateArchiveOffline(false);

		try {
			if (!S3ArchiveServiceManager.useMockArchive) {
				S3Archiver.setSimulateOffline(false);

				S3Account s3Account = (S3Account) getDefaultAccount();
				new S3Archiver(s3Account, getDefaultServiceConfig().getServiceLog()).getBucketNames();
			}
		} catch (ServiceException e) {
			Assertions.fail("Archive is online");
		}
	}

	/**
	 * Only sets the simulated-offline flag on S3Archiver and asserts nothing.
	 */
	public void verifyArchiveIsOffline() {
		S3Archiver.setSimulateOffline(true);
	}

	/**
	 * Fields are checked by position: 2 to 5 must be blank, 6 must hold "Standard" and 8 must be
	 * blank; index 7 is not checked.
	 */
	public void verifyManageServiceCommandFieldsEmpty(CommandArgument[] args) {
		Assertions.assertTrue(args[2].initialValue.isEmpty(), "Region / Endpoint is blank");
		Assertions.assertTrue(args[3].initialValue.isEmpty(), "Access key is blank");
		Assertions.assertTrue(args[4].initialValue.isEmpty(), "Secret key is blank");
		Assertions.assertTrue(args[5].initialValue.isEmpty(), "Bucket name is blank");
		Assertions.assertEquals("Standard", args[6].initialValue, "Glacier tier is default");

		Assertions.assertTrue(args[8].initialValue.isEmpty(), "KMS ID is blank");
	}

	public void verifyManageServiceCommandFieldsFilled(CommandArgument[] args, ArchiveServiceConfig serviceConfig) {
		// The expected values come from a fresh default account built from system properties, not
		// from serviceConfig.
		S3Account s3Account = (S3Account) getDefaultAccount();

		// The form field is compared with the account's region field, while the parameters above
		// send its endpoint.
		Assertions.assertEquals(s3Account.region, args[2].initialValue, "Region / Endpoint is filled");
		Assertions.assertEquals(s3Account.accessKey, args[3].initialValue, "Access key is filled");
		Assertions.assertEquals(s3Account.secretKey, args[4].initialValue, "Secret key is filled");
		Assertions.assertEquals(s3Account.defaultBucketName, args[5].initialValue, "Default bucket name is filled");
		Assertions.assertEquals(s3Account.defaultGlacierTier, args[6].initialValue, "Default glacier tier is filled");

		Assertions.assertEquals(s3Account.kmsId, args[8].initialValue, "KMS ID is filled");
	}

	/**
	 * Reports that the recover-archive-data operation is supported for this archive.
	 */
	public boolean supportsRecoverArchiveData() {
		return true;
	}
}
