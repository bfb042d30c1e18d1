/*
 * Supplies the fixed identity of the Amazon S3 variant of the archive plugin through the
 * S3Implementation interface, with each getter returning one constant. S3ArchiveServiceManager
 * reads these values: the type keys its factory registrations, the client code becomes its API
 * client code, and the version, plugin name and panel labels are passed to initService. Changing a
 * constant therefore changes how the service is registered and shown.
 */
package telvabex.plugins.archive.plugin.s3;

public class NativeS3Implementation implements S3Implementation {

	private static final String SERVICE_TYPE = "AmazonS3";
	private static final String SERVICE_CLIENT_CODE = "ARCS3";
	/**
	 * Package-private rather than private, so other classes in this package can read the default
	 * UUID directly.
	 */
	static final String SERVICE_DEFAULT_UUID = "telvabex.catdv.plugin.s3archive.1";
	private static final String SERVICE_PROPERTY_PREFIX = "catdv.s3archive_service";
	private static final String SERVICE_DEFAULT_NAME = "Amazon S3";
	private static final String SERVICE_DEFAULT_DESCRIPTION = "Archive to and restore from Amazon S3 cloud storage";
	/**
	 * Returned by getPluginVersion; the manager passes it to initService and
	 * ActiveScaleServicePlugin reports the same kind of value.
	 */
	private static final String PLUGIN_VERSION = "3.5.3p2";
	private static final String PLUGIN_NAME = "S3 Archive Plugin";
	private static final String PANEL_NAME = "Amazon S3 storage";
	private static final String PANEL_DESCRIPTION = "Amazon S3 storage state";


	/* (non-Javadoc)
	 * @see telvabex.plugins.archive.plugin.s3.S3Implementation#getType()
	 */
	@Override
	public String getType() {
		// The manager uses this as the key for both ServiceConfigFactoryRegistry and
		// JobContextFactoryRegistry, so another implementation with the same type would register
		// under the same key.
		return SERVICE_TYPE;
	}

	/* (non-Javadoc)
	 * @see telvabex.plugins.archive.plugin.s3.S3Implementation#getClientCode()
	 */
	@Override
	public String getClientCode() {
		// Surfaces as the manager's getApiClientCode result.
		return SERVICE_CLIENT_CODE;
	}

	/* (non-Javadoc)
	 * @see telvabex.plugins.archive.plugin.s3.S3Implementation#getDefaultUUID()
	 */
	@Override
	public String getDefaultUUID() {
		return SERVICE_DEFAULT_UUID;
	}

	/* (non-Javadoc)
	 * @see telvabex.plugins.archive.plugin.s3.S3Implementation#getPropertyPrefix()
	 */
	@Override
	public String getPropertyPrefix() {
		return SERVICE_PROPERTY_PREFIX;
	}

	/* (non-Javadoc)
	 * @see telvabex.plugins.archive.plugin.s3.S3Implementation#getServiceDefaultName()
	 */
	@Override
	public String getServiceDefaultName() {
		return SERVICE_DEFAULT_NAME;
	}

	/* (non-Javadoc)
	 * @see telvabex.plugins.archive.plugin.s3.S3Implementation#getServiceDefaultDescription()
	 */
	@Override
	public String getServiceDefaultDescription() {
		return SERVICE_DEFAULT_DESCRIPTION;
	}

	/* (non-Javadoc)
	 * @see telvabex.plugins.archive.plugin.s3.S3Implementation#getPluginVersion()
	 */
	@Override
	public String getPluginVersion() {
		return PLUGIN_VERSION;
	}

	/* (non-Javadoc)
	 * @see telvabex.plugins.archive.plugin.s3.S3Implementation#getPluginName()
	 */
	@Override
	public String getPluginName() {
		// Passed to initService as the plugin name.
		return PLUGIN_NAME;
	}

	/* (non-Javadoc)
	 * @see telvabex.plugins.archive.plugin.s3.S3Implementation#getPanelName()
	 */
	@Override
	public String getPanelName() {
		// Passed to initService as the panel name; the description below is passed with it.
		return PANEL_NAME;
	}

	/* (non-Javadoc)
	 * @see telvabex.plugins.archive.plugin.s3.S3Implementation#getPanelDescription()
	 */
	@Override
	public String getPanelDescription() {
		return PANEL_DESCRIPTION;
	}

}
