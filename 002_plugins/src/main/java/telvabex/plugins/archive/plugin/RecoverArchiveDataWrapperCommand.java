/*
 * Checks that the archive service is ready before handing off to RecoverArchiveDataCommand.
 * execute opens a REST connection, reloads the service state through it, and refuses to go on if
 * loading fails or no accounts are configured. Otherwise it returns the recovery command as a
 * chained action that shares the same connection. The connection is logged off here only on
 * failure, because on success the chained command closes it when it runs.
 */
package telvabex.plugins.archive.plugin;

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

public class RecoverArchiveDataWrapperCommand implements Command {
    private final ServiceManager serviceManager;
    private final String name;

    public
    RecoverArchiveDataWrapperCommand(ServiceManager serviceManager, String name) {
        this.serviceManager = serviceManager;
        this.name = name;
    }

    @Override
    public
    String getName() {
        return name;
    }

    @Override
    public
    int getMenu() {
        return 0x306;
    }

    @Override
    public
    int getClipMode() {
        return 6;
    }

    @Override
    public
    String getShortcut() {
        return null; // Shortcut not used
    }

    @Override
    public
    CommandArgument[] getArguments() {
        return null; // args actually returned by returned chained command.
    }

    @Override
    public
    CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception {
        ServiceConfig serviceConfig = this.serviceManager.getServiceState().getConfig();

        serviceConfig.debug("RecoverArchiveDataWrapperCommand", "execute", "recover archive data for clip(s)");

        // The user context must be a ClientContext3 for this cast.
        PluginContext pluginContext = new ClientPluginContext((ClientContext3) userContext);
        RestAPI catDVapi = new RestAPI(pluginContext);

        CommandResponse response = new CommandResponse();

        try {
            // Also checks if service can be loaded
            ServiceContext serviceContext = new ServiceContext(catDVapi);
            this.serviceManager.getServiceState().load(serviceContext);
            // Re-reads the config, since loading may replace the object fetched earlier; if
            // loading fails, that earlier config is still used for the debug message.
            serviceConfig = this.serviceManager.getServiceState().getConfig();
        }
        catch(Exception ex) {
            ex.printStackTrace();
            response.message = "Failed to load service - " + ex.getMessage();
            response.resultMode = 2;
        }

        if(response.resultMode != 2) { // if not already failed
            if(serviceConfig.getAccounts().size() == 0) { // serviceConfig cannot be null
                response.message = "No '" + serviceConfig.getName() + "' service accounts have been added";
                response.resultMode = 2;
            }
            else {
                // Hands over the open connection and the caller's user ID, so the chained
                // command's dialog fields and stored defaults belong to this user.
                response.chainedAction = new RecoverArchiveDataCommand(this.serviceManager, catDVapi, userContext.getUserID(), name);
                response.resultMode = 4; // Chained command
            }
        }

        if(response.resultMode == 2) {
            serviceConfig.debug("RecoverArchiveDataWrapperCommand", "execute", "failed - " + response.message);
            // Only failures close the connection here, because a chained command still needs it.
            catDVapi.logoff();
        }

        return  response;
    }
}
