/*
 * Serves as the menu entry that reloads the service state over a fresh REST session and validates
 * it before any dialog is shown. It checks that the service loaded, that clips are selected and
 * that at least one account exists. On success it returns a PurgeCommand as the chained action,
 * sharing the same RestAPI. That command's execute later logs the session off. Result mode 2 marks
 * failure, and each later check is guarded by it. On failure this command closes the session
 * itself.
 */
package telvabex.plugins.archive.plugin.purge;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.service.ClientPluginContext;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.client.RestAPI;

public class PurgeWrapperCommand implements Command {

    private final ServiceManager serviceManager;
    private final String name;
    private final String jobType;

    public PurgeWrapperCommand(ServiceManager serviceManager, String name, String jobType) {
        this.serviceManager = serviceManager;
        this.name = name;
        this.jobType = jobType;
    }

    public String getName() {
        return this.name;
    }

    public int getMenu() {
        return 774;
    }

    public int getClipMode() {
        return 6;
    }

    public String getShortcut() {
        return null;
    }

    public CommandArgument[] getArguments() {
        return null;
    }

    public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception {
        ServiceConfig serviceConfig = this.serviceManager.getServiceState().getConfig();
        serviceConfig.debug("PurgeWrapperCommand", "execute", this.jobType + " clip(s)");

        ClientPluginContext pluginContext = new ClientPluginContext((ClientContext3) userContext);
        RestAPI catDVapi = new RestAPI(pluginContext);
        CommandResponse response = new CommandResponse();
        try {
            ServiceContext serviceContext = new ServiceContext(catDVapi);
            serviceManager.getServiceState().load(serviceContext);
            // Re-read after loading so the account check below sees the loaded config.
            serviceConfig = this.serviceManager.getServiceState().getConfig();
        } catch (Exception ex) {
            ex.printStackTrace();
            response.message = "Failed to load service - " + ex.getMessage();
            response.resultMode = 2;
        }
        // Skipped once loading has failed, so the first failure message is kept.
        if (response.resultMode != 2 && params.clips.length == 0) {
            response.message = "No clips selected";
            response.resultMode = 2;
        }
        if (response.resultMode != 2 && serviceConfig.getAccounts().isEmpty()) {
            response.resultMode = 2;
            response.message = "No '" + serviceConfig.getName() + "' service accounts have been added";
        }

        try {
            if (response.resultMode != 2) {
                // The open session is handed over rather than logged off here, because
                // PurgeCommand.execute logs it off in its finally block.
                response.chainedAction = new PurgeCommand(this.serviceManager, catDVapi, userContext.getUserID(), this.name, this.jobType);
                response.resultMode = 4;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            response.resultMode = 2;
            response.message = this.jobType + " error: " + ex.getMessage();
        }
        // Only a failed run closes the session here, since on success the chained command still
        // needs it.
        if (response.resultMode == 2) {
            serviceConfig.debug("PurgeWrapperCommand", "execute", "failed - " + response.message);
            catDVapi.logoff();
        }
        return response;
    }
}
