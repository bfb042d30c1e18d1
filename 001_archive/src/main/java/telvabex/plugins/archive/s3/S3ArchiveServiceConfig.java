/*
 * Holds the configuration for one S3-compatible archive service and turns its stored accounts into
 * S3Account objects and S3Parameters for jobs. An S3Implementation, passed by the nested factory
 * into every constructor, supplies the service uuid, type and initial name, and decides whether
 * the ActiveScale restore choices apply. Parameters come from a service path or the default
 * account, and workflow overrides may then replace the account and bucket. The first selection of
 * an account marks it in use and saves it back to the config.
 */
package telvabex.plugins.archive.s3;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.plugin.s3.ActiveScaleImplementation;
import telvabex.plugins.archive.plugin.s3.S3Implementation;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceConfigFactory;
import telvabex.plugins.service.ServicePath;
import telvabex.plugins.service.ServiceStatus;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class S3ArchiveServiceConfig extends ArchiveServiceConfig {

	/**
	 * Static, so getServiceLockObject returns the same lock for every instance, whichever
	 * implementation it wraps.
	 */
	private static final Object LOCK = new Object();
	
	private static final String PROPERTY_MIGRATION_ACCOUNT_IDENTIFIER = "catdv.s3archive_service.migration_account_identifier";
	/**
	 * Used as the job data template when a new config is created from an implementation alone.
	 */
	public static final String JOB_DATA_DESC = "${purgeInfo}";

	private final S3Implementation s3Implementation;
	
	public static class S3ArchiveServiceConfigFactory implements ServiceConfigFactory {

		private final S3Implementation s3Implementation;
		
		public S3ArchiveServiceConfigFactory(S3Implementation s3Implementation) {
			this.s3Implementation = s3Implementation;
		}
		
		public ServiceConfig createServiceConfig(String uid) {
			return new S3ArchiveServiceConfig(s3Implementation);
		}

		public ServiceConfig createServiceConfig(JSONObject jsonService) {
			return new S3ArchiveServiceConfig(s3Implementation, jsonService);
		}

		public ServiceConfig createServiceConfig(Integer id, String uid, String type, String name, String description, long dateCreated, long dateLastUpdated, ServiceStatus status, JSONObject params, JSONObject data, String jobDataTemplate) {
			return new S3ArchiveServiceConfig(s3Implementation, id, uid, type, name, description, dateCreated, dateLastUpdated, status, params, data, jobDataTemplate);
		}
	
	}
	
	/**
	 * Creates a config that has no id yet: both timestamps are set to now, the status is 10
	 * "Configured", and params and data are empty.
	 */
	public S3ArchiveServiceConfig(S3Implementation s3Implementation) {
		super(null, s3Implementation.getServiceUUID(), s3Implementation.getType(), s3Implementation.getInitialName(), s3Implementation.getInitialDescription(), System.currentTimeMillis(), System.currentTimeMillis(),  new ServiceStatus(10, "Configured"), new JSONObject(), new JSONObject(), JOB_DATA_DESC);
		this.s3Implementation = s3Implementation;
	}
	
	public S3ArchiveServiceConfig(S3Implementation s3Implementation, Integer id, String uid, String type, String name, String description, long dateCreated, long dateLastUpdated, ServiceStatus status, JSONObject params, JSONObject data, String jobDataTemplate) {
		super(id, uid, type, name, description, dateCreated, dateLastUpdated, status, params, data, jobDataTemplate);
		this.s3Implementation = s3Implementation;
	}

	public S3ArchiveServiceConfig(S3Implementation s3Implementation, JSONObject jsonService) {
		super(jsonService);
		this.s3Implementation = s3Implementation;
	}
	
	/**
	 * Values that can be overridden in a workflow
	 */
	public JSONObject getDefaultArchiveOverrides() {
		// Keys are parameter names and values are display labels; only the bucket is offered here,
		// whereas getAllArchiveOverrides adds account, location and priority.
		JSONObject overridableConfigParams = new JSONObject();
		overridableConfigParams.put("aws.bucket_name", "Bucket name");
		return overridableConfigParams;
	}

	public JSONObject getAllArchiveOverrides() {
		JSONObject overridableConfigParams = new JSONObject();
		overridableConfigParams.put("aws.account_identifier", "Account ID");
		overridableConfigParams.put("aws.bucket_name", "Bucket name");
		overridableConfigParams.put("archiveLocation", "Location");
		overridableConfigParams.put("jobPriority", "Job priority");
		return overridableConfigParams;
	}
	
	public JSONObject getAllRestoreOverrides() {
		JSONObject overridableConfigParams = new JSONObject();
		overridableConfigParams.put("aws.account_identifier", "Account ID");
		overridableConfigParams.put("aws.bucket_name", "Bucket name");
		// The tier's choices come from getChoicesForOverride, which is two or three values
		// depending on the implementation.
		overridableConfigParams.put("aws.glacier_tier", "Cold storage restore priority");
		overridableConfigParams.put("restoreLocation", "Location");
		overridableConfigParams.put("jobPriority", "Job priority");
		overridableConfigParams.put("Recover on restore", "Recover on restore");
		return overridableConfigParams;
	}
	
	public JSONObject getAllPurgeOverrides() {
		JSONObject overridableConfigParams = new JSONObject();
		overridableConfigParams.put("aws.account_identifier", "Account ID");
		overridableConfigParams.put("aws.bucket_name", "Bucket name");
		overridableConfigParams.put("jobPriority", "Job priority");
		return overridableConfigParams;
	}
	
	@Override
	protected void initialiseDefaultData() {
		super.initialiseDefaultData();
		// The default is applied only when no mapping is stored, so an existing choice survives
		// re-initialisation.
		if (!hasData("Location mapping")) {
			setLocationMapping("mirror");
		}
	}
	
	@Override
	public ArchiveParameters createServiceMediaParameters(String mediaPath, Map<String, String> paramsIn) {
		S3Parameters params = new S3Parameters(getType(), paramsIn);
		
		Optional<String> migrationAccountIdentifier = getFirstAccountIdentifier();
		// A blank account identifier is filled with the first configured account; a non-blank one
		// is kept without checking that it still exists.
		if (params.getAccountIdentifier().isEmpty() && migrationAccountIdentifier.isPresent()) {
			params.setAccountIdentifier(migrationAccountIdentifier.get());
		}
		params.setServiceName(getName());
		return params;
	}
	
	public ArchiveParameters createArchiveParameters(ServicePath servicePath) {
		S3Parameters params = new S3Parameters(getType());
		
		params.is3rdPartyFixed(s3Implementation.is3rdPartyFixed());
		
		params.setServiceName(getName());
		
		Optional<ArchiveAccount> account = Optional.empty();

		// Account precedence is the path's account if it is configured, otherwise the default
		// account, otherwise none. For example, a path naming an unconfigured account falls back
		// to the default.
		if (servicePath != null && servicePath.accountIdentifier != null) {
			JSONObject jsonAccount = getAccount(servicePath.accountIdentifier);
			account = jsonAccount != null ? Optional.of(createAccount(jsonAccount)) : Optional.empty();
		} 
		
		if (account.isEmpty()) {
			account = getDefaultAccount();
		}

		if (account.isPresent()) {
			S3Account s3Account = (S3Account)account.get();
			s3Account.updateArchiveParameters(params);
			// The first use flags the account and writes it back so the flag persists; later calls
			// skip the write.
			if (!s3Account.inUse) {
				s3Account.inUse = true;
				updateAccount(s3Account.identifier, s3Account.getAsJSONObject());
			}
		}

		// Applied after the account, so the path's container wins over any bucket the account set.
		if (servicePath != null && servicePath.containerName != null) {
			params.setBucketName(servicePath.containerName);
		}
		
		return params;
	}
	
	public Object getServiceLockObject() {
		return LOCK;
	}
	
	public void applyOverrides(ArchiveParameters parameters, JSONObject overrides) {
		
		// The account override applies only when it is non-blank, configured and different from
		// the current identifier. The bucket override comes afterwards and so takes precedence;
		// its blankness is tested on the trimmed value, but the name is stored as given.
		if (overrides.containsKey("aws.account_identifier") && !overrides.getString("aws.account_identifier").trim().isEmpty()) {
			String accountIdentifier = overrides.getString("aws.account_identifier").trim();
			
			JSONObject jsonAccount = getAccount(accountIdentifier);
			
			if (jsonAccount != null) {
				if (!accountIdentifier.equals(parameters.getAccountIdentifier())) {
					S3Account s3Account = new S3Account(jsonAccount, getInitialName());
					s3Account.updateArchiveParameters(parameters);
					if (!s3Account.inUse) {
						s3Account.inUse = true;
						updateAccount(s3Account.identifier, s3Account.getAsJSONObject());
					}
				}
			}
		}
	
		if (overrides.containsKey("aws.bucket_name") && !overrides.getString("aws.bucket_name").trim().isEmpty()) {
			((S3Parameters)parameters).setBucketName(overrides.getString("aws.bucket_name"));
		}	
	}
	
	@Override
	public String[] getChoicesForOverride(String paramName) {
		if (paramName.equals("aws.account_identifier")) {
			return getAccounts().getMemberNames();
		} else if (paramName.equals("aws.glacier_tier")) {
			return getChoicesForRestorePriority();
		} else {
			return super.getChoicesForOverride(paramName);
		}
	}
	
	public String[] getChoicesForRestorePriority() {
		// ActiveScale offers two tiers and other implementations three, with Standard first in
		// both.
		return isActiveScale() ? 
				new String[] { "Standard", "Expedited"} : new String[] { "Standard", "Bulk", "Expedited"};
	}
	
	public String getInitialName() {
		return s3Implementation.getInitialName();
	}

	public List<String> getEncryptedParamNames() {
		return Collections.singletonList("aws.secret_key");
	}
	
	public String getAccountIdentifierParamName() {
		return "aws.account_identifier";
	}
	
	public String getMigrationAccountIdentifier() {
		// Returns the system property when it is set, otherwise the literal "default".
		return System.getProperty(PROPERTY_MIGRATION_ACCOUNT_IDENTIFIER) != null ?
				System.getProperty(PROPERTY_MIGRATION_ACCOUNT_IDENTIFIER) : "default";
	}
	
	@Override
	public void migrateToMultipleAccounts() {
		// After the shared migration, legacy settings move into the first account only if it lacks
		// the host addressing key, so an account that already has the key is left untouched and
		// the old service-wide values are removed. The mode property maps "Standalone" to
		// "standalone" and any other value to "in server".
		super.migrateToMultipleAccounts();
	
		Optional<String> migrationAccountIdentifier = getFirstAccountIdentifier();
		if (migrationAccountIdentifier.isPresent()) {
			JSONObject migrationAccount = getAccount(migrationAccountIdentifier.get());
			if (!migrationAccount.containsKey("aws.host_adressing")) {
				S3Account defaultS3Account = new S3Account(migrationAccount, getInitialName());
				defaultS3Account.migrateDataFromSystemProperties();
				removeDataValue("Host addressing");
				removeDataValue("Signer override");
				removeDataValue("Manually create directories");
				removeDataValue("KMS encryption");
				removeDataValue("Glacier restore expiration (days)");
			}
		}
		
		String PROPERTY_SERVICE_MODE = "catdv.s3archive_service.service_mode";
		if (System.getProperty(PROPERTY_SERVICE_MODE) != null) {
			setServiceMode(System.getProperty(PROPERTY_SERVICE_MODE).equals("Standalone") ? "standalone" : "in server");
		}
	}

	@Override
	public ArchiveAccount createAccount() {
		// A new account takes the service's current name, while accounts loaded from JSON use the
		// implementation's initial name.
		return new S3Account(getName());
	}
	
	public ArchiveAccount createAccount(JSONObject jsonAccount) {
		return new S3Account(jsonAccount, getInitialName());
	}

	public JSONObject getJobData(String jobType, String accountIdentifier, JSONObject overrideValues) {
		JSONObject jsonAccount = getAccount(accountIdentifier);
		JSONObject jobData = new JSONObject();

		// Only Restore jobs get data. The tier is the override when it is non-blank, otherwise the
		// account's stored tier, or "Standard" when the account is not configured; for example, an
		// override of " " with an account tier of "Bulk" gives "Bulk".
		if (jobType.equals("Restore")) {
			String glacierTier = (overrideValues.containsKey("aws.glacier_tier") && !(overrideValues.getString("aws.glacier_tier").trim().isEmpty())) ? overrideValues.getString("aws.glacier_tier")  : (jsonAccount != null ? jsonAccount.getString("aws.glacier_tier") : "Standard");
			jobData.put("aws.glacier_tier", glacierTier);
		}

		return jobData;
	}

	public boolean isActiveScale() {
		// True for ActiveScaleImplementation and its subclasses.
		return s3Implementation instanceof ActiveScaleImplementation;
	}
}
