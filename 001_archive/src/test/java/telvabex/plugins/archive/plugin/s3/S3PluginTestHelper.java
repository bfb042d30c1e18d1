/*
 * Supplies the S3-specific side of a shared archive plugin test harness: fixtures, expected
 * message texts, manage-command checks and online or offline control. The static init must run
 * first; it loads test properties, turns on test mode and debug logging, chooses mock or real
 * archiving from a system property, and registers config and job context factories under the
 * service type. Account fixtures are read from system properties, and the type, name and
 * description come from a new native implementation on each call. The online and offline switches
 * set static flags on S3Archiver and S3ArchiveServiceManager, so they affect every instance in the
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

public class S3PluginTestHelper implements ArchivePluginTestHelper
{
	public static void init() throws Exception
	{
		// Load properties from file
		Util.loadProperties("./test/test.s3.properties");
		
		// Set system property to tell plugins that they are in test mode
		System.setProperty("catdv.test.mode", "on");
		
		// Use the mock archive if configured
		S3ArchiveServiceManager.useMockArchive = "yes".equals(System.getProperty("catdv.test.mock_archiver"));
				
		// Enable debugging for service
		S3Implementation s3Implementation = new NativeS3Implementation();
		String serviceType = s3Implementation.getType();
		// Debug logging is keyed by service type, and the same type string keys both registrations
		// below.
		ServiceLog.setDebug(serviceType,  true);
				
		// Register the service config and job context factorys
		ServiceConfigFactoryRegistry.register(serviceType, new S3ArchiveServiceConfig.S3ArchiveServiceConfigFactory(s3Implementation));
		JobContextFactoryRegistry.register(serviceType, new ArchiveJobContext.ArchiveJobContextFactory());
	}

	public Plugin2 createPlugin()
	{
		return new S3Plugin();
	}

	@Override
	public String getServiceType()
	{
		return new NativeS3Implementation().getType();
	}

	public String getServiceName()
	{
		return new NativeS3Implementation().getInitialName();
	}

	public String getServiceDescription()
	{
		return new NativeS3Implementation().getInitialDescription();
	}

	public String getUUID()
	{
		return "telvabex.catdv.plugin.s3archive.1";
	}
	
	@Override
	public ArchiveAccount getDefaultAccount()
	{
		String accountName = System.getProperty("catdv.s3_test.default_account_name");
		// Unlike getAlternativeAccount, this passes an extra true argument to
		// createFromSystemProperties.
		return S3Account.createFromSystemProperties(accountName, new NativeS3Implementation().getInitialName(), true);
	}

	public ArchiveAccount getAlternativeAccount()
	{
		String accountName = System.getProperty("catdv.s3_test.alternative_account_name");
		return S3Account.createFromSystemProperties(accountName, new NativeS3Implementation().getInitialName());
	}

	public ServiceConfig getDefaultServiceConfig()
	{
		// Two separate currentTimeMillis calls are made, so those two values can differ by a
		// millisecond; the status uses code 20 with a message about the default account being
		// offline, and the last argument is the literal text ${purgeInfo}.
		return new S3ArchiveServiceConfig(new NativeS3Implementation(), Integer.valueOf(0), getUUID(), getServiceType(), getServiceName(), getServiceDescription(), 
			System.currentTimeMillis(), System.currentTimeMillis(), new ServiceStatus(20, "Running (default account offline)",
			"Service alive, " + getServiceName() + " NOT accessible", new JSONObject()), new JSONObject(), new JSONObject(), "${purgeInfo}");
	}
	
	public String getText(int textCode)
	{
		// Codes 2 and 5 map to the same message, and any code other than 2 to 7 returns an empty
		// string.
		switch(textCode)
		{
			case 2:		return "Failed to connect to Amazon S3 archive";
			case 3:		return "Account account_name updated";
			case 4:		return "No 'Amazon S3' service accounts have been added";
			case 5:		return "Failed to connect to Amazon S3 archive";
			case 6:		return "No account selected";
			case 7:		return "Account identifier already exists";
		}

		return "";
	}
	
	public Map<String,String> getManageServiceCommandParamsAccount(ClientContext3 clientContext, 
		Command3 manageServiceCommand, JSONObject jsonAccount) throws Exception
	{
		Map<String,String> params = new HashMap<String,String>();
		// Parses the JSON account under this helper's service name, then copies each field into
		// the parameter key the manage command expects.
		S3Account s3Account = new S3Account(jsonAccount, getServiceName()); 
		params.put("aws.account_identifier", s3Account.identifier);
		params.put("aws.region", s3Account.region);
		params.put("aws.secret_key", s3Account.secretKey);
		params.put("aws.access_key", s3Account.accessKey);
		params.put("aws.bucket_name", s3Account.defaultBucketName);
		params.put("aws.glacier_tier", s3Account.defaultGlacierTier);
		params.put("aws.cmk_id", s3Account.kmsId);
		params.put("aws.service_name", s3Account.serviceName);
		params.put("aws.host_adressing", s3Account.hostAddressing);
		params.put("aws.signer_override", s3Account.signerOverride);
		// Boolean flags are written as "yes" or "no".
		params.put("aws.manually_create_dirs", s3Account.manuallyCreateDirs ? "yes" : "no");
		params.put("aws.disable_parallel_downloads", s3Account.disableParallelDownloads ? "yes" : "no");
		params.put("aws.glacier_restore_expiration", "" + s3Account.glacierRestoreExpirationInDays);
		// Non-positive values become an empty string, so a thread pool size of 0 gives "" and 8
		// gives "8".
		params.put("aws.target_throughput", "" + String.valueOf(s3Account.targetThroughput > 0 ? s3Account.targetThroughput : ""));
		params.put("aws.thread_pool_size", "" + String.valueOf(s3Account.threadPoolSize > 0 ? s3Account.threadPoolSize : ""));
		// These two are written as they are, so zero or negative values appear as numbers rather
		// than blanks.
		params.put("aws.multipart_upload_threshold", "" + s3Account.multipartUploadThreshold);
		params.put("aws.min_upload_part_size", "" + s3Account.minUploadPartSize);
		params.put("aws.native_memory_limit", "" + String.valueOf(s3Account.nativeMemoryLimit > 0 ? s3Account.nativeMemoryLimit : ""));
		params.put("aws.kms_encryption", s3Account.useKMSEncryption);
		return params;
	}

	public void setSimulateArchiveOffline(boolean value)
	{
		S3Archiver.setSimulateOffline(value);
	}
	
	public String getArchiveLocation(Job job, ServiceClip clip, ArchiveAccount account, String objectId)
	{
		S3Account serviceAccount = (S3Account)account;
		// Builds the expected object URL from a host that includes the region, then the default
		// bucket and the object id; region r, bucket b and id o end in the path b/o.
		return "https://s3-" + serviceAccount.region + ".amazonaws.com/" + serviceAccount.defaultBucketName + "/" + objectId;
	}
	
	public void useMockArchive()
	{
		S3ArchiveServiceManager.useMockArchive = true;
	}
	
	public void verifyArchiveIsOnline()
	{
		// Clears offline simulation first, so a real or mock check does not see an offline state
		// left by an earlier test.
		S3Archiver.setSimulateOffline(false);
		
		try
		{
			// With the mock archive nothing is contacted, and the check passes.
			if(!S3ArchiveServiceManager.useMockArchive)
			{
				S3Archiver.setSimulateOffline(false);
				S3Account s3Account = (S3Account)getDefaultAccount();
				S3Archiver s3Archiver = new S3Archiver(s3Account, getDefaultServiceConfig().getServiceLog());
				// Use call to get bucket names to determine online status
				s3Archiver.getBucketNames();
			}
		}
		catch (ServiceException ex)
		{   	
			// Fail if online check throws an exception
			Assertions.fail("Archive is online");
		}
	}
	
	public void verifyArchiveIsOffline()
	{
		// Only sets the static flag; nothing is checked here.
		S3Archiver.setSimulateOffline(true);
	}

	public void verifyManageServiceCommandFieldsEmpty(CommandArgument []commandArgs)
	{
		// Indexes are fixed positions in the manage command's argument list; positions 6, 8 and 9
		// are not checked.
		Assertions.assertTrue(commandArgs[2].initialValue.isEmpty(), "Region / Endpoint is blank");
		Assertions.assertTrue(commandArgs[3].initialValue.isEmpty(), "Access key is blank");
		Assertions.assertTrue(commandArgs[4].initialValue.isEmpty(), "Secret key is blank");
		Assertions.assertTrue(commandArgs[5].initialValue.isEmpty(), "Bucket name is blank");
		// The glacier tier starts as "Standard" instead of blank.
		Assertions.assertEquals("Standard", commandArgs[7].initialValue, "Glacier tier is default");
		Assertions.assertTrue(commandArgs[10].initialValue.isEmpty(), "KMS ID is blank");
	}

	public void verifyManageServiceCommandFieldsFilled(CommandArgument []commandArgs, ArchiveServiceConfig serviceConfig)
	{
		// Expected values come from the same system-property account that getDefaultAccount
		// builds.
		S3Account s3Account = (S3Account)getDefaultAccount();		
		Assertions.assertEquals(s3Account.region, commandArgs[2].initialValue, "Region / Endpoint is filled");		
		Assertions.assertEquals(s3Account.accessKey, commandArgs[3].initialValue, "Access key is filled");		
		Assertions.assertEquals(s3Account.secretKey, commandArgs[4].initialValue, "Secret key is filled");		
		Assertions.assertEquals(s3Account.defaultBucketName, commandArgs[5].initialValue, "Default bucket name is filled");		
		Assertions.assertEquals(s3Account.defaultGlacierTier, commandArgs[7].initialValue, "Default glacier tier is filled");		
		Assertions.assertEquals(s3Account.kmsId, commandArgs[10].initialValue, "KMS ID is filled");
	}

	public boolean supportsRecoverArchiveData()
	{
		// Always returns true, so the S3 helper reports support for recovering archive data.
		return true;
	}
}
