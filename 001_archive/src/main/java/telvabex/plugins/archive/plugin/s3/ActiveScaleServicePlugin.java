/*
 * Exposes a storage archiving plugin to the host, taking its name and version from an
 * ActiveScaleImplementation. init builds an S3ArchiveServiceManager around that implementation
 * only when the context reports standalone mode, then initialises the manager with a
 * ServicePluginContext wrapping the host context. shutdown forwards to the manager only if init
 * created it.
 */
package telvabex.plugins.archive.plugin.s3;

import telvabex.catdv.plugin.ServiceContext;
import telvabex.catdv.plugin.ServicePlugin;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServicePluginContext;

public class ActiveScaleServicePlugin implements ServicePlugin {

	private final ActiveScaleImplementation asImplementation = new ActiveScaleImplementation();
	/**
	 * Stays null unless init ran in standalone mode, which is why shutdown checks it before use.
	 */
	private ServiceManager archiveServiceManager;

	@Override
	public String getPluginName() {
		return asImplementation.getPluginName();
	}

	@Override
	public String getPluginDetails() {
		return "Plugin for archiving to / restoring from ActiveScale storage";
	}

	@Override
	public String getPluginVersion() {
		return asImplementation.getPluginVersion();
	}
	
	@Override
	public String getVendorName() {
		return "Northwind Software Co.";
	}
	
	@Override
	public String getVendorDetails() {
		return getPluginDetails() + ". "
				+ "Developed by Northwind Software Co. http://www.northwind.example";
	}
	
	@Override
	public int getAPIVersion() {
		return 3;
	}
	
	@Override
	public String getActivationCode() {
		return "ACTIVATION-CODE-PLACEHOLDER";
	}
	
	@Override
	public void init(ServiceContext context) {
		
		// Outside standalone mode no manager is built, so the plugin only reports its identity.
		if (context.isStandalone()) {
			System.out.println("ACTIVESCALE_LOG_INFO "
					+ "Initialising service plugin '" + getPluginName() + "'...");
			
			// The manager constructor registers factories and creates the archive service, so it
			// must exist before init is called on it.
			archiveServiceManager = new S3ArchiveServiceManager(asImplementation);
			archiveServiceManager.init(new ServicePluginContext(context));
		}
	}
	
	@Override
    public void shutdown() {
		// The service manager only exists when initialised standalone
		if (archiveServiceManager != null)
			archiveServiceManager.shutdown();
    }
	
}
