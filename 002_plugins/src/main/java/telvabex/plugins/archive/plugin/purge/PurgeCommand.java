/*
 * Builds the dialog for scheduling either a delete-from-archive job or a purge-local-files job,
 * then reads the submitted values back by position in execute. The order in which getArguments
 * adds its fields therefore fixes the indexes that execute reads. Execute checks for cancel, an
 * empty selection and the delete confirmation. It then parses override values, saves them as user
 * defaults and builds a job context and PurgeManager to schedule the clips. It reports the counts
 * and sends one notification per job. The purgeOptions field, filled by the setters and checkbox
 * values, is the state handed to PurgeManager. The REST session is logged off in a finally block.
 */
package telvabex.plugins.archive.plugin.purge;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.text.WordUtils;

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

public class PurgeCommand implements Command {
    /**
     * Built lazily by getRestAPI when null, and the finally block in execute logs off whichever
     * instance this holds.
     */
    private RestAPI catDVapi;
    protected final ServiceManager serviceManager;
    protected ArchiveServiceConfig archiveServiceConfig;
    protected int userID;
    protected String name;
    protected String jobType;
    /**
     * Override definitions; when null or empty the dialog gets no override fields and execute
     * parses none.
     */
    protected JSONObject allowedOverrides;
    protected PurgeOptions purgeOptions = new PurgeOptions();
    /**
     * Set by execute after scheduling so WorkerPurgeClipCommand can serialize it; it stays null
     * when execute returns early.
     */
    protected OperationResult purgeResult = null;

    public PurgeCommand(ServiceManager serviceManager, RestAPI catDVapi, int userID, String name, String jobType) {
        this.serviceManager = serviceManager;
        this.archiveServiceConfig = (ArchiveServiceConfig) serviceManager.getServiceState().getConfig();
        this.catDVapi = catDVapi;
        this.userID = userID;
        this.name = name;
        this.jobType = jobType;
        this.allowedOverrides = archiveServiceConfig.getPurgeOverrides();
        // True only when the config string equals "yes" exactly, so "Yes" or "no" both turn
        // directory purging off.
        purgeOptions.purgeDirectories = archiveServiceConfig.getPurgeDirectories().equals("yes");
    }

    public PurgeCommand(ServiceManager serviceManager, int userID, String name, String jobType, JSONObject allowedOverrides) {
        // Passes a null REST API, so getRestAPI builds one from the client context on first use;
        // the given overrides then replace those the other constructor read from the config.
        this(serviceManager, null, userID, name, jobType);
        this.allowedOverrides = allowedOverrides;
    }

    // lazy instantiation of the REST API from the client context
    protected RestAPI getRestAPI(ClientContext clientContext) {
        if (catDVapi == null) {
            // The cast requires the client to supply a ClientContext3, and caching the result lets
            // the logoff in execute reuse this same session.
            PluginContext pluginContext = new ClientPluginContext((ClientContext3) clientContext);
            catDVapi = new RestAPI(pluginContext);
        }
        return catDVapi;
    }

    public void setDeleteMedia(boolean value) {
        this.purgeOptions.deleteMedia = value;
    }

    public void setDeleteProxy(boolean value) {
        this.purgeOptions.deleteProxy = value;
    }

    public String getName() {
        return this.name;
    }

    public int getMenu() {
        return 0;
    }

    public int getClipMode() {
        return 6;
    }

    public String getShortcut() {
        return null;
    }

    /**
     * Index order matters: the label is at 0, checkboxes come next, then override fields, then the
     * warning and confirm box for delete, with the submit button always last.
     */
    public CommandArgument[] getArguments() {
        ArrayList<CommandArgument> args = new ArrayList<>();
        String title;

        if (isDeleteJob()) {
            // Delete from Archive
            args.add(new CommandArgument("Deleting archived files:", "label"));
            args.add(createCheckbox("Delete local media", "0"));
            args.add(createCheckbox("Delete local proxy", "0"));
            title = "Schedule delete archived files from " + this.archiveServiceConfig.getName();
        } else {
            // Purge Local Files
            args.add(new CommandArgument("Purging local files:", "label"));
            args.add(getForcePurgeArg());
            title = "Schedule purge local files from " + this.archiveServiceConfig.getName();
        }
        // Override fields appear only when overrides are defined, which is also the only case
        // where execute slices override values out of the arguments.
        if (allowedOverrides != null && !allowedOverrides.isEmpty() && this.archiveServiceConfig != null) {
            String defaultJobPriorityLabel = ArchiveJob.getDefaultJobPriorityLabelForType(jobType);
            // Sets up the user's default priority for this job type before getOverrideFields
            // builds the fields for userID.
            this.archiveServiceConfig.initUserDefaultJobPriority(defaultJobPriorityLabel);
            args.addAll(this.archiveServiceConfig.getOverrideFields(allowedOverrides, userID));
        }
        if (isDeleteJob()) {
            // Wrapped at 100 columns; as a label it still takes one value slot, which is why
            // execute trims three trailing values for delete.
            args.add(new CommandArgument(WordUtils.wrap(this.archiveServiceConfig.getDeleteWarning(), 100), "label"));
            args.add(createCheckbox("ARE YOU SURE YOU WANT TO DELETE FROM ARCHIVE?", "0"));
        }
        // Kept last because execute compares the final submitted value with "Cancel".
        args.add(new CommandArgument(title, "submit", new String[]{"Submit", "Cancel"}));
        return args.toArray(new CommandArgument[0]);
    }

    protected  boolean isDeleteJob() {
        // Exact, case-sensitive match on the two delete types; any other string is handled as a
        // purge.
        return jobType.equals("Delete") || jobType.equals("Bulk delete");
    }

    protected CommandArgument createCheckbox(String label, String initialValue) {
        CommandArgument arg = new CommandArgument(label, "checkbox");
        arg.initialValue = initialValue;
        return arg;
    }

    protected CommandArgument getForcePurgeArg() {
        ArchiveServiceConfig serviceConfig = (ArchiveServiceConfig)serviceManager.getServiceState().getConfig();
        CommandArgument forcePurge = new CommandArgument("Force purge (if updated since last archive)", "checkbox");
        // Defaults the checkbox from the config, ticked only for an exact "yes".
        forcePurge.initialValue = serviceConfig.getForcePurge().equals("yes") ? "1" : "0";
        return forcePurge;
    }

    public CommandResponse execute(ClientContext clientContext, CommandParameters commandParameters) throws Exception {
        archiveServiceConfig.debug("PurgeCommand", "execute", this.jobType + " clip(s)");
        CommandResponse response = new CommandResponse();
        try {
            // The last value is the label of the button that was pressed.
            boolean cancelled = commandParameters.arguments[commandParameters.arguments.length-1].equals("Cancel");
            if (cancelled) {
                archiveServiceConfig.debug("PurgeCommand", "execute", this.jobType + " cancelled");
                return response;
            }
            // Checked after cancel, so a cancelled dialog with no clips returns without a message.
            if (commandParameters.clips.length == 0) {
                response.message = "No clips selected";
                response.resultMode = 2;
                return response;
            }
            if (isDeleteJob()) {
                // first argument is a label; the confirm checkbox comes just before the submit value
                boolean areYouSureChecked = commandParameters.arguments[commandParameters.arguments.length-2].equals("1");
                if (!areYouSureChecked) {
                    archiveServiceConfig.debug("PurgeCommand", "execute", "Delete NOT confirmed");
                    response.message = "Delete NOT confirmed";
                    response.resultMode = 2;
                    return response;
                }
                // Index 0 is the heading label, so the media and proxy checkboxes sit at 1 and 2,
                // matching getArguments.
                setDeleteMedia(commandParameters.arguments[1].equals("1"));
                setDeleteProxy(commandParameters.arguments[2].equals("1"));
            } else {
                // second argument is the checkbox for forcePurge
                this.purgeOptions.forcePurge = commandParameters.arguments[1].equals("1");
            }

            // Delete skips three leading values (label, media, proxy) and three trailing ones
            // (warning, confirm, submit); purge skips two leading values and the submit value. For
            // example, a purge with three overrides has six values, and the overrides are read
            // from indexes 2 to 4.
            int overridesOffset = isDeleteJob() ? 3 : 2;
            JSONObject overrides = new JSONObject();
            if (allowedOverrides!= null && !allowedOverrides.isEmpty()) {
                // For delete with two overrides there are eight values, so the slice runs from
                // index 3 up to 8 - 3 = 5, giving indexes 3 and 4.
                String[] overrideFieldValues = Arrays.copyOfRange(commandParameters.arguments, overridesOffset, commandParameters.arguments.length - (isDeleteJob() ? 3 : 1));
                overrides = ArchiveServiceConfig.getOverrides(allowedOverrides, overrideFieldValues);
                // Added after parsing so the group is both saved with the user defaults and passed
                // to the scheduler.
                overrides.put("Production group", clientContext.getGroupName());
                // The worker subclass skips saving user defaults and pushing service data.
                if (!(this instanceof WorkerPurgeClipCommand)) {
                    archiveServiceConfig.debug("Updating service user defaults from override values");
                    archiveServiceConfig.updateUserDefaults(userID, overrides);
                    ServiceContext serviceContext = new ServiceContext(getRestAPI(clientContext));
                    serviceContext.updateServiceData(archiveServiceConfig);
                }
            }

            // The factory is looked up by the config's type, so each archive type supplies its own
            // job context.
            JobContextFactory factory = JobContextFactoryRegistry.get(archiveServiceConfig.getType());
            ArchiveJobContext jobContext = (ArchiveJobContext) factory.createJobContext(getRestAPI(clientContext), archiveServiceConfig);

            ClipIterator clipIterator = new ClipIterator(commandParameters.clips, jobContext, true);
            ArchiveServiceState serviceState = (ArchiveServiceState) this.serviceManager.getServiceState();
            // purgeOptions, filled by the setters and the checkbox values above, steers the
            // scheduled work.
            PurgeManager purgeManager = new PurgeManager(jobContext, serviceState.getArchive(), this.purgeOptions);

            this.purgeResult = purgeManager.schedulePurge(jobType, clientContext.getUserID(), clientContext.getUserName(), clipIterator, purgeManager, overrides);
            // Any error sets result mode 1, even when some files were scheduled; otherwise it is
            // 0.
            response.resultMode = purgeResult.hasErrors() ? 1 : 0;
            response.message = (isDeleteJob() ? "Initiated delete of " : "Initiated purge of ") + purgeResult.getNumSucceeded() + " file(s)";
            if (purgeResult.getNumDuplicates() > 0) {
                response.message += "\nIgnored " + purgeResult.getNumDuplicates() + " duplicate(s)";
            }
            if (purgeResult.hasErrors()) {
                response.message += "\n\n" + purgeResult.getErrorsAsString(120);
            }
            // One status notification is sent for each scheduled job.
            for(Job job : purgeResult.getJobs()) {
                this.serviceManager.sendNotification(job.getStatusNotificationDetails());
            }
        } finally {
            // Runs on every exit from the try, including the early returns, so the session passed
            // in by PurgeWrapperCommand or built here is closed.
            getRestAPI(clientContext).logoff();
        }
        // Reached only when the try completes without returning, so cancelled, empty and
        // unconfirmed runs skip this log line.
        archiveServiceConfig.debug("PurgeCommand", "execute", "schedule clip(s) for " + jobType.toLowerCase() + ": done");
        return response;
    }
}
