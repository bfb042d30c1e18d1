/*
 * Holds the settings of one S3-style archive account in public fields, along with the string keys
 * and choice values those settings use. An account can be built from stored JSON, copied from
 * another account, changed from a map of command parameters, or built from per-account system
 * properties. getAsJSONObject writes the fields back under the same keys the JSON constructor
 * reads, so a save and reload keeps every field. updateArchiveParameters copies the connection
 * values into an S3Parameters object.
 */
package telvabex.plugins.archive.s3;

import java.util.Map;

import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

public class S3Account implements ArchiveAccount
{
	/*
	 *  These keys are used for the stored account data, so changing them breaks reading existing accounts.
	 */
	public static final String
			PARAM_SERVICE_NAME="aws.service_name",
			PARAM_ACCOUNT_IDENTIFIER="aws.account_identifier",
			PARAM_REGION="aws.region",
			PARAM_ENDPOINT="aws.endpoint",
			PARAM_BUCKET_NAME="aws.bucket_name",
			PARAM_GLACIER_TIER="aws.glacier_tier",
			PARAM_ACCESS_KEY ="aws.access_key",
			PARAM_SECRET_KEY ="aws.secret_key",
			PARAM_KMS_ID = "aws.cmk_id",
			DATA_HOST_ADDRESSING = "aws.host_adressing",
			DATA_SIGNER_OVERRIDE = "aws.signer_override",
			DATA_MANUALLY_CREATE_DIRS = "aws.manually_create_dirs",
			DATA_DISABLE_PARALLEL_DOWNLOADS = "aws.disable_parallel_downloads",
			DATA_USE_KMS_ENCRYPTION = "aws.kms_encryption",
			DATA_GLACIER_RESTORE_EXPIRATION = "aws.glacier_restore_expiration",
			DATA_TARGET_THROUGHPUT = "aws.target_throughput",
			DATA_THREAD_POOL_SIZE = "aws.thread_pool_size",
			DATA_MULTIPART_UPLOAD_THRESHOLD = "aws.multipart_upload_threshold",
			DATA_MIN_UPLOAD_PART_SIZE = "aws.min_upload_part_size",
			DATA_NATIVE_MEMORY_LIMIT = "aws.native_memory_limit",
			DATA_VPC_ENDPOINT = "aws.vpc_endpoint";

	/**
	 * Each value here needs an entry in thirdPartyDomains. isThirdParty looks the value up there,
	 * and a missing entry gives null, which makes String.contains throw a NullPointerException.
	 */
	public enum ThirdParty {
		IBM_CLOUD
	}
	public static final Map<ThirdParty, String> thirdPartyDomains = Map.of(
			ThirdParty.IBM_CLOUD, "cloud-object-storage.appdomain.cloud"
	);

	/**
	 * These are compared as exact, case-sensitive strings. For example, isHostAddressingPathStyle
	 * matches only "Path style", and the choice-list methods return these same constants.
	 */
	public static final String
			STORAGE_CLASS_STANDARD						= "STANDARD",
			STORAGE_CLASS_GLACIER						= "GLACIER",
			STORAGE_CLASS_DEEP_ARCHIVE 					= "DEEP_ARCHIVE",
			GLACIER_TIER_STANDARD 						= "Standard",
			GLACIER_TIER_BULK 							= "Bulk",
			GLACIER_TIER_EXPEDITED 						= "Expedited",
			HOST_ADDRESSING_VIRTUAL 					= "Virtual",
			HOST_ADDRESSING_PATH_STYLE 					= "Path style",
			KMS_ENCRYPTION_NONE								= "None",
			KMS_ENCRYPTION_CLIENT							= "Client",
			KMS_ENCRYPTION_SERVER 							= "Server";

	/**
	 * This is the only text field with no initializer, so it stays null unless a constructor sets
	 * it.
	 */
	public String serviceName;
	/**
	 * Most text fields start as "" so that the isEmpty checks in isMissingMandatoryValue and
	 * updateArchiveParameters work on a fresh account.
	 */
	public String identifier = "",
			region = "",
			endpoint = "",
			defaultBucketName = "",
			defaultGlacierTier = GLACIER_TIER_STANDARD,
			accessKey = "",
			secretKey = "",
			hostAddressing = HOST_ADDRESSING_VIRTUAL,
			signerOverride = "",
			useKMSEncryption = KMS_ENCRYPTION_NONE,
			vpcEndpoint = "";
	public boolean manuallyCreateDirs = false,
			disableParallelDownloads = false;
	/**
	 * These defaults (2, 10, 5, 5, 0) are repeated as the fallbacks in the JSON constructor and in
	 * updateFromCommandParams.
	 */
	public int glacierRestoreExpirationInDays = 2,
			threadPoolSize = 10,
			multipartUploadThreshold = 5,
			minUploadPartSize = 5,
			nativeMemoryLimit = 0;
	public double targetThroughput = 0;
	/**
	 * These two flags are package-private and have no key constant. They are stored under the
	 * plain keys "is_default" and "in_use".
	 */
	boolean isDefault = false,
			inUse = false;
	public String kmsId = "";

	public S3Account(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * Each key falls back to the same value as the matching field initializer, so a missing key
	 * gives the same result as a new account. The service name falls back to initialName. Target
	 * throughput is read as text and parsed, with 0.0 as the fallback.
	 */
	public S3Account(JSONObject jsonAccount, String initialName) {
		this.serviceName = jsonAccount.getString(PARAM_SERVICE_NAME, initialName);
		this.identifier = jsonAccount.getString(PARAM_ACCOUNT_IDENTIFIER, "");
		this.region = jsonAccount.getString(PARAM_REGION, "");
		this.endpoint = jsonAccount.getString(PARAM_ENDPOINT, "");
		this.defaultBucketName = jsonAccount.getString(PARAM_BUCKET_NAME, "");
		this.defaultGlacierTier = jsonAccount.getString(PARAM_GLACIER_TIER, GLACIER_TIER_STANDARD);
		this.accessKey = jsonAccount.getString(PARAM_ACCESS_KEY, "");
		this.secretKey = jsonAccount.getString(PARAM_SECRET_KEY, "");
		this.kmsId = jsonAccount.getString(PARAM_KMS_ID, "");
		this.hostAddressing = jsonAccount.getString(DATA_HOST_ADDRESSING, HOST_ADDRESSING_VIRTUAL);
		this.signerOverride = jsonAccount.getString(DATA_SIGNER_OVERRIDE, "");
		this.manuallyCreateDirs = jsonAccount.getBoolean(DATA_MANUALLY_CREATE_DIRS, false);
		this.disableParallelDownloads = jsonAccount.getBoolean(DATA_DISABLE_PARALLEL_DOWNLOADS, false);
		this.useKMSEncryption = jsonAccount.getString(DATA_USE_KMS_ENCRYPTION, KMS_ENCRYPTION_NONE);
		this.glacierRestoreExpirationInDays = jsonAccount.getInt(DATA_GLACIER_RESTORE_EXPIRATION, 2);
		this.targetThroughput = Util.getValueAsDouble(jsonAccount.getString(DATA_TARGET_THROUGHPUT, "0"), 0.0);
		this.threadPoolSize = jsonAccount.getInt(DATA_THREAD_POOL_SIZE, 10);
		this.multipartUploadThreshold = jsonAccount.getInt(DATA_MULTIPART_UPLOAD_THRESHOLD, 5);
		this.minUploadPartSize = jsonAccount.getInt(DATA_MIN_UPLOAD_PART_SIZE, 5);
		this.nativeMemoryLimit = jsonAccount.getInt(DATA_NATIVE_MEMORY_LIMIT, 0);
		this.vpcEndpoint = jsonAccount.getString(DATA_VPC_ENDPOINT, "");

		this.isDefault = jsonAccount.getBoolean("is_default", false);
		this.inUse = jsonAccount.getBoolean("in_use", false);
	}

	/**
	 * Copies the fields one by one. Any new field has to be added here, in the JSON constructor
	 * and in getAsJSONObject, or it is lost on copy or save.
	 */
	public S3Account(S3Account account) {
		this.serviceName = account.serviceName;
		this.identifier = account.identifier;
		this.region = account.region;
		this.endpoint = account.endpoint;
		this.defaultBucketName = account.defaultBucketName;
		this.defaultGlacierTier = account.defaultGlacierTier;
		this.accessKey = account.accessKey;
		this.secretKey = account.secretKey;
		this.kmsId = account.kmsId;
		this.hostAddressing = account.hostAddressing;
		this.signerOverride = account.signerOverride;
		this.manuallyCreateDirs = account.manuallyCreateDirs;
		this.disableParallelDownloads = account.disableParallelDownloads;
		this.useKMSEncryption = account.useKMSEncryption;
		this.glacierRestoreExpirationInDays = account.glacierRestoreExpirationInDays;
		this.targetThroughput = account.targetThroughput;
		this.threadPoolSize = account.threadPoolSize;
		this.multipartUploadThreshold = account.multipartUploadThreshold;
		this.minUploadPartSize = account.minUploadPartSize;
		this.nativeMemoryLimit = account.nativeMemoryLimit;
		this.vpcEndpoint = account.vpcEndpoint;

		this.isDefault = account.isDefault;
		this.inUse = account.inUse;
	}

	/**
	 * Most keys are read with a plain get, so a missing key stores null. The region key must be
	 * present, because calling contains on it would otherwise throw. The service name changes only
	 * when its key is given, and the identifier changes only while the account is not in use.
	 */
	public void updateFromCommandParams(Map<String,String> params) {
		// NAME
		if (params.containsKey(PARAM_SERVICE_NAME))
			this.serviceName = params.get(PARAM_SERVICE_NAME);
		if (!this.inUse) // Identifier can be updated when account not used already
			this.identifier = params.get(PARAM_ACCOUNT_IDENTIFIER);

		// One input fills either region or endpoint, and the other is cleared. "eu-west-1" has no
		// dot or colon, so region = "eu-west-1" and endpoint = "". "a.b" or "host:9000" gives
		// region = "" and the endpoint set to that text.
		this.region = !params.get(PARAM_REGION).contains(".") && !params.get(PARAM_REGION).contains(":") ? params.get(PARAM_REGION) : "";
		this.endpoint = !params.get(PARAM_REGION).contains(".") && !params.get(PARAM_REGION).contains(":") ? "" : params.get(PARAM_REGION);
		this.accessKey = params.get(PARAM_ACCESS_KEY);
		this.secretKey = params.get(PARAM_SECRET_KEY);
		this.defaultBucketName = params.get(PARAM_BUCKET_NAME);
		this.defaultGlacierTier = params.get(PARAM_GLACIER_TIER);
		// The encryption mode and the key id change together, and only when the mode key is
		// present. Otherwise both keep their earlier values.
		if (params.containsKey(DATA_USE_KMS_ENCRYPTION)) {
			this.useKMSEncryption = params.get(DATA_USE_KMS_ENCRYPTION);
			this.kmsId = params.get(PARAM_KMS_ID);
		}
		// There is no blank check here; 2 is the fallback passed to Util.getValueAsInt.
		this.glacierRestoreExpirationInDays = Util.getValueAsInt(params.get(DATA_GLACIER_RESTORE_EXPIRATION), 2);

		// An absent or blank value stores 0. The fallback 0.0 applies only to non-blank text.
		this.targetThroughput = !params.getOrDefault(DATA_TARGET_THROUGHPUT, "").isEmpty() ? Util.getValueAsDouble(params.get(DATA_TARGET_THROUGHPUT), 0.0): 0;
		// A blank value stores 0, not the field default of 10. The 10 is only the fallback handed
		// to Util.getValueAsInt for non-blank text.
		this.threadPoolSize = !params.getOrDefault(DATA_THREAD_POOL_SIZE, "").isEmpty() ? Util.getValueAsInt(params.get(DATA_THREAD_POOL_SIZE), 10) : 0;
		// These two have no blank check, so their fallback of 5 goes straight to
		// Util.getValueAsInt.
		this.multipartUploadThreshold = Util.getValueAsInt(params.get(DATA_MULTIPART_UPLOAD_THRESHOLD), 5);
		this.minUploadPartSize = Util.getValueAsInt(params.get(DATA_MIN_UPLOAD_PART_SIZE), 5);
		// As with throughput, an absent or blank value stores 0.
		this.nativeMemoryLimit = !params.getOrDefault( DATA_NATIVE_MEMORY_LIMIT, "").isEmpty() ? Util.getValueAsInt(params.get(DATA_NATIVE_MEMORY_LIMIT), 0) : 0;
		this.vpcEndpoint = params.getOrDefault(DATA_VPC_ENDPOINT, "");

		// Whether the signer-override key is present decides between advanced and basic mode.
		if (params.containsKey(DATA_SIGNER_OVERRIDE)) {
			// Advanced manual
			/* In advanced mode, host addressing, signer override and the two checkbox values are all supplied
			 * and written to the fields of S3Account.
			 */

			this.hostAddressing = params.get(DATA_HOST_ADDRESSING);
			this.signerOverride = params.get(DATA_SIGNER_OVERRIDE);
			// Only the exact text "yes" gives true. In advanced mode both checkbox keys must be
			// present, or equals is called on null.
			this.manuallyCreateDirs = params.get(DATA_MANUALLY_CREATE_DIRS).equals("yes");
			this.disableParallelDownloads = params.get(DATA_DISABLE_PARALLEL_DOWNLOADS).equals("yes");
		} else {
			// Basic manual
			/*
			 * In basic mode, only host addressing is supplied
			 */

			this.hostAddressing = params.get(DATA_HOST_ADDRESSING);
			// Other fields cannot be set
		}

	}

	/**
	 * The cast throws ClassCastException for any other ArchiveParameters type. Region and endpoint
	 * are always written, as "" when empty, so values left from an earlier account are cleared.
	 * The bucket name is written only when it is non-empty, so an existing bucket in the
	 * parameters is kept.
	 */
	public void updateArchiveParameters(ArchiveParameters params) {
		S3Parameters parameters = (S3Parameters) params;

		parameters.setServiceName(serviceName);
		parameters.setAccountIdentifier(identifier);
		if (!region.isEmpty()) {
			parameters.setRegionName(region);
		} else {
			parameters.setRegionName("");
		}
		if (!endpoint.isEmpty()) {
			parameters.setEndpoint(endpoint);
		} else {
			parameters.setEndpoint("");
		}

		if (!defaultBucketName.isEmpty()) {
			parameters.setBucketName(defaultBucketName);
		}

	}

	/*
	 * ArchiveAccount methods
	 */

	@Override
	public String getIdentifier() { return identifier;}
	/**
	 * The default bucket name serves as the account's default grouping.
	 */
	public String getDefaultGrouping() { return defaultBucketName;}
	public boolean isDefault() {
		return isDefault;
	}
	public boolean isInUse() { return inUse;}

	/*
	 * S3 specific methods
	 */

	public boolean isMissingMandatoryValue() {
		// Either a region or an endpoint is enough. The identifier, both keys and the bucket name
		// are all required.
		return identifier.isEmpty() ||
				(region.isEmpty() && endpoint.isEmpty()) ||
				accessKey.isEmpty() ||
				secretKey.isEmpty() ||
				defaultBucketName.isEmpty();
	}

	public boolean isHostAddressingPathStyle() {
		return hostAddressing.equals(HOST_ADDRESSING_PATH_STYLE);
	}

	public boolean isThirdParty(ThirdParty thirdParty) {
		// Only endpoint-based accounts, with an empty region, can match, and the domain is matched
		// as a substring of the endpoint.
		return region.isEmpty() && endpoint.contains(thirdPartyDomains.get(thirdParty));
	}

	@Override
	public JSONObject getAsJSONObject() {
		// Writes every key the JSON constructor reads, including the secret key. Throughput is
		// written as a number, while the constructor reads it as text.
		JSONObject jsonAccount = new JSONObject();

		jsonAccount.put(PARAM_SERVICE_NAME, serviceName);
		jsonAccount.put(PARAM_ACCOUNT_IDENTIFIER, identifier);
		jsonAccount.put(PARAM_REGION, region);
		jsonAccount.put(PARAM_ENDPOINT, endpoint);
		jsonAccount.put(PARAM_BUCKET_NAME, defaultBucketName);
		jsonAccount.put(PARAM_GLACIER_TIER, defaultGlacierTier);
		jsonAccount.put(PARAM_ACCESS_KEY, accessKey);
		jsonAccount.put(PARAM_SECRET_KEY, secretKey);
		jsonAccount.put(PARAM_KMS_ID, kmsId);

		jsonAccount.put(DATA_HOST_ADDRESSING, hostAddressing);
		jsonAccount.put(DATA_SIGNER_OVERRIDE, signerOverride);
		jsonAccount.put(DATA_MANUALLY_CREATE_DIRS, manuallyCreateDirs);
		jsonAccount.put(DATA_DISABLE_PARALLEL_DOWNLOADS, disableParallelDownloads);
		jsonAccount.put(DATA_USE_KMS_ENCRYPTION, useKMSEncryption);
		jsonAccount.put(DATA_GLACIER_RESTORE_EXPIRATION, glacierRestoreExpirationInDays);
		jsonAccount.put(DATA_TARGET_THROUGHPUT, targetThroughput);
		jsonAccount.put(DATA_THREAD_POOL_SIZE, threadPoolSize);
		jsonAccount.put(DATA_MULTIPART_UPLOAD_THRESHOLD, multipartUploadThreshold);
		jsonAccount.put(DATA_MIN_UPLOAD_PART_SIZE, minUploadPartSize);
		jsonAccount.put(DATA_NATIVE_MEMORY_LIMIT,nativeMemoryLimit);
		jsonAccount.put(DATA_VPC_ENDPOINT, vpcEndpoint);

		jsonAccount.put("is_default", isDefault);
		jsonAccount.put("in_use", inUse);

		return jsonAccount;
	}

	/**
	 * The region is preferred; a null or empty region falls back to the endpoint.
	 */
	public String getRegionOrEndpoint() {
		return region !=null && !region.isEmpty()
				? region
				: endpoint;
	}

	/**
	 * Builds table rows for display. The secret key is left out, and the values are appended
	 * exactly as stored.
	 */
	public String getHTML() {
		StringBuilder html = new StringBuilder();

		html.append("<tr><td>Account Details: </td></tr>");
		html.append("<tr>").append("<td>Account Identifier: </td><td>").append(identifier).append("</td></tr>");
		html.append("<tr>").append("<td>Region / Endpoint: </td><td>").append(getRegionOrEndpoint()).append("</td></tr>");
		html.append("<tr>").append("<td>Access Key: </td><td>").append(accessKey).append("</td></tr>");
		html.append("<tr>").append("<td>Default Bucket Name: </td><td>").append(defaultBucketName).append("</td></tr>");

		return html.toString();
	}

	// Migrate data from the now-deprecated system properties
	void migrateDataFromSystemProperties() {
		// Each property overrides a field only when it is set. For KMS encryption, "true" maps to
		// Client and "false" to None, and any other text is stored as given. An expiration that
		// cannot be parsed resets the field to 2.
		String PROPERTY_HOST_ADDRESSING = "catdv.s3archive_service.host_addressing",
				PROPERTY_SIGNER_OVERRIDE = "catdv.s3archive_service.signer_override", // Signer override e.g. S3SignerType, QueryStringSignerType
				PROPERTY_MANUALLY_CREATE_DIRS = "catdv.s3archive_service.manually_create_dirs",
				PROPERTY_USE_KMS_ENCRYPTION = "catdv.s3archive_service.use_kms_encryption",
				PROPERTY_GLACIER_RESTORE_EXPIRATION = "catdv.s3archive_service.glacier_restore_expiration";

		if (System.getProperty(PROPERTY_HOST_ADDRESSING) != null) hostAddressing = System.getProperty(PROPERTY_HOST_ADDRESSING);
		if (System.getProperty(PROPERTY_SIGNER_OVERRIDE) != null) signerOverride = System.getProperty(PROPERTY_SIGNER_OVERRIDE);
		if (System.getProperty(PROPERTY_MANUALLY_CREATE_DIRS) != null) manuallyCreateDirs = System.getProperty(PROPERTY_MANUALLY_CREATE_DIRS).equals("true");
		if (System.getProperty(PROPERTY_USE_KMS_ENCRYPTION) != null) useKMSEncryption = System.getProperty(PROPERTY_USE_KMS_ENCRYPTION).equals("true") ? KMS_ENCRYPTION_CLIENT : System.getProperty(PROPERTY_USE_KMS_ENCRYPTION).equals("false") ? KMS_ENCRYPTION_NONE: System.getProperty(PROPERTY_USE_KMS_ENCRYPTION);
		if (System.getProperty(PROPERTY_GLACIER_RESTORE_EXPIRATION) != null) {
			try { glacierRestoreExpirationInDays = Integer.parseInt(System.getProperty(PROPERTY_GLACIER_RESTORE_EXPIRATION)); }
			catch (NumberFormatException e) { glacierRestoreExpirationInDays = 2; }
		}
	}

	// Connector values for advanced manual choice lists
	public static String[] getChoicesForHostAddressing() { return new String[] { HOST_ADDRESSING_VIRTUAL, HOST_ADDRESSING_PATH_STYLE }; }
	/**
	 * The order of each array is the order the choice list shows.
	 */
	public static String[] getChoicesForUseKMSEncryption() { return new String[] { KMS_ENCRYPTION_NONE, KMS_ENCRYPTION_CLIENT, KMS_ENCRYPTION_SERVER }; }

	public static S3Account createFromSystemProperties(String accountIdentifier, String initialName) {
		// Delegates with isDefault set to false.
		return createFromSystemProperties(accountIdentifier, initialName, false);
	}
	/**
	 * Each property name is a base key plus "." plus the identifier, so identifier "acct1" reads
	 * "aws.region.acct1". Region, access key and secret key are assigned without a check, and
	 * System.getProperty returns null when a property is unset. The other fields change only when
	 * their property exists, and otherwise keep their field defaults.
	 */
	public static S3Account createFromSystemProperties(String accountIdentifier, String initialName, boolean isDefault) {
		S3Account account = new S3Account(initialName);
		account.isDefault = isDefault;

		account.identifier = accountIdentifier;
		account.region = System.getProperty("aws.region." + accountIdentifier);
		account.accessKey = System.getProperty("aws.access_key." + accountIdentifier);
		account.secretKey = System.getProperty("aws.secret_key." + accountIdentifier);
		// The host-addressing and VPC names are built from the DATA_ constants, so their spelling
		// follows those constants, for example "aws.host_adressing.acct1".
		String PROPERTY_ENDPOINT = "aws.endpoint." + accountIdentifier,
				PROPERTY_S3_BUCKET_NAME = "aws.bucket_name." + accountIdentifier,
				PROPERTY_GLACIER_TIER = "aws.glacier_tier." + accountIdentifier,
				PROPERTY_KMS_ID = "aws.cmk_id." + accountIdentifier,
				PROPERTY_HOST_ADDRESSING = DATA_HOST_ADDRESSING + "." + accountIdentifier,
				PROPERTY_VPC_ENDPOINT = DATA_VPC_ENDPOINT + "." + accountIdentifier;


		if (System.getProperty(PROPERTY_ENDPOINT)!=null) account.endpoint = System.getProperty(PROPERTY_ENDPOINT);
		if (System.getProperty(PROPERTY_S3_BUCKET_NAME)!=null) account.defaultBucketName = System.getProperty(PROPERTY_S3_BUCKET_NAME);
		if (System.getProperty(PROPERTY_GLACIER_TIER)!=null) account.defaultGlacierTier = System.getProperty(PROPERTY_GLACIER_TIER);
		if (System.getProperty(PROPERTY_KMS_ID)!=null) account.kmsId = System.getProperty(PROPERTY_KMS_ID);
		if (System.getProperty(PROPERTY_HOST_ADDRESSING) != null) account.hostAddressing = System.getProperty(PROPERTY_HOST_ADDRESSING);
		if (System.getProperty(PROPERTY_VPC_ENDPOINT)!=null) account.vpcEndpoint = System.getProperty(PROPERTY_VPC_ENDPOINT);

		return account;
	}

}
