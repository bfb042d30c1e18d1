/*
 * Runs RecoverArchiveDataCommand without a dialog, for worker use, taking override values as plain
 * text arguments. execute reloads the service state, switches to the full set of recover overrides
 * and checks that accounts exist. It then rebuilds the argument array into the layout the parent
 * expects, runs the parent's execute, and replaces the message with the OperationResult serialized
 * as JSON. Because it is a WorkerRecoverArchiveDataCommand, the parent skips updating user
 * defaults.
 */
package telvabex.plugins.archive.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class WorkerRecoverArchiveDataCommand extends RecoverArchiveDataCommand {
    public
    WorkerRecoverArchiveDataCommand(ServiceManager serviceManager, JSONObject allowedOverrides, String name) {
        // The real user ID is taken from the client context in execute.
        super(serviceManager, 0 /*unused*/, name, allowedOverrides);
    }

    @Override
    public
    int getMenu() {
        return 0x000;
    }

    @Override
    public
    CommandArgument[] getArguments() {
        ArrayList<CommandArgument> args = new ArrayList<>();

        // Append allowed override args
        for(String overrideName : allowedOverrides.getMemberNames()) {
            // Each allowed override becomes one text argument labelled with that override's string
            // value, in the order getMemberNames returns the names.
            args.add(new CommandArgument(allowedOverrides.getString(overrideName), "text"));
        }

        return args.toArray(new CommandArgument[0]);
    }

    @Override
    public
    CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception {
        archiveServiceConfig.debug("WorkerRecoverArchiveDataCommand", "execute", "Trying to recover archive data for clip(s)");
        archiveServiceConfig.debug("WorkerRecoverArchiveDataCommand", "execute", "params: " + Arrays.toString(params.arguments));

        CommandResponse response = new CommandResponse();
        boolean serviceLoaded = false;

        try {
            ServiceContext serviceContext = new ServiceContext(getRestAPI(userContext));
            // Reloading before each run picks up the current service config instead of the one
            // captured at construction.
            serviceManager.getServiceState().load(serviceContext);

            archiveServiceConfig = (ArchiveServiceConfig) serviceManager.getServiceState().getConfig();
            setAllowedOverrides(archiveServiceConfig.getAllRecoverOverrides()); // full overrides for Worker execution

            serviceLoaded = true;
        }
        catch(Exception ex) {
            ex.printStackTrace();

            response.message = "Failed to load service - " + ex.getMessage();
            response.resultMode = 2;

            // On load failure the connection is closed here, since the parent's execute, which
            // otherwise logs off, is never reached.
            getRestAPI(userContext).logoff();
        }

        if(serviceLoaded && archiveServiceConfig.getAccounts().isEmpty()) {
            response.message = "No '" + archiveServiceConfig.getName() + "' service accounts have been added";
            response.resultMode = 2;

            getRestAPI(userContext).logoff();
        }
        else if(serviceLoaded) {
            // Set service defaults - this will be used for execution.
            archiveServiceConfig.setArchiveOverrides(allowedOverrides);

            userID = userContext.getUserID();

            List<String> argsList = new ArrayList<>();

            // Placeholders for the two label positions the parent skips. Example: worker arguments
            // [a, b] become [Title, Description, a, b, Submit], so the parent's slice from index 2
            // to length minus one yields [a, b] and the last value is not Cancel.
            argsList.add("Title");
            argsList.add("Description");

            // add override params for super procedure.
            Collections.addAll(argsList, params.arguments);

            // Trailing submit value expected by the super procedure
            argsList.add("Submit");

            params.arguments = argsList.toArray(new String[0]);
            response = super.execute(userContext, params);

            @SuppressWarnings("ConstantConditions")
            OperationResult operationResult = this.archiveResult;
            response.message = operationResult != null ?
                    JSON.stringify(operationResult.getAsJSONObject()) : response.message;
        }

        // Catches load failure, missing accounts and any failure mode returned by the parent, such
        // as an empty clip selection.
        if(response.resultMode == 2) { // if failed
            archiveServiceConfig.debug("WorkerRecoverArchiveDataCommand", "execute", "failed - " + response.message);
        }

        return  response;
    }
}
