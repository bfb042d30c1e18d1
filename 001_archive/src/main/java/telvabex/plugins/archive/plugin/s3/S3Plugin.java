/*
 * Plugs S3-compatible archiving into the host as a server plugin that also receives notifications.
 * Vendor details, API level and activation code are fixed, while name and version come from one
 * native S3 implementation object that is also given to the service manager. init must run before
 * shutdown, getCommands, onNotification or the test accessors, because each of them uses the
 * manager that init creates. Commands are rebuilt on every call from the client context and the
 * manager's current state, and notifications are passed on to that state.
 */
package telvabex.plugins.archive.plugin.s3;

import java.util.ArrayList;
import java.util.Map;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.NotificationListener;
import telvabex.catdv.plugin.Plugin3;
import telvabex.catdv.plugin.ServerContext;
import telvabex.catdv.plugin.ServerContext4;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.archive.plugin.ArchivePlugin;
import telvabex.plugins.archive.plugin.ArchivePluginCommandBuilder;
import telvabex.plugins.archive.s3.S3ArchiveServiceConfig;
import telvabex.plugins.service.ServerPluginContext;
import telvabex.plugins.service.ServiceManager;

public class S3Plugin implements Plugin3, NotificationListener, ArchivePlugin
{
	static final String PLUGIN_DETAILS = "Plugin for archiving to / restoring from S3 compatible storage";
	static final String VENDOR_NAME =  "Example Vendor Ltd.";
	static final String VENDOR_DETAILS = "Developed by Example Vendor Ltd. http://www.vendor.example";

	/**
	 * Shared by the name and version getters and the service manager built in init, so both report
	 * the same implementation.
	 */
	private final S3Implementation s3Implementation = new NativeS3Implementation();
	/**
	 * Null until init runs; every method that dereferences it throws NullPointerException before
	 * then.
	 */
	private ServiceManager archiveServiceManager;

	//------------------------------------------------------------------------------------
	// Implementation of Plugin interface
	
	@Override public String getPluginName()
	{	
		return s3Implementation.getPluginName();
	}

	@Override public String getPluginVersion()
	{
		return s3Implementation.getPluginVersion();
	}
	
	@Override public String getVendorName()
	{	
		return VENDOR_NAME;
	}

	@Override public String getVendorDetails()
	{	
		// Joins the two constants with a period and a space to form one details string.
		return PLUGIN_DETAILS + ". " + VENDOR_DETAILS;
	}
	
	@Override public int getAPIVersion() 
	{	
		return 4;
	}

	@Override public String getActivationCode()
	{
		return "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX";
	}
	
	//------------------------------------------------------------------------------------
	// Implementation of Plugin3
	
	@Override public void init(ServerContext context)
	{
		System.out.println("AMAZONS3_LOG_INFO Initialising server plugin '" + getPluginName() + "'...");

		// Create the archive service manager
		archiveServiceManager = new S3ArchiveServiceManager(s3Implementation);
		// The cast assumes the host passes a ServerContext4; any other context type throws
		// ClassCastException here.
		archiveServiceManager.init(new ServerPluginContext((ServerContext4)context));
	}

	@Override public void shutdown()
	{
		System.out.println("AMAZONS3_LOG_INFO Shutting down plugin '" + getPluginName() + "'...");

		// Shutdown the service
		archiveServiceManager.shutdown();
	}

	@Override public Command[] getCommands()
	{
		// Call the client context implementation
		return getCommands(null);
	}
	
	@Override public Command[] getCommands(ClientContext context)
	{	
		ArchivePluginCommandBuilder commandBuilder = new ArchivePluginCommandBuilder(context, archiveServiceManager);			

		ArrayList<Command> commands = new ArrayList<Command>();
		
		// Conditionally add plugin commands
		if (!commandBuilder.isManageCommandHidden())
		{
			commands.add(createManageServiceCommand());
		}
		commands.addAll(commandBuilder.getArchivingCommands());
		if (!commandBuilder.isHideAllCommands())
		{
			commands.add(commandBuilder.createRecoverArchiveDataCommand());
		}
		commands.addAll(commandBuilder.getWorkerCommands());
		commands.add(commandBuilder.createWorkerRecoverArchiveDataCommand());
		
		// Return the array of commands
		return commands.toArray(new Command[0]);
	}
	
	private Command createManageServiceCommand()
	{
		// Assumes the state's config is an S3ArchiveServiceConfig; its name forms the title, so a
		// config named X gives "Manage X Archive Service".
		S3ArchiveServiceConfig serviceConfig = (S3ArchiveServiceConfig)archiveServiceManager.getServiceState().getConfig();
		return new S3ManageServiceCommand(archiveServiceManager, "Manage " + serviceConfig.getName() + " Archive Service");
	}
		
	@Override public void onNotification(Map<String,Object> details)
	{
		((NotificationListener)archiveServiceManager.getServiceState()).onNotification(details);
	}

	//------------------------------------------------------------------------------------
	// Methods only supporting unit tests

	public boolean isServiceInitialised()
	{
		return archiveServiceManager.isServiceInitialised();
	}

	public void setTestIdentifier(String testIdentifier)
	{
		((ArchiveServiceState)archiveServiceManager.getServiceState()).getArchive().setTestIdentifier(testIdentifier);
	}
	
	public ArchiveServiceState getArchiveServiceStateForTest()
	{
		return (ArchiveServiceState)archiveServiceManager.getServiceState();
	}
}
