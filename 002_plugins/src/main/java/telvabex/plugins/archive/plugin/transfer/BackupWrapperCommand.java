package telvabex.plugins.archive.plugin.transfer;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.service.ClientPluginContext;
import telvabex.plugins.service.PluginContext;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.client.RestAPI;

/**
 * Menu entry that reloads the service state and checks that accounts exist. It then chains to a
 * BackupCommand that shows the actual form.
 */
public class BackupWrapperCommand implements Command {

    private final ServiceManager serviceManager;
    private final String name;
    private final String jobType;

    public BackupWrapperCommand(ServiceManager serviceManager, String name, String jobType) {
        this.serviceManager = serviceManager;
        this.name = name;
        this.jobType = jobType;
    }
    
    /**
     * Gets the name of the command. This is the text
     * which appears in the menu.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Gets the menu flags for the command. This specifies which menus the 
     * command should appear in.
     */
    public int getMenu() {
        return 774;
    }
    
    /**
     * Gets the required selection mode: single clip or multiple clips
     */
    public int getClipMode() {
        return 6;
    }
    
    /**
     * Gets the keyboard shortcut for the command, or null if it has none. 
     */
    public String getShortcut() {
        return null; // not needed
    }
    
    /**
     * Gets the command arguments. This prompts the user to provide some additional
     * information.  
     */
    public CommandArgument[] getArguments() {
        return null;
    }    

    /**
     * Executes the command.     
     */
    public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception
    {
        ServiceConfig serviceConfig = this.serviceManager.getServiceState().getConfig();
        serviceConfig.debug("BackupWrapperCommand", "execute", "send clip(s) to archive");

        // Always fetch latest copy of service data.
        PluginContext pluginContext = new ClientPluginContext((ClientContext3) userContext);
        // A new API is created on every execution. On success it is handed to the chained
        // BackupCommand, which logs it off in its own execute.
        RestAPI catDVapi = new RestAPI(pluginContext);
 
        CommandResponse response = new CommandResponse();

        try {
            ServiceContext serviceContext = new ServiceContext(catDVapi);
            // If loading fails, the error goes into the response and serviceConfig keeps the
            // config read before the load.
            this.serviceManager.getServiceState().load(serviceContext);

            // Re-read after load so the account check below uses the freshly loaded config.
            serviceConfig = this.serviceManager.getServiceState().getConfig();

        } catch (Exception ex){
            ex.printStackTrace();
            response.message = "Failed to load service - " +  ex.getMessage();
            response.resultMode = 2;
        }

        // Continues only when the load did not fail.
        if (response.resultMode != 2) {
            // Check number of accounts
            if (serviceConfig.getAccounts().size() == 0 ) {
                response.message = "No '" + serviceConfig.getName() + "' service accounts have been added";
                response.resultMode = 2;
            } else {
                // Open archive command form
                BackupCommand archiveCommand = new BackupCommand(this.serviceManager, catDVapi, 
                                                                 userContext.getUserID(), this.name, 
                                                                 this.jobType);
                // The chained command reuses this API, so it must not be logged off here on this
                // path.
                response.chainedAction = archiveCommand;
                response.resultMode = 4;
            }
        }

        // Logs off only when nothing was chained; otherwise the chained command owns the API.
        if (response.resultMode == 2) {
            serviceConfig.debug("BackupWrapperCommand", "execute", "failed - " + response.message);
            catDVapi.logoff();
        }

        return response;        
    }

}
