/*
 * Plugin command that loads the service state through a REST session opened from the user's client
 * context. It then either fails with a message or returns a RestoreCommand as the chained action.
 * That RestoreCommand is given the same RestAPI instance, so the session is logged off here only
 * when the command fails.
 */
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

public class RestoreWrapperCommand implements Command {

    private final ServiceManager serviceManager;
    private final String name;
    private final String jobType;

    public RestoreWrapperCommand(ServiceManager serviceManager, String name, String jobType) {
        this.serviceManager = serviceManager;
        this.name = name;
        this.jobType = jobType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMenu() {
        return 774;
    }

    @Override
    public int getClipMode() {
        return 6;
    }

    @Override
    public String getShortcut() {
        return null;
    }

    @Override
    public CommandArgument[] getArguments() {
        return null;
    }

    @Override
    public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception {

        // Read before loading only for the first debug line; it is read again after the load.
        ServiceConfig serviceConfig = serviceManager.getServiceState().getConfig();
        serviceConfig.debug("RestoreWrapperCommand", "execute", "restore clip(s) from archive");

        final PluginContext pluginContext = new ClientPluginContext((ClientContext3) userContext);
        final RestAPI catDVapi = new RestAPI(pluginContext);

        CommandResponse response = new CommandResponse();
        try {
            ServiceContext serviceContext = new ServiceContext(catDVapi);
            serviceManager.getServiceState().load(serviceContext);
            // Read again because loading may have replaced the config held by the service state.
            serviceConfig = serviceManager.getServiceState().getConfig();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            response.message = "Failed to load service - " + ex.getMessage();
            response.resultMode = 2;
        }

        // Mode 2 marks every failure in this method, so the account check is skipped when loading
        // already failed.
        if (response.resultMode != 2) {

            if (serviceConfig.getAccounts().size() == 0) {
                response.message = "No '" + serviceConfig.getName() + "' service accounts have been added";
                response.resultMode = 2;
            } else {
                // Passes on the open REST session and the user id, so the chained command runs
                // with the same session and user.
                response.chainedAction = new RestoreCommand(serviceManager, catDVapi, userContext.getUserID(), name, jobType);
                response.resultMode = 4;
            }
        }

        // Only failure paths log off; on success the session stays open for the chained command.
        if (response.resultMode == 2) {
            serviceConfig.debug("RestoreWrapperCommand", "execute", "failed - " + response.message);
            catDVapi.logoff();
        }

        return response;
    }
}
