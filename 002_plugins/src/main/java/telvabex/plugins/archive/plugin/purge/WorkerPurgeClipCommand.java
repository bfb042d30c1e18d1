/*
 * Runs a purge or delete without a dialog, taking bare values (checkboxes, then one value per
 * override). It reloads the service, checks accounts and stores the given overrides in the config.
 * It then rebuilds the values into the layout PurgeCommand.execute reads by position and delegates
 * to it. The purge result is returned as JSON in the message. userID starts at 0 and is set from
 * the client during execute. The parent skips saving user defaults for this subclass.
 */
package telvabex.plugins.archive.plugin.purge;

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

public class WorkerPurgeClipCommand extends PurgeCommand {
    public WorkerPurgeClipCommand(ServiceManager serviceManager, JSONObject allowedOverrides, String name, String jobType) {
        super(serviceManager, 0, name, jobType, allowedOverrides);
    }

    @Override
    public int getMenu() {
        return 0;
    }

    @Override
    public CommandArgument[] getArguments() {
        ArrayList<CommandArgument> args = new ArrayList<>();

        if (isDeleteJob()) {
            // Delete from Archive
            args.add(createCheckbox("Delete local media", "0"));
            args.add(createCheckbox("Delete local proxy", "0"));
        } else {
            // Purge Local Files
            args.add(getForcePurgeArg());
        }
        for (String overrideName : this.allowedOverrides.getMemberNames()) {
                args.add(new CommandArgument(this.allowedOverrides.getString(overrideName), "text"));
        }
        return args.toArray(new CommandArgument[0]);
    }

    @Override
    public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception {
        // Logs through the config captured at construction, since the reload happens below.
        archiveServiceConfig.debug("WorkerPurgeCommand", "execute", this.jobType + " clip(s)");

        CommandResponse response = new CommandResponse();
        boolean serviceLoaded = false;
        try {
            // getRestAPI builds the session from this client context because the constructor
            // passed a null API.
            ServiceContext serviceContext = new ServiceContext(getRestAPI(userContext));
            serviceManager.getServiceState().load(serviceContext);
            this.archiveServiceConfig = (ArchiveServiceConfig) this.serviceManager.getServiceState().getConfig();
            serviceLoaded = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            response.message = "Failed to load service - " + ex.getMessage();
            response.resultMode = 2;
            // Logs off here because super.execute, whose finally would close the session, is never
            // reached on this path.
            getRestAPI(userContext).logoff();
        }
        if (serviceLoaded && this.archiveServiceConfig.getAccounts().isEmpty()) {
            response.message = "No '" + this.archiveServiceConfig.getName() + "' service accounts have been added";
            response.resultMode = 2;
            getRestAPI(userContext).logoff();
        } else if (serviceLoaded) {
            // Stores the given overrides in the config before the parent reads allowedOverrides to
            // parse values.
            this.archiveServiceConfig.setPurgeOverrides(allowedOverrides);
            this.userID = userContext.getUserID();
            List<String> argsList = new ArrayList<>();
            // Adds one value at index 0 and "Submit" at the end, so index 1 holds the first
            // checkbox and the cancel check in the parent sees "Submit".
            argsList.add("Heading");
            Collections.addAll(argsList, params.arguments);
            argsList.add("Submit");
            if (isDeleteJob()) {
                // Inserts the warning and a confirmed "1" before "Submit", where the dialog has
                // them. For example, [media, proxy, o1] becomes [Heading, media, proxy, o1,
                // Warning, 1, Submit].
                argsList.add(argsList.size() - 1, "Warning");
                // The "1" lands just before "Submit", where the parent checks the delete
                // confirmation, so worker deletes are always confirmed.
                argsList.add(argsList.size() - 1, "1");
            }
            params.arguments = argsList.toArray(new String[0]);
            // Replaces the response built so far; the parent logs off the session in its finally
            // block.
            response = super.execute(userContext, params);
            // purgeResult is null when the parent returned early, for example with no clips, so
            // its message is kept.
            response.message = this.purgeResult != null ? JSON.stringify(this.purgeResult.getAsJSONObject()) : response.message;
        }
        if (response.resultMode == 2) {
            this.archiveServiceConfig.debug("WorkerPurgeCommand", "execute", "failed - " + response.message);
        }
        return response;
    }
}
