/*
 * Restore command driven by supplied parameters rather than a menu. It reloads the service state
 * through the client's REST connection, refreshes the config and allowed restore overrides, then
 * passes a reshaped argument list to the inherited restore logic. Its arguments are the
 * force-restore flag plus one text argument for each allowed override. A failed load or an empty
 * account list ends the call with result mode 2 and logs the REST session off. On success, the
 * response message becomes the archive result's JSON when one is set.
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

public class WorkerRestoreCommand extends RestoreCommand {
	
	public WorkerRestoreCommand(ServiceManager serviceManager, JSONObject allowedOverrides, String name, String jobType) {
		super(serviceManager, 0, name, jobType, allowedOverrides);
	}
	
	@Override
	public int getMenu() {
		return 0;
	}
	
	@Override
	public CommandArgument[] getArguments() {
		ArrayList<CommandArgument> args = new ArrayList<>();
		args.add(getForceRestoreArg());
		// Add a text argument for each allowed override field.
		for (String overrideName: allowedOverrides.getMemberNames())
			args.add(new CommandArgument(allowedOverrides.getString(overrideName), "text"));
		return args.toArray(new CommandArgument[0]);
	}
	@Override
	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception {
		archiveServiceConfig.debug("WorkerRestoreCommand", "execute", "get clip(s) from archive");
		
		boolean serviceLoaded = false;
		CommandResponse response = new CommandResponse();
		try {
			ServiceContext serviceContext = new ServiceContext(getRestAPI(userContext));
			serviceManager.getServiceState().load(serviceContext);
			archiveServiceConfig = (ArchiveServiceConfig) serviceManager.getServiceState().getConfig();
			// Replaces the constructor's overrides with those from the reloaded config, so later
			// getArguments calls list the config's fields.
			allowedOverrides = archiveServiceConfig.getAllRestoreOverrides();
			serviceLoaded = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			response.message = "Failed to load service - " + ex.getMessage();
			response.resultMode = 2;
			
			getRestAPI(userContext).logoff();
		}

		// Both failure paths in this method set result mode 2, which the check at the end relies
		// on to log the failure.
		if (serviceLoaded && archiveServiceConfig.getAccounts().size() == 0) {
			response.message = "No '" + archiveServiceConfig.getName() + "' service accounts have been added";
			response.resultMode = 2;
			
			getRestAPI(userContext).logoff();
		} 
		else if (serviceLoaded) {
			archiveServiceConfig.setRestoreOverrides(allowedOverrides);
			userID = userContext.getUserID();
			
			// Wraps the caller's values between "Title" and "Submit", so ["true","abc"] reaches
			// the parent execute as ["Title","true","abc","Submit"].
			List<String> argsList = new ArrayList<>();
			argsList.add("Title");
			Collections.addAll(argsList, params.arguments);
			argsList.add("Submit");
			params.arguments = argsList.toArray(new String[]{});

			response = super.execute(userContext, params);
			// When archiveResult is null, the parent's own message is kept unchanged.
			response.message = (archiveResult != null ? JSON.stringify(archiveResult.getAsJSONObject()) : response.message);
		}
		
		if (response.resultMode == 2)
			archiveServiceConfig.debug("WorkerRestoreCommand", "execute", "failed - " + response.message);

		return response;
	}
}
