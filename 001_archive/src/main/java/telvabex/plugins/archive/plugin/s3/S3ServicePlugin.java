/*
 * Plugs S3-compatible archiving into the host service framework, taking the plugin name and
 * version from a NativeS3Implementation held for the plugin's lifetime. The host calls init to
 * start the service and shutdown to stop it. A manager is created and started only in a standalone
 * context, so shutdown has to tolerate the case where none exists.
 */
package telvabex.plugins.archive.plugin.s3;

import telvabex.catdv.plugin.ServiceContext;
import telvabex.catdv.plugin.ServicePlugin;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServicePluginContext;

public class S3ServicePlugin implements ServicePlugin {

    /**
     * One implementation instance supplies the name and version getters and is handed to the
     * manager in init.
     */
    private final S3Implementation s3Implementation = new NativeS3Implementation();
    /**
     * Stays null unless init ran in a standalone context.
     */
    private ServiceManager archiveServiceManager;

    public String getPluginName() {
        return s3Implementation.getPluginName();
    }

    public String getPluginDetails() {
        return "Plugin for archiving to / restoring from S3 compatible storage";
    }

    public String getPluginVersion() {
        return s3Implementation.getPluginVersion();
    }

    public String getVendorName() {
        return "Example Vendor Co.";
    }

    public String getVendorDetails() {
        return getPluginDetails() + ". Developed by Example Vendor Co. http://www.vendor.example";
    }

    public int getAPIVersion() {
        return 3;
    }

    public String getActivationCode() {
        return "ACTIVATION-CODE-PLACEHOLDER";
    }

    public void init(ServiceContext context) {

        // Outside standalone mode nothing is started, and shutdown then finds no manager.
        if (context.isStandalone()) {
            System.out.println("AMAZONS3_LOG_INFO Initialising service plugin '" + getPluginName() + "'...");

            archiveServiceManager = new S3ArchiveServiceManager(s3Implementation);
            archiveServiceManager.init(new ServicePluginContext(context));
        }
    }

    public void shutdown() {
        // Guards against shutdown arriving without a standalone init.
        if (archiveServiceManager != null) {
            archiveServiceManager.shutdown();
        }
    }

}
