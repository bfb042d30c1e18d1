/*
 * Builds and runs a plugin command that schedules restore jobs for the selected clips through the
 * archive service. The form always begins with a label and a force restore checkbox whose starting
 * state comes from the config; override fields and submit buttons follow only when restore
 * overrides are present. execute reads the checkbox and override values back by position, saves
 * the overrides as user defaults, builds a job context through the factory registry and hands the
 * clips, the force flag and the service state's archive to a RestoreManager. The RestAPI is
 * created lazily and is logged off once execute has entered its try block.
 */
package telvabex.plugins.archive.plugin.transfer;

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
import telvabex.plugins.archive.job.ArchiveJob;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.job.Job;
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

/**
 * <p>Archive restore command. Prompts for a force restore flag and any
 * allowed override fields, then schedules restore jobs for the selected clips.
 * </p>
 */
public class RestoreCommand implements Command {

    /**
     * Null until getRestAPI creates it, unless the constructor was given one; afterwards the same
     * instance serves every call on this command.
     */
    private RestAPI catDVapi = null;

    protected ServiceManager serviceManager;
    protected ArchiveServiceConfig archiveServiceConfig;
    protected int userID;
    protected String name;
    protected String jobType;
    protected JSONObject allowedOverrides;
    protected OperationResult archiveResult;

    public RestoreCommand(ServiceManager serviceManager, RestAPI catDVapi, 
                          int userID, String name, String jobType) {
        this.serviceManager = serviceManager;
        // The cast requires the service manager to hold an ArchiveServiceConfig; any other config
        // type throws ClassCastException here.
        archiveServiceConfig = (ArchiveServiceConfig)serviceManager.getServiceState().getConfig();
        
        this.catDVapi = catDVapi;
        this.userID = userID;
        this.name = name;
        this.jobType = jobType;

        // Restore overrides, not archive overrides, define this command's form fields.
        allowedOverrides = archiveServiceConfig.getRestoreOverrides();
    }

    public RestoreCommand(ServiceManager serviceManager, int userID, String name, 
                          String jobType, JSONObject overrides) {
        // No job type check runs here, so any job type string is kept as given.
        this(serviceManager, null, userID, name, jobType);
        // Replaces the configured restore overrides; null or empty leaves the form with only the
        // label and checkbox.
        this.allowedOverrides = overrides;
    }

    /**
     * Returns the cached client and creates it at most once; the client context must be a
     * ClientContext3 or the cast throws.
     */
    protected RestAPI getRestAPI (ClientContext clientContext) {
        if (catDVapi == null) {
            PluginContext pluginContext = new ClientPluginContext((ClientContext3)clientContext);
            catDVapi = new RestAPI(pluginContext);
        }

        return catDVapi;
    }

    /**
     * Gets the name of the command. This is the text
     * which appears in the menu.
     */
    public String getName() {
        return name;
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
        return null; // this command does not have a keyboard shortcut
    }

    /**
     * Gets the command arguments. This prompts the user to provide some additional
     * information.  
     */
    public CommandArgument[] getArguments() {
        ArrayList<CommandArgument> args = new ArrayList<CommandArgument>();
        args.add(new CommandArgument("Restoring files:", "label"));
        args.add(getForceRestoreArg());

        // Without overrides the form stops after the checkbox, with no override fields and no
        // submit buttons.
        if (allowedOverrides == null || allowedOverrides.size() <= 0 || archiveServiceConfig == null) {
            return args.toArray(new CommandArgument[0]);
        }

        String defaultJobPriorityLabel = ArchiveJob.getDefaultJobPriorityLabelForType(jobType);
        // The config's user default job priority is initialised from this job type's default label
        // before the override fields are built from the same config.
        archiveServiceConfig.initUserDefaultJobPriority(defaultJobPriorityLabel);

        // Order is label, checkbox, override fields, then submit buttons; execute slices the
        // submitted values by this order.
        args.addAll(archiveServiceConfig.getOverrideFields(allowedOverrides, userID));
        args.add(new CommandArgument("Schedule " + jobType + " to " + archiveServiceConfig.getName(), 
                                     "submit", new String[]{"Submit", "Cancel"}));

        return args.toArray(new CommandArgument[0]);
    }

    protected CommandArgument getForceRestoreArg () {
        CommandArgument forceRestore = 
            new CommandArgument("Force restore (if updated since last archive)", 
                                "checkbox");
        // The checkbox starts ticked ("1") only when the config value is exactly "yes"; "Yes" or
        // any other string gives "0".
        forceRestore.initialValue = (archiveServiceConfig.getForceRestore().equals("yes")) ? "1" : "0";
        return forceRestore;
    }

    /**
     * Execute command.
     */
    public CommandResponse execute(ClientContext clientContext, CommandParameters params) throws Exception {
        archiveServiceConfig.debug("RestoreCommand", "execute", "schedule clip(s) for restore");

        CommandResponse response = new CommandResponse();

        try {
            // The submit field is the last entry, so Cancel there ends with an empty response; the
            // finally block still logs the client off.
            if (params.arguments != null && params.arguments.length > 0 && 
                params.arguments[params.arguments.length - 1].equals("Cancel")) {
                // No message, just return normally
                return response;
            }

            // An empty selection returns a warning with result mode 2 and schedules nothing.
            if(params.clips.length == 0) {
                // Show selection mode warning message
                response.message = "No clips selected";
                response.resultMode = 2;
                return response;
            }

            ServiceContext serviceContext = new ServiceContext(getRestAPI(clientContext));
            JSONObject overrides = new JSONObject();
            // The checkbox value sits at index 1, right after the label, and only "1" turns force
            // restore on.
            boolean forceRestore = params.arguments[1].equals("1");

            // if override fields exist, grab out the override values.
            if (allowedOverrides != null && allowedOverrides.size() > 0) { 
                // Skips the label and checkbox at indices 0 and 1 and the submit value at the end;
                // with six arguments, indices 2 to 4 give three override values.
                String[] overrideFieldValues = 
                    Arrays.copyOfRange(params.arguments, 2, params.arguments.length - 1);

                overrides = ArchiveServiceConfig.getOverrides(allowedOverrides, overrideFieldValues);
                // The client's group name is added under Production group next to the values taken
                // from the form.
                overrides.put("Production group", clientContext.getGroupName());

                // if this is not a WorkerRestoreCommand, update the 
                // service state with the override values as user defaults
                if (!(this instanceof WorkerRestoreCommand)) {
                    archiveServiceConfig.debug("Updating service user defaults from override values");
                    // Stores the chosen values as this user's defaults and saves the config
                    // through the service context; WorkerRestoreCommand instances skip this.
                    archiveServiceConfig.updateUserDefaults(userID, overrides);

                    serviceContext.updateServiceData(archiveServiceConfig);
                }
            }


            // Sampled before scheduling so the config params are saved only if scheduling raised
            // the count; 2 before and 3 after triggers the save, 3 and 3 does not.
            int priorAccountsInUseCount = archiveServiceConfig.getAccountsInUseCount();

            // The cast requires an ArchiveServiceState, whose archive is passed to the restore
            // scheduling below.
            ArchiveServiceState serviceState = (ArchiveServiceState)serviceManager.getServiceState();

            JobContextFactory factory = JobContextFactoryRegistry.get(archiveServiceConfig.getType());
            // The factory is looked up by the config's service type, and its context is cast to
            // ArchiveJobContext.
            ArchiveJobContext jobContext =  (ArchiveJobContext) factory.createJobContext(getRestAPI(clientContext), archiveServiceConfig);

            ClipIterator clipIterator = new ClipIterator(params.clips, jobContext, true);

            // The force flag is fixed when the manager is built, so one flag applies to every clip
            // in this run.
            RestoreManager restoreManager = new RestoreManager(jobContext, forceRestore);

            archiveResult = restoreManager.scheduleRestore(jobType, clientContext.getUserID(), 
                                                           clientContext.getUserName(), clipIterator, 
                                                           overrides, serviceState.getArchive());

            if (priorAccountsInUseCount < archiveServiceConfig.getAccountsInUseCount()) {
                serviceContext.updateServiceConfigParams(archiveServiceConfig);
            }

            // Any error gives result mode 1, even when some files were scheduled; otherwise 0.
            response.resultMode = (archiveResult.getErrors().size() > 0 ) ? 1 : 0;

            // For example, 3 succeeded with 2 duplicates and no errors yields the transfer line
            // followed only by "Ignored 2 duplicate(s)".
            response.message = "Initiated transfer of " + archiveResult.getNumSucceeded() +  " file(s)";

            if (archiveResult.getNumDuplicates() > 0) {
                response.message += "\nIgnored " + archiveResult.getNumDuplicates() + " duplicate(s)";
            }

            if (archiveResult.getErrors().size() > 0) {
                response.message += "\n\n" + archiveResult.getErrorsAsString(120);
            }

            // One notification is sent for each scheduled job, carrying its status details.
            for(Job job: archiveResult.getJobs()) {
                serviceManager.sendNotification(job.getStatusNotificationDetails());
            }

        } finally {
            // Runs on every exit from the try block, including the Cancel and empty-selection
            // returns and any exception; getRestAPI builds a client first if none exists yet.
            getRestAPI(clientContext).logoff();
        }

        // Reached only when execute runs to the end without an early return or exception.
        archiveServiceConfig.debug("RestoreCommand", "execute", "schedule clip(s) for restore: done");

        return response;        
    }
}
