package telvabex.plugins.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.NotificationListener;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * "Twin" class to {@link Service} that provides a manager for the archive service.
 * <p/>
 * It initialises the {@link ServiceState}, and (crucially) manages the start and stop of the archive service, depending on whether
 * the manager is in server context or not, and whether we are configured to run in-server or standalone mode.
 */
public abstract class ServiceManager {
	// Messages to be included in (error) replies
	public static final String MSG_STARTUP_FAILED  = "Service mode now in-server - FAILED to start in-server service";
	public static final String MSG_SHUTDOWN_FAILED = "Service mode now standalone - FAILED to shutdown in-server service";

	/**
	 * Stays null until init() runs. createRestAPI() and shutdown() accept null, but the
	 * notification methods and inServerContext() need init() to have been called first.
	 */
	private PluginContext pluginContext = null;

	private String pluginVersion;
	private String pluginName;
	private String panelName;
	private String panelDescription;
	private Service                service;
	private ServiceState           serviceState;

	public ServiceManager() {

	}

	@Deprecated
	public ServiceManager( String serviceMode, String apiClientCode ) {
	}

	/**
	 * @param service  The service class that this manager is for
	 * @param serviceState  The service state {@link Service} uses during processing 
	 */
	protected void initService(String pluginVersion, String pluginName, String panelName, String panelDescription, Service service, ServiceState serviceState) {
		this.service = service;
		this.serviceState = serviceState;
		this.panelName = panelName;
		this.panelDescription = panelDescription;
		this.pluginVersion = pluginVersion;
		this.pluginName = pluginName;
	}

	public abstract String getApiClientCode();

	/** @return the UID of the service to use when creating and logging in via the REST API */
	public abstract String getServiceUUID(); 
	
	/**
	 * @return  true if the archive service is running in standalone mode
	 */
	public boolean isServiceStandalone() {
		// Throws IllegalStateException until the state is loaded. The mode check is an exact,
		// case-sensitive match, so any other mode value counts as in-server.
		if ( serviceState.isLoaded() )
			return serviceState.getConfig().getServiceMode().equals( "standalone" );
		else
			throw new IllegalStateException( "Service state must be loaded before calling isServiceInPlugin()" );
	}

	/**
	 * Loads the service state, and starts the service (if configured to run in the current context).
	 */
	public void init( PluginContext pluginContext ) {
		this.pluginContext = pluginContext;

		// Load configuration data
		load();

		// The service starts only where its configured mode matches the current context: in-server
		// mode inside the server, standalone mode outside it. If loading failed, nothing starts
		// and nothing further is logged.
		if ( serviceState.isLoaded() && pluginContext.isServerContext() ) {
			if ( isServiceStandalone() ) 
				info( "Service configured standalone, NOT starting in-server service" );
			else
				start();
		} else if ( serviceState.isLoaded() ) {
			info( "Service [" + serviceState.getConfig().getID() + "] " + serviceState.getConfig().getUID() + " is in mode " + serviceState.getConfig().getServiceMode() );

			if ( isServiceStandalone() )
				start();
			else
				info( "Service configured in-server, NOT starting standalone service" );
		}

	}

	/**
	 * Load the config data.
	 */
	private void load() {
		// Every load failure is caught, logged and printed here, so init() goes on regardless.
		// Callers must check isLoaded() rather than expect an exception.
		try {
			serviceState.load();

			// Routes a load that returned without loading into the same failure log as a thrown
			// error.
			if ( !serviceState.isLoaded() )
				throw new Exception( "" );
		} catch ( Throwable ex ) {
			serviceState.getConfig().info( "FAILED to load " + serviceState.getConfig().getName() + " plugin service: " + ex.getMessage() );
			ex.printStackTrace();
		}
	}

	public void start() {
		service.start();
	}
	/**
	 * Cleans up the service manager (called when the service manager is shutting down)
	 */
	public void shutdown() {
		info( "Shutting down service manager for '" + serviceState.getConfig().getName() + "'..." );
		// Nothing to stop if the service state was never loaded
		if ( !serviceState.isLoaded() ) return;

		// A null context counts as not standalone. The service is stopped only when its configured
		// mode matches the current context. Any error is logged at debug level and not rethrown.
		try {
			// Get whether we're running standalone now
			boolean isContextStandalone = pluginContext != null && 
					pluginContext.isStandalone();

			// If running standalone, and service not configured to be run in-server, shut down; 
			// or if running in-server and service not configured to be standalone, shut down
			if ( (isServiceStandalone() && isContextStandalone) || 
					(!isServiceStandalone() && !isContextStandalone) )
				service.stop();
		} catch ( Throwable ex ) {
			serviceState.getConfig().debug( "ServiceManager", "stop", "Error stopping " + serviceState.getConfig().getName() + " plugin service" );
			ex.printStackTrace();
		}
	}

	public String switchServiceMode( String serviceMode ) {
		// A null mode throws before the try block. Any value other than "standalone" means a
		// switch to in-server.
		boolean switchToStandalone = serviceMode.equals( "standalone" );

		String failMessage = switchToStandalone ? MSG_SHUTDOWN_FAILED : MSG_STARTUP_FAILED;
		String message = "";

		info( "Switching service mode to " + (switchToStandalone? "standalone" : "in server") );

		try {
			if ( switchToStandalone ) {  // switch to standalone
				info( "Shutting down in server archive service..." );
				// shutdown() stops the service only if the loaded config's mode matches the
				// current context, so this can return without stopping anything.
				shutdown();

			} else { // switch to server
				// Refuses to start in-server while the state still reports a running service. The
				// resulting failure message is returned rather than thrown.
				if ( getServiceState().isRunning() ) {
					info( "Standalone service still running, cannot switch until it has been shut down." );
					throw new Exception( "Standalone service still running" );
				}
				info( "Starting in server archive service..." );
				start();
			}
		} catch ( Throwable thr ) {
			message = failMessage + ": " + thr.getMessage();
			info( message );
			// Returns an empty string on success. A failure message is returned with a leading
			// newline.
			message = "\n" + message;
		}

		return message;
	}

	public void sendNotification(Map <String, Object> details) {
		pluginContext.sendNotification(details);
	}

	public void setNotificationListener(List<Map <String,Object>> filters, NotificationListener notificationListener) {
		pluginContext.setNotificationListener(filters, notificationListener);
	}

	public ServiceState getServiceState() {
		return serviceState;
	}
	
	/**
	 * Gets the ServiceData (if any) for the current service UID
	 * @return All properties of the associated CatDV ServiceData
	 * @deprecated
	 */
	@Deprecated
	public ServiceConfig getSavedServiceConfig() {
		// Returns null if the lookup fails. Logoff is always attempted, and any error from it is
		// ignored.
		RestAPI catDVapi = null;
		ServiceConfig serviceConfig = null;

		try {
			catDVapi = createRestAPI();
			ServiceContext serviceContext = new ServiceContext(catDVapi);
			serviceConfig = serviceContext.findServiceByUID(getServiceState().getConfig().getUID());

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (catDVapi != null) { catDVapi.logoff(); }
			} catch (Exception ex) { }
		}
		return serviceConfig;
	}

	public RestAPI createRestAPI() throws Exception {
		// Only a server context logs in through the plugin context. Both a null context and a
		// client context log in with the extending plugin's client code.
		if (pluginContext == null) {
			// Connect to API with client code from extending plugin
			return RestAPI.createAndLogin(getApiClientCode());
		} else if (pluginContext.isServerContext()) { 
			// When running in server, we must log in as the plugin
			return new RestAPI(pluginContext);
		} else { // catdv client - log in with the client code
			return RestAPI.createAndLogin(getApiClientCode());
		}

	}

	public String getVersion() {
		return pluginVersion;
	}

	/**
	 * Errors are logged and swallowed, leaving the panel definition ID unchanged on failure.
	 */
	void initPanelAndFieldDefinitions(ServiceContext serviceContext, ServiceConfig serviceConfig) {
		serviceConfig.debug("ServiceManager", "initPanelAndFieldDefinitions", "Adding or updating panel / field definitions");

		try {
			// Create dummy params to obtain field definition data
			ServiceMediaParameters params = serviceConfig.createServiceMediaParameters();

			// Options applied to the service panel's fields
			JSONObject jsonPanelFieldOptions = new JSONObject();
			jsonPanelFieldOptions.put("readOnly", true);
			jsonPanelFieldOptions.put("spanTwoColumns", true);

			Integer panelDefID = serviceContext.setUpFieldDefinitions(
				serviceConfig.getPanelDefID(), panelName, panelDescription, jsonPanelFieldOptions,
				params.getFieldGroupValues(pluginName), 
				params.getFieldDefinitionValues(), 
				Arrays.asList(params.getFieldNamesExcludedFromServicePanel())
			);

			// The ID is set before updateServiceData so that the saved service data carries the
			// new panel definition ID.
			serviceConfig.setPanelDefID(panelDefID);
			serviceContext.updateServiceData(serviceConfig);

		} catch (Throwable thr) {
			serviceConfig.debug("ServiceManager", "initPanelAndFieldDefinitions", "Error setting up panel / field definitions");
			thr.printStackTrace();
		}
	}
	
	protected boolean inServerContext() {
		return pluginContext.isServerContext();
	}

	protected void info( String message ) {
		serviceState.getConfig().info( message );
	}
	protected void debug( String method, String message ) {
		serviceState.getConfig().debug( this.getClass().getSimpleName(), method, message );
	}
	
	public int getInitialServiceStatus() {
		// A system property overrides the default of 20. A non-numeric value throws
		// NumberFormatException.
		return System.getProperty("catdv.test.archive.initial_service_status") != null ? Integer.parseInt(System.getProperty("catdv.test.archive.initial_service_status")) : ServiceStatus.CODE_RUNNING;
	}

	public boolean isServiceInitialised() {
		// Only an in-server service can report initialisation. Standalone mode always throws.
		if (isServiceStandalone()) {
			throw new UnsupportedOperationException("Cannot check if standalone service is initialised");
		} else {
			return service.isInitialised();
		}
	}
	
	protected boolean isMultipleAccountsEnabled() { return false; }
	protected boolean is3rdPartyFixed() { return false; }
}
