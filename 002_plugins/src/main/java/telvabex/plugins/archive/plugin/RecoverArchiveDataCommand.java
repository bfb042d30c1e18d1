/*
 * Recovers archive data for the selected clips, optionally letting the user override where
 * recovery looks. getArguments builds the dialog as two labels, then the override fields the
 * config supplies, then a Submit/Cancel choice. execute reads the answers back by that same
 * layout, so the two must change together. It builds a job context for the configured service
 * type, wraps the clips in a ClipIterator, passes them to ArchiveManager and turns the
 * OperationResult into the response text. The REST connection is either passed in or built lazily
 * from the client context, and it is logged off when execute finishes.
 */
package telvabex.plugins.archive.plugin;

import java.util.ArrayList;
import java.util.Arrays;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.archive.plugin.transfer.ArchiveManager;
import telvabex.plugins.job.JobContextFactory;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ClientPluginContext;
import telvabex.plugins.service.ClipIterator;
import telvabex.plugins.service.PluginContext;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class RecoverArchiveDataCommand implements Command {
    /**
     * Null when built through the worker constructor; getRestAPI then creates it on first use and
     * keeps it for later calls.
     */
    private RestAPI catDVapi;
    protected ServiceManager serviceManager;
    protected ArchiveServiceConfig archiveServiceConfig;
    protected int userID;
    protected String name;
    /**
     * Override names the dialog may offer; when null or empty there are no dialog fields and
     * recovery runs with an empty overrides object.
     */
    protected JSONObject allowedOverrides;

    /**
     * Result of the most recent recovery, kept so a subclass can report it after execute returns;
     * null until a recovery has run.
     */
    protected OperationResult archiveResult = null;

    public
    RecoverArchiveDataCommand(ServiceManager serviceManager, RestAPI catDVapi, int userID, String name) {
        this.serviceManager = serviceManager;
        // The service state's config must be an ArchiveServiceConfig, or this cast throws
        // ClassCastException.
        this.archiveServiceConfig = (ArchiveServiceConfig) serviceManager.getServiceState().getConfig();

        this.catDVapi = catDVapi;
        this.userID = userID;
        this.name = name;

        // Starts with the overrides the config allows for interactive recovery; the worker
        // constructor replaces them right after.
        setAllowedOverrides(archiveServiceConfig.getRecoverOverrides());
    }

    // Constructor used for worker
    public
    RecoverArchiveDataCommand(ServiceManager serviceManager, int userID, String name, JSONObject allowedOverrides) {
        // Passes a null RestAPI so the connection is built from the client context when execute
        // first needs it.
        this(serviceManager, null, userID, name);
        setAllowedOverrides(allowedOverrides);
    }

    protected
    RestAPI getRestAPI(ClientContext clientContext) {
        // The client context must be a ClientContext3 for this cast; the API is created once and
        // reused, so the logoff in execute acts on the same connection used for the work.
        if(catDVapi == null) {
            PluginContext pluginContext = new ClientPluginContext((ClientContext3) clientContext);
            catDVapi = new RestAPI(pluginContext);
        }

        return catDVapi;
    }

    protected
    void setAllowedOverrides(JSONObject allowedOverrides) {
        this.allowedOverrides = allowedOverrides;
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
        return null;
    }

    @Override
    public
    CommandArgument[] getArguments() {
        // Without allowed overrides or a config, null is returned and no arguments are requested.
        if(allowedOverrides != null && allowedOverrides.size() > 0 && archiveServiceConfig != null) {
            ArrayList<CommandArgument> args = new ArrayList<>();

            args.add(new CommandArgument("Recovering archive data:", "label"));
            args.add(new CommandArgument("If the 'Last Archived Params' field is filled in, those \n"
                    + "details will be reinstated. Otherwise, the plugin will check \n"
                    + "for the clip file path(s) in the default / mapped location\n"
                    + "(or as specified below, if overrides are enabled).", "label"));

            // Override inputs sit between the two labels and the submit entry; execute depends on
            // this position when it slices the answers.
            args.addAll(archiveServiceConfig.getOverrideFields(allowedOverrides, userID));

            args.add(new CommandArgument("Recover archive data", "submit", new String[] { "Submit", "Cancel" }));

            return args.toArray(new CommandArgument[0]);
        }
        return null;
    }

    @Override
    public
    CommandResponse execute(ClientContext clientContext, CommandParameters params) throws Exception {
        archiveServiceConfig.debug("RecoverArchiveDataCommand", "execute", "Trying to recover archive data for clip(s)");

        CommandResponse response = new CommandResponse();

        try {
            if(params.arguments != null && params.arguments.length > 0
                    // If multiple 'submit' arguments, the 'cancel' string is the final argument
                    && params.arguments[params.arguments.length - 1].equals("Cancel")) {
                return  response;
            }

            // An empty clip selection fails before any service work, though the finally block
            // still runs.
            if(params.clips.length == 0) {
                response.message = "No clips selected";
                response.resultMode = 2;
                return response;
            }

            ServiceContext serviceContext = new ServiceContext(getRestAPI(clientContext));

            JSONObject overrides = new JSONObject();

            // Example: with two override fields the answers arrive as [label, label, v1, v2,
            // Submit], and copying from index 2 up to length minus one yields [v1, v2].
            if(allowedOverrides != null && allowedOverrides.size() > 0) {
                // Override values follow the two label values and precede the final submit value
                String[] overrideFieldValues = Arrays.copyOfRange(params.arguments, 2, params.arguments.length - 1);

                overrides = ArchiveServiceConfig.getOverrides(allowedOverrides, overrideFieldValues);

                //
                // Update user defaults with override values if not running as worker
                //
                if(!(this instanceof WorkerRecoverArchiveDataCommand)) {
                    archiveServiceConfig.debug("Updating service user defaults from override values");

                    // The new defaults are stored per user ID and then pushed back through the
                    // service context.
                    archiveServiceConfig.updateUserDefaults(this.userID, overrides);
                    serviceContext.updateServiceData(archiveServiceConfig);
                }
            }

            ArchiveServiceState serviceState = (ArchiveServiceState) this.serviceManager.getServiceState();

            ClipIterator clips;

            // The factory is chosen by the configured service type, and the context it creates
            // must be an ArchiveJobContext for this cast to hold.
            JobContextFactory jobContextFactory = JobContextFactoryRegistry.get(archiveServiceConfig.getType());
            ArchiveJobContext serviceJobContext = (ArchiveJobContext) jobContextFactory.createJobContext(
                    getRestAPI(clientContext), archiveServiceConfig);

            clips = new ClipIterator(params.clips, serviceJobContext, true);

            ArchiveManager archiveManager = new ArchiveManager(serviceJobContext);

            // Stores the result in the field as well as the local, so
            // WorkerRecoverArchiveDataCommand can read it after this method returns.
            OperationResult archiveResult = this.archiveResult =
                    archiveManager.recoverArchiveData(clips, overrides, serviceState.getArchive(), clientContext.getUserName());

            // Example: 5 succeeded, 1 duplicate and 2 errors give result mode 1 and a message of
            // the success count, then 'Ignored 1 duplicate(s)', then the error text.
            response.resultMode = archiveResult.getErrors().size() > 0 ? 1 : 0;
            response.message = "Recovered archive data for "
                    + archiveResult.getNumSucceeded() + " clip(s)";

            if(archiveResult.getNumDuplicates() > 0) {
                response.message += "\nIgnored " + archiveResult.getNumDuplicates() + " duplicate(s)";
            }

            if(archiveResult.getErrors().size() > 0) {
                response.message += "\n\n" + archiveResult.getErrorsAsString(120);
            }
        }
        finally {
            // Runs on every exit, including the early Cancel and no-clip returns, so the session
            // used by this command is closed.
            getRestAPI(clientContext).logoff();
        }

        return response;
    }
}
