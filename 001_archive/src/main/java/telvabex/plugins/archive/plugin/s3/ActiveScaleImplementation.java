/*
 * Supplies the fixed identity of the ActiveScale variant of S3Implementation: type, client code,
 * default UUID, property prefix, default service name and description, plugin version and name,
 * and panel labels. Every getter returns a constant and the class holds no per-instance state, so
 * any instance answers the same.
 */
package telvabex.plugins.archive.plugin.s3;

public class ActiveScaleImplementation implements S3Implementation {
    // Constants
    private static final String SERVICE_TYPE = "ActiveScale";
    private static final String SERVICE_CLIENT_CODE = "ARCAS";
    /**
     * Package-private rather than private, so other classes in this package can read the default
     * UUID without an instance.
     */
    static final String SERVICE_DEFAULT_UUID = "telvabex.catdv.plugin.activescale_archive.1";
    private static final String SERVICE_PROPERTY_PREFIX = "catdv.activescale_archive";
    private static final String SERVICE_DEFAULT_NAME = "ActiveScale";
    private static final String SERVICE_DEFAULT_DESCRIPTION = "Archive to and restore from ActiveScale storage";
    private static final String PLUGIN_VERSION = "3.5.1";
    private static final String PLUGIN_NAME = "ActiveScale Plugin";
    private static final String PANEL_NAME = "ActiveScale Storage";
    private static final String PANEL_DESCRIPTION = "ActiveScale storage state";


    @Override
    public String getType() {
        return SERVICE_TYPE;
    }

    @Override
    public String getClientCode() {
        return SERVICE_CLIENT_CODE;
    }

    public String getDefaultUUID() {
        return SERVICE_DEFAULT_UUID;
    }

    public String getPropertyPrefix() {
        return SERVICE_PROPERTY_PREFIX;
    }

    @Override
    public String getServiceDefaultName() {
        return SERVICE_DEFAULT_NAME;
    }

    @Override
    public String getServiceDefaultDescription() {
        return SERVICE_DEFAULT_DESCRIPTION;
    }

    @Override
    public String getPluginVersion() {
        return PLUGIN_VERSION;
    }

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public String getPanelName() {
        return PANEL_NAME;
    }

    @Override
    public String getPanelDescription() {
        return PANEL_DESCRIPTION;
    }

    @Override
    public boolean is3rdPartyFixed() {
        return true;
    }
}
