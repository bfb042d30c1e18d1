/*
 * Builds and runs a plugin command that schedules copy or move transfers of the selected clips
 * through the archive service. The constructor reads the service config and its archive overrides
 * from the service manager. getArguments turns those overrides into a form, and execute reads the
 * submitted values back by position, saves them as user defaults, builds a job context through the
 * factory registry and hands the clips to an ArchiveManager. The RestAPI is created lazily from
 * the client context when none was passed in, and execute logs it off once its try block has been
 * entered.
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
 * <p>Archive transfer command.</p>
 */
public class BackupCommand implements Command {

    /**
     * Null until getRestAPI creates it, unless the constructor was given one; afterwards the same
     * instance serves every call on this command.
     */
    private RestAPI catDVapi;
    protected ServiceManager serviceManager;
    protected ArchiveServiceConfig archiveServiceConfig;
    protected int userID;
    protected String name;
    protected String jobType;
    /**
     * Override definitions that getArguments turns into form fields and execute pairs with
     * submitted values; the second constructor replaces the configured set.
     */
    protected JSONObject allowedOverrides;
    /**
     * Result of the last scheduling call; stays null until execute reaches the scheduling step.
     */
    protected OperationResult archiveResult = null;

    public BackupCommand(ServiceManager serviceManager, RestAPI catDVapi, int userID, 
                         String name, String jobType) {
        this.serviceManager = serviceManager;
        // The cast requires the service manager to hold an ArchiveServiceConfig; any other config
        // type throws ClassCastException here.
        archiveServiceConfig = (ArchiveServiceConfig)serviceManager.getServiceState().getConfig();

        this.catDVapi = catDVapi;
        this.userID = userID;
        this.name = name;
        this.jobType = jobType;

        allowedOverrides = archiveServiceConfig.getArchiveOverrides();

        // Only the four copy and move job types are accepted; any other value makes construction
        // fail after the fields have been set.
        if (!jobType.equals("Copy") && !jobType.equals("Move") &&
            !jobType.equals("Bulk copy") && !jobType.equals("Bulk move")) {

            throw new IllegalArgumentException("Invalid jobType for BackupCommand: " + jobType);
        }
    }

    public BackupCommand(ServiceManager serviceManager, int userID, String name, 
                         String jobType, JSONObject overrides) {
        // Passes a null RestAPI so one is built from the client context on first use, then swaps
        // in the given overrides; null or empty overrides make getArguments return null.
        this(serviceManager, null, userID, name, jobType);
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

        // With no overrides, no form is returned, and execute then skips the override step and
        // schedules with an empty overrides object.
        if (allowedOverrides == null || allowedOverrides.isEmpty() || archiveServiceConfig == null) {
            return null;
        }

        String defaultJobPriorityLabel = ArchiveJob.getDefaultJobPriorityLabelForType(jobType);
        // The config's user default job priority is initialised from this job type's default label
        // before the override fields are built from the same config.
        archiveServiceConfig.initUserDefaultJobPriority(defaultJobPriorityLabel);

        // Copy and Bulk copy get the copying label; Move and Bulk move get the moving label.
        String actionLabel = jobType.equals("Copy") || jobType.equals("Bulk copy") ?
            "Copying files to:" : "Moving files to:";

        // Form order is label first, override fields next and submit buttons last; execute slices
        // the submitted values by this order.
        ArrayList<CommandArgument> args = new ArrayList<CommandArgument>();
        args.add(new CommandArgument(actionLabel, "label"));
        args.addAll(archiveServiceConfig.getOverrideFields(allowedOverrides, userID));
        args.add(new CommandArgument("Schedule " + jobType + " to " + archiveServiceConfig.getName(), 
                     "submit", new String[]{"Submit", "Cancel"}));

        return args.toArray(new CommandArgument[0]);
    }
    
    /**
     * Executes the command.
     */
    public CommandResponse execute(ClientContext clientContext, CommandParameters params) throws Exception
    {
        archiveServiceConfig.debug("BackupCommand", "execute", "schedule clip(s) for archive");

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
            if (params.clips.length == 0) {
                // Show selection mode warning message
                response.message = "No clips selected";
                response.resultMode = 2;
                return response;
            }

            ServiceContext serviceContext = new ServiceContext(getRestAPI(clientContext));
            JSONObject overrides = new JSONObject();

            // if override fields exist, grab out the override values.
            if (allowedOverrides != null && !allowedOverrides.isEmpty()) { 
                // Skips the label value at index 0 and the submit value at the end; with five
                // arguments, indices 1 to 3 give three override values.
                String[] overrideFieldValues = 
                    Arrays.copyOfRange(params.arguments, 1, params.arguments.length - 1);

                overrides = ArchiveServiceConfig.getOverrides(allowedOverrides, overrideFieldValues);
                // The client's group name is added under Production group next to the values taken
                // from the form.
                overrides.put("Production group", clientContext.getGroupName());

                // if this is not a WorkerBackupCommand, update the 
                // service state with the override values as user defaults
                if (!(this instanceof WorkerBackupCommand)) {
                    archiveServiceConfig.debug("Updating service user defaults from override values");
                    // Stores the chosen values as this user's defaults and saves the config
                    // through the service context; WorkerBackupCommand instances skip this.
                    archiveServiceConfig.updateUserDefaults(userID, overrides);

                    serviceContext.updateServiceData(archiveServiceConfig);
                }
            }

            // Sampled before scheduling so the config params are saved only if scheduling raised
            // the count; 2 before and 3 after triggers the save, 3 and 3 does not.
            int priorAccountsInUseCount = archiveServiceConfig.getAccountsInUseCount();

            // The factory is looked up by the config's service type, and its context is cast to
            // ArchiveJobContext.
            JobContextFactory factory = JobContextFactoryRegistry.get(archiveServiceConfig.getType());
            ArchiveJobContext jobContext =  (ArchiveJobContext) factory.createJobContext(getRestAPI(clientContext), archiveServiceConfig);

            ClipIterator clipIterator = new ClipIterator(params.clips, jobContext, true);

            ArchiveManager archiveManager = new ArchiveManager(jobContext);

            archiveResult = archiveManager.scheduleArchive(jobType, clientContext.getUserID(),
                                                           clientContext.getUserName(), clipIterator, overrides);

            if (priorAccountsInUseCount < archiveServiceConfig.getAccountsInUseCount()) {
                serviceContext.updateServiceConfigParams(archiveServiceConfig);
            }

            // Any error gives result mode 1, even when some files were scheduled; otherwise 0.
            response.resultMode = archiveResult.hasErrors() ? 1 : 0;

            // For example, 4 succeeded with 1 duplicate and errors yields the transfer line, then
            // "Ignored 1 duplicate(s)", then a blank line and the error text.
            response.message = "Initiated transfer of " + archiveResult.getNumSucceeded() +  " file(s)";

            if (archiveResult.getNumDuplicates() > 0) {
                response.message += "\nIgnored " + archiveResult.getNumDuplicates() + " duplicate(s)";
            }
        
            if (archiveResult.hasErrors()) {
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
        archiveServiceConfig.debug("BackupCommand", "execute", "schedule clip(s) for archive: done");

        return response;        
    }

}
