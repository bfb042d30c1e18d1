/*
 * Builds the S3 version of the archive service management form and drives it: the archiving tab, a
 * two-tab account panel, the accounts table, and field updates when an account is selected or the
 * form is refreshed. Each form field is keyed by an id such as "aws.region", and selectAccount
 * sends updates to those same ids. The third-party-fixed flag from the S3 service manager decides
 * which fields appear. When it is set, location mapping, the KMS fields and most third-party
 * override fields are left out. Edited accounts must pass the S3 limits in
 * verifyAndConfigureAccount before the base class's own checks run.
 */
package telvabex.plugins.archive.plugin.s3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.plugin.ManageServiceCommand;
import telvabex.plugins.archive.s3.S3Account;
import telvabex.plugins.archive.s3.S3ArchiveServiceConfig;
import telvabex.plugins.service.ServiceManager;

public class S3ManageServiceCommand extends ManageServiceCommand {

	/**
	 * The manager is handed to the base class, and the last two methods read it back and cast it
	 * to S3ArchiveServiceManager, so any other manager type makes them throw ClassCastException.
	 */
	S3ManageServiceCommand(ServiceManager archiveServiceManager, String commandName) {
		super(archiveServiceManager, commandName);
	}

	@Override
	public ArgumentFormItemUpdate[] processEvent(ClientContext3 context, String event, Map<String, String> params) throws Exception {
		// The base updates are copied into an ArrayList because Arrays.asList returns a fixed-size
		// list, and the add below would throw UnsupportedOperationException on it.
		List<ArgumentFormItemUpdate> updates = new ArrayList<>(Arrays.asList(super.processEvent(context, event, params)));
		// event must not be null, because equals is called on it.
		if (event.equals("REFRESH")) {
			// Skipped when params has no KMS value, which also keeps getKMSTitleLabel from
			// receiving null.
			if (params.get("aws.kms_encryption") != null) {
				// Recomputes the kmsTitle label so its text follows the encryption mode currently
				// chosen on the form.
				updates.add(new ArgumentFormItemUpdate("kmsTitle", getKMSTitleLabel(params.get("aws.kms_encryption"))));
			}
		}
		return updates.toArray(new ArgumentFormItemUpdate[0]);
	}

	@Override
	protected String[] getAccountsTableHeadings() {
		// Column order must match the four entries of each row built in generateAccountTableData:
		// identifier, region or endpoint, access key, default marker.
		return new String[] {"Identifier", is3rdPartyFixed() ? "Endpoint" : "Region/Endpoint", "Access Key", "Default" };
	}

	@Override
	protected ArgumentFormItem createArchivingTab(ArchiveServiceConfig config) {
		List<ArgumentFormItem> tabItems = new ArrayList<>();
		// Location mapping is offered only when the service is not fixed to a third-party
		// provider.
		if (!is3rdPartyFixed()) {
			tabItems.add(new ArgumentFormItem("locationMapping", "Location mapping", ArgumentForm.TYPE_LIST, "", config.getLocationMapping(), config.getChoicesForLocationMapping()));
		}
		// Each yes/no radio uses the "events" option and holds its current value as the string
		// "yes" or "no" from the config.
		tabItems.add(new ArgumentFormItem("excludeArchivedFromArchive", "Exclude archived files from archive", ArgumentForm.TYPE_RADIO, "events", config.getExcludeArchivedFromArchive(), new String[] { "yes", "no" }));
		tabItems.add(new ArgumentFormItem("excludeExistingFromRestore", "Exclude existing files from restore", ArgumentForm.TYPE_RADIO, "events", config.getExcludeExistingFromRestore(), new String[] { "yes", "no" }));
		tabItems.add(new ArgumentFormItem("restoreToMediaPath", "Use media path as restore location", ArgumentForm.TYPE_RADIO, "events", config.getRestoreToMediaPath(), new String[] { "yes", "no" }));
		tabItems.add(new ArgumentFormItem("forcePurge", "Force purge (if updated since last archive) default", ArgumentForm.TYPE_RADIO, "events", config.getForcePurge(), new String[] { "yes", "no" }));
		tabItems.add(new ArgumentFormItem("forceRestore", "Force restore (if updated since last archive) default", ArgumentForm.TYPE_RADIO, "events", config.getForceRestore(), new String[] { "yes", "no" }));
		tabItems.add(new ArgumentFormItem("purgeDirectories", "Purge directories", ArgumentForm.TYPE_RADIO, "events", config.getPurgeDirectories(), new String[] { "yes", "no" }));
		tabItems.add(new ArgumentFormItem("recoverOnRestore", "Recover on restore", ArgumentForm.TYPE_RADIO, "events", config.getRecoverOnRestore(), new String[] { "yes", "no" }));
		tabItems.add(new ArgumentFormItem("filesAccessibleFrom", "Files accessible from", ArgumentForm.TYPE_RADIO, "events", config.getFilesAccessibleFrom(), config.getChoicesForFilesAccessibleFrom()));
		// The numeric threshold is turned into text by concatenating it onto an empty string.
		tabItems.add(new ArgumentFormItem("metaclipSizeThreshold", "Metaclip size threshold", ArgumentForm.TYPE_TEXT, "", "" + config.getMetaclipSizeThreshold()));
		return new ArgumentFormItem("archivingTab", "Archiving", ArgumentForm.TYPE_TAB, "vfill", tabItems.toArray(new ArgumentFormItem[] {}));
	}

	@Override
	protected ArgumentFormItem createAccountsPanel(ArchiveServiceConfig config) {
		// The panel starts out filled with a new account's default values, and selectAccount later
		// overwrites them. The cast requires createAccount to return an S3Account.
		S3Account accountWithDefaults = (S3Account) config.createAccount();
		List<ArgumentFormItem> detailsTabItems = new ArrayList<>();
		List<ArgumentFormItem> settingsTabItems = new ArrayList<>();
		// This label's text is only spaces, and selectAccount resets it to an empty string.
		detailsTabItems.add(new ArgumentFormItem("accountMessage1", "                                                                                                                                                                                                        ", ArgumentForm.TYPE_LABEL, "", ""));
		detailsTabItems.add(new ArgumentFormItem("aws.account_identifier", "Account Identifier *", ArgumentForm.TYPE_TEXT, "", accountWithDefaults.identifier));
		detailsTabItems.add(new ArgumentFormItem("aws.region", is3rdPartyFixed() ? "Endpoint *" : "Region / Endpoint *", ArgumentForm.TYPE_TEXT, "", accountWithDefaults.getRegionOrEndpoint()));
		detailsTabItems.add(new ArgumentFormItem("aws.access_key", "Access Key *", ArgumentForm.TYPE_TEXT, "", accountWithDefaults.accessKey));
		detailsTabItems.add(new ArgumentFormItem("aws.secret_key", "Secret Key *", ArgumentForm.TYPE_PASSWORD, "", accountWithDefaults.secretKey));
		detailsTabItems.add(new ArgumentFormItem("aws.bucket_name", "Default Bucket Name *", ArgumentForm.TYPE_TEXT, "", accountWithDefaults.defaultBucketName));
		// Assumes config is an S3ArchiveServiceConfig, because the restore priority choices exist
		// only there.
		String[] restorePriorityChoices = ((S3ArchiveServiceConfig)config).getChoicesForRestorePriority();
		detailsTabItems.add(new ArgumentFormItem("aws.glacier_tier", "Default Cold Storage Restore Priority", ArgumentForm.TYPE_LIST, "", accountWithDefaults.defaultGlacierTier, restorePriorityChoices));
		if (!is3rdPartyFixed()) {
			detailsTabItems.add(new ArgumentFormItem("aws.kms_encryption", "KMS Encryption", ArgumentForm.TYPE_LIST, "", accountWithDefaults.useKMSEncryption, S3Account.getChoicesForUseKMSEncryption()));
			// The label text depends on the default encryption mode, and processEvent rewrites it
			// on REFRESH when the mode changes.
			detailsTabItems.add(new ArgumentFormItem("kmsTitle", getKMSTitleLabel(accountWithDefaults.useKMSEncryption), ArgumentForm.TYPE_LABEL));
			detailsTabItems.add(new ArgumentFormItem("aws.cmk_id", "KMS Key ID / CMK ID", ArgumentForm.TYPE_TEXT, "vfill", accountWithDefaults.kmsId));
		}

		// A value of zero or less is shown as an empty field instead of "0". For example,
		// targetThroughput 0 gives "" and 5 gives "5". The same rule applies to concurrency and
		// the memory limit.
		settingsTabItems.add(new ArgumentFormItem("aws.target_throughput", "Target throughput (Gbps)", ArgumentForm.TYPE_TEXT, "", "" + (accountWithDefaults.targetThroughput > 0 ? accountWithDefaults.targetThroughput : "")));
		settingsTabItems.add(new ArgumentFormItem("aws.thread_pool_size", "Max concurrency", ArgumentForm.TYPE_TEXT, "", "" + (accountWithDefaults.threadPoolSize > 0 ? accountWithDefaults.threadPoolSize : "")));
		settingsTabItems.add(new ArgumentFormItem("aws.multipart_upload_threshold", "Multipart upload threshold (MB)", ArgumentForm.TYPE_TEXT, "", "" + accountWithDefaults.multipartUploadThreshold));
		settingsTabItems.add(new ArgumentFormItem("aws.min_upload_part_size", "Minimum part size (MB)", ArgumentForm.TYPE_TEXT, "", "" + accountWithDefaults.minUploadPartSize));
		settingsTabItems.add(new ArgumentFormItem("aws.native_memory_limit", "Native memory limit (GB)", ArgumentForm.TYPE_TEXT, "", "" + (accountWithDefaults.nativeMemoryLimit > 0 ? accountWithDefaults.nativeMemoryLimit : "")));
		settingsTabItems.add(new ArgumentFormItem("aws.glacier_restore_expiration", "Cold storage restore expiration (days)", ArgumentForm.TYPE_TEXT, "", "" + accountWithDefaults.glacierRestoreExpirationInDays));
		settingsTabItems.add(new ArgumentFormItem("aws.vpc_endpoint", "VPC Endpoint", ArgumentForm.TYPE_TEXT, "", accountWithDefaults.vpcEndpoint));
		if (!is3rdPartyFixed()) {
			// Starts the group of override fields shown only when the service is not fixed to a
			// third-party provider.
			settingsTabItems.add(new ArgumentFormItem("infoLabel2", "For 3rd party S3 services:", ArgumentForm.TYPE_LABEL));
			// The id "aws.host_adressing" must stay spelled exactly as it is here, because
			// selectAccount updates that same id.
			settingsTabItems.add(new ArgumentFormItem("aws.host_adressing", "Host addressing", ArgumentForm.TYPE_LIST, "", accountWithDefaults.hostAddressing, S3Account.getChoicesForHostAddressing()));
			settingsTabItems.add(new ArgumentFormItem("aws.signer_override", "Signer override", ArgumentForm.TYPE_TEXT, "", accountWithDefaults.signerOverride));
			settingsTabItems.add(new ArgumentFormItem("aws.manually_create_dirs", "Manually create target path", ArgumentForm.TYPE_RADIO, "events", accountWithDefaults.manuallyCreateDirs ? "yes" : "no", new String[]{"yes","no"}));
			settingsTabItems.add(new ArgumentFormItem("aws.disable_parallel_downloads", "Disable parallel downloads", ArgumentForm.TYPE_RADIO, "events", accountWithDefaults.disableParallelDownloads ? "yes" : "no", new String[]{"yes","no"}));
			settingsTabItems.add(new ArgumentFormItem("infoLabel3", "The following override only applies to (new) clip jobs and details:", ArgumentForm.TYPE_LABEL));
			settingsTabItems.add(new ArgumentFormItem("aws.service_name", "Service Name", ArgumentForm.TYPE_TEXT, "", accountWithDefaults.serviceName));
		}
		else {
			// When the service is fixed, host addressing is the only field from the override group
			// that is still shown.
			settingsTabItems.add(new ArgumentFormItem("aws.host_adressing", "Host addressing", ArgumentForm.TYPE_LIST, "", accountWithDefaults.hostAddressing, S3Account.getChoicesForHostAddressing()));
		}
		// Puts the two lists into one panel with a Details tab and a Settings tab.
		return new ArgumentFormItem("accountPanel", ArgumentForm.TYPE_PANEL, new ArgumentFormItem[] {
				new ArgumentFormItem("accountDetailsTab", "Details", ArgumentForm.TYPE_TAB, "", detailsTabItems.toArray(new ArgumentFormItem[] {})),
				new ArgumentFormItem("accountSettingsTab", "Settings", ArgumentForm.TYPE_TAB, "", settingsTabItems.toArray(new ArgumentFormItem[] {}))
		});
	}

	@Override
	protected String[][] generateAccountTableData(ArchiveServiceConfig config) {
		ArrayList<String[]> accountTableData = new ArrayList<>();
		// Builds one row for each account member name, wrapping the stored account in an S3Account
		// together with the config's initial name.
		for (String accountIdentifier : config.getAccounts().getMemberNames()) {
			S3Account s3Account = new S3Account(config.getAccount(accountIdentifier), ((S3ArchiveServiceConfig)config).getInitialName());
			// The default account is marked with "*", and all other accounts get an empty cell.
			accountTableData.add(new String[] {accountIdentifier, s3Account.getRegionOrEndpoint(), s3Account.accessKey, s3Account.isDefault() ? "*" : "" });
		}
		// The target array is sized exactly to the list, so toArray fills it in place, and each
		// row replaces the preallocated inner array.
		return accountTableData.toArray(new String[accountTableData.size()][4]);
	}

	@Override
	protected List<ArgumentFormItemUpdate> selectAccount(ArchiveServiceConfig config) {
		List<ArgumentFormItemUpdate> updates = new ArrayList<>();
		Optional<ArchiveAccount> selectedAccount = getSelectedAccount(config);
		// With no selection, a fresh S3Account named after the config is used, so the form goes
		// back to new-account defaults. A selected account must be an S3Account, or the cast
		// fails.
		S3Account s3Account = (S3Account) selectedAccount.orElse(new S3Account(config.getName()));
		updates.add(new ArgumentFormItemUpdate("aws.account_identifier", s3Account.identifier));
		updates.add(new ArgumentFormItemUpdate("aws.region", s3Account.getRegionOrEndpoint()));
		updates.add(new ArgumentFormItemUpdate("aws.access_key", s3Account.accessKey));
		updates.add(new ArgumentFormItemUpdate("aws.secret_key", s3Account.secretKey));
		updates.add(new ArgumentFormItemUpdate("aws.bucket_name", s3Account.defaultBucketName));
		updates.add(new ArgumentFormItemUpdate("aws.glacier_tier", s3Account.defaultGlacierTier));
		// Sends updates only to fields that createAccountsPanel added for the same fixed or
		// not-fixed state.
		if (!is3rdPartyFixed()) {
			updates.add(new ArgumentFormItemUpdate("aws.service_name", s3Account.serviceName));
			updates.add(new ArgumentFormItemUpdate("aws.host_adressing", s3Account.hostAddressing));
			updates.add(new ArgumentFormItemUpdate("aws.signer_override", s3Account.signerOverride));
			updates.add(new ArgumentFormItemUpdate("aws.manually_create_dirs", s3Account.manuallyCreateDirs ? "yes" : "no"));
			updates.add(new ArgumentFormItemUpdate("aws.disable_parallel_downloads", s3Account.disableParallelDownloads ? "yes" : "no"));
			updates.add(new ArgumentFormItemUpdate("aws.cmk_id", s3Account.kmsId));
			updates.add(new ArgumentFormItemUpdate("aws.kms_encryption", s3Account.useKMSEncryption));
		}
		else {
			updates.add(new ArgumentFormItemUpdate("aws.host_adressing", s3Account.hostAddressing));
		}
		updates.add(new ArgumentFormItemUpdate("aws.glacier_restore_expiration",  "" + s3Account.glacierRestoreExpirationInDays));
		// Uses the same rule as the panel: values of zero or less become an empty string.
		updates.add(new ArgumentFormItemUpdate("aws.target_throughput", "" + (s3Account.targetThroughput > 0 ? s3Account.targetThroughput : "")));
		updates.add(new ArgumentFormItemUpdate("aws.thread_pool_size", "" + (s3Account.threadPoolSize > 0 ? s3Account.threadPoolSize : "")));
		updates.add(new ArgumentFormItemUpdate("aws.multipart_upload_threshold", "" + s3Account.multipartUploadThreshold));
		updates.add(new ArgumentFormItemUpdate("aws.min_upload_part_size", "" + s3Account.minUploadPartSize));
		updates.add(new ArgumentFormItemUpdate("aws.native_memory_limit", "" + (s3Account.nativeMemoryLimit > 0 ? s3Account.nativeMemoryLimit : "")));
		updates.add(new ArgumentFormItemUpdate("aws.vpc_endpoint", s3Account.vpcEndpoint));
		// Clears the account message labels whenever an account is selected.
		updates.add(new ArgumentFormItemUpdate("accountMessage1", ""));
		updates.add(new ArgumentFormItemUpdate("accountMessage2", ""));
		return updates;
	}

	@Override
	protected String verifyAndConfigureAccount(ArchiveAccount account) {
		S3Account s3Account = (S3Account) account;
		// At least one of the two settings must be positive. For example, concurrency 0 with
		// throughput 0 is rejected, but concurrency 0 with throughput 10 is accepted.
		if (s3Account.threadPoolSize < 1 && s3Account.targetThroughput < 1) {
			return "Target throughput &/or max concurrency must be set to a value greater than zero";
		}
		// Concurrency above 48 is rejected. Zero is still allowed here as long as throughput is
		// set.
		if (s3Account.threadPoolSize > 48) {
			return "Max concurrency cannot be greater than 48";
		}
		// Both sizes are in MB, so 5 is the smallest value accepted.
		if (s3Account.multipartUploadThreshold < 5) {
			return "Multipart upload threshold cannot be less than 5MB";
		}
		if (s3Account.minUploadPartSize < 5) {
			return "Minimum part size cannot be less than 5MB";
		}
		// A part size larger than the threshold is rejected. For example, a threshold of 8 with a
		// part size of 16 fails, and 8 with 8 passes.
		if (s3Account.minUploadPartSize > s3Account.multipartUploadThreshold) {
			return "Minimum part size cannot be greater than the multipart upload threshold";
		}
		// The checks run in order, and the first one that fails returns its message. The base
		// class's checks run only after all S3 checks pass.
		return super.verifyAndConfigureAccount(s3Account);
	}

	/**
	 * Picks one of three labels. "None" gives the bucket-encryption label, "Server" gives the
	 * server-side label, and any other value gives the client-side label. A null argument throws
	 * NullPointerException.
	 */
	private String getKMSTitleLabel(String useKMSEncryption) {
		boolean hasKMSEncryption = !useKMSEncryption.equals("None");
		boolean isKMSEncryptionServer = useKMSEncryption.equals("Server");
		return hasKMSEncryption ?
			isKMSEncryptionServer ? "KMS key ID, for server side encryption (optional):" : "Customer Master Key (CMK) ID, for client side encryption:"
			: "Customer Master Key (CMK) ID, for encryption on bucket (optional)";
	}

	@Override
	protected boolean isMultipleAccountsEnabled() {
		// The answer comes from the S3 service manager, so it relies on the manager type required
		// by the constructor.
		return ((S3ArchiveServiceManager)archiveServiceManager).isMultipleAccountsEnabled();
	}

	/**
	 * When true, the form leaves out region choice, location mapping, KMS and most override
	 * fields, as shown in the methods above.
	 */
	private boolean is3rdPartyFixed() {
		return ((S3ArchiveServiceManager)archiveServiceManager).is3rdPartyFixed();
	}
}
