/*
 * Connects an S3Implementation to the generic ServiceManager. The constructor runs in a fixed
 * order: log and license setup on the implementation, registration of the config and job-context
 * factories under the implementation's type, creation of the config and archive service, an
 * optional swap to a mock archive, then initService. The client code, the UUID and the account
 * options are all delegated to the implementation.
 */
package telvabex.plugins.archive.plugin.s3;

import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.archive.s3.S3ArchiveService;
import telvabex.plugins.archive.s3.S3ArchiveServiceConfig;
import telvabex.plugins.archive.s3.S3MockArchive;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.service.ServiceConfigFactoryRegistry;
import telvabex.plugins.service.ServiceManager;

public class S3ArchiveServiceManager extends ServiceManager {

	/**
	 * Static and package-private, so it applies to every manager constructed afterwards and must
	 * be set before construction to have any effect.
	 */
	static boolean useMockArchive = false;
	/**
	 * Supplies the type key, names and feature flags used throughout this manager.
	 */
	private final S3Implementation s3Implementation;
	
    @Override
    public String getApiClientCode() {
		return s3Implementation.getClientCode();
    }
    
    @Override
    public String getServiceUUID() {
    	return s3Implementation.getServiceUUID();
    }
    
    /**
     * The mock archive is swapped in before initService, so the service object handed to the base
     * class already holds the archive it will use.
     */
    public S3ArchiveServiceManager(S3Implementation s3Implementation) {
    	
		this.s3Implementation = s3Implementation;
		s3Implementation.initLog();
		s3Implementation.initLicense();
		
		// Register configuration factory
		ServiceConfigFactoryRegistry.register(s3Implementation.getType(), new S3ArchiveServiceConfig.S3ArchiveServiceConfigFactory(
				s3Implementation));
		
		// Register archive job context factory
		JobContextFactoryRegistry.register(s3Implementation.getType(), new ArchiveJobContext.ArchiveJobContextFactory());
		
		// Create service config
		S3ArchiveServiceConfig s3ServiceConfig = new S3ArchiveServiceConfig(s3Implementation);
		
		// Create archive service
		S3ArchiveService s3ArchiveService = new S3ArchiveService(s3ServiceConfig, this);
		
		// Replace the archive with the mock implementation, if configured
		if (useMockArchive)
			s3ArchiveService.setArchive(new S3MockArchive(s3Implementation));
    
    	// Now initialise base class
    	initService(s3Implementation.getPluginVersion(), s3Implementation.getPluginName(), s3Implementation.getPanelName(),
    				s3Implementation.getPanelDescription(), s3ArchiveService, s3ArchiveService);
    }

	/**
	 * Delegated so that each implementation decides whether several accounts may be configured.
	 */
	@Override
	protected boolean isMultipleAccountsEnabled() {
		return s3Implementation.isMultipleAccountsEnabled();
	}

	@Override
	protected boolean is3rdPartyFixed() {
		return s3Implementation.is3rdPartyFixed();
	}
	
}
