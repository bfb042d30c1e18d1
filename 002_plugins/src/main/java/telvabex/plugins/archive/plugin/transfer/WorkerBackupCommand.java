/*
 * Variant of BackupCommand driven by arguments: it declares one text argument per allowed
 * override. On execute it reloads the service and runs the inherited backup with the given values
 * wrapped between "Title" and "Submit". On success, the response message is replaced with the
 * archive result as JSON when one was produced. The user id passed to the parent constructor is 0,
 * and it is set from the user context when the command runs.
 */
package telvabex.plugins.archive.plugin.transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class WorkerBackupCommand extends BackupCommand {

    public WorkerBackupCommand(ServiceManager serviceManager, JSONObject allowedOverrides,
                               String name, String jobType) {
        super(serviceManager, 0, name, jobType, allowedOverrides);
    }

    @Override
    public int getMenu() {
        return 0;
    }

    @Override
    public CommandArgument[] getArguments() {

        ArrayList<CommandArgument> args = new ArrayList<>();
        // The argument labels are the override values, not their names, and their order follows
        // getMemberNames.
        for (String overrideName : allowedOverrides.getMemberNames()) {
            args.add(new CommandArgument(allowedOverrides.getString(overrideName), "text"));
        }

        return args.toArray(new CommandArgument[0]);
    }

    @Override
    public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception {

        archiveServiceConfig.debug("WorkerBackupCommand", "execute", "send clip(s) to archive");

        CommandResponse response = new CommandResponse();
        boolean serviceLoaded = false;
        try {
            ServiceContext serviceContext = new ServiceContext(getRestAPI(userContext));
            serviceManager.getServiceState().load(serviceContext);
            // Config and allowed overrides are refreshed from the loaded state, replacing the ones
            // held since construction.
            archiveServiceConfig = (ArchiveServiceConfig) serviceManager.getServiceState().getConfig();
            allowedOverrides = archiveServiceConfig.getAllArchiveOverrides();
            serviceLoaded = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            response.message = "Failed to load service - " + ex.getMessage();
            response.resultMode = 2;
            getRestAPI(userContext).logoff();
        }

        // The account check runs only after a successful load, so a load failure keeps its own
        // message.
        if (serviceLoaded && archiveServiceConfig.getAccounts().size() == 0) {
            response.message = "No '" + archiveServiceConfig.getName() + "' service accounts have been added";
            response.resultMode = 2;
            getRestAPI(userContext).logoff();
        }
        else if (serviceLoaded) {
            // Hands the refreshed overrides to the config before the inherited execute runs.
            archiveServiceConfig.setArchiveOverrides(allowedOverrides);
            userID = userContext.getUserID();

            // For example, arguments ["a","b"] become ["Title","a","b","Submit"] before the
            // inherited execute reads them. params.arguments must be non-null.
            List<String> argsList = new ArrayList<>();
            argsList.add("Title");
            Collections.addAll(argsList, params.arguments);
            argsList.add("Submit");

            params.arguments = argsList.toArray(new String[0]);
            response = super.execute(userContext, params);
            // When the backup produced no archiveResult, the inherited message is kept.
            response.message = archiveResult != null ? JSON.stringify(archiveResult.getAsJSONObject()) : response.message;
        }

        // Also logs the failure when the inherited execute returned mode 2.
        if (response.resultMode == 2) {
            archiveServiceConfig.debug("WorkerBackupCommand", "execute", "failed - " + response.message);
        }

        return response;
    }
}
