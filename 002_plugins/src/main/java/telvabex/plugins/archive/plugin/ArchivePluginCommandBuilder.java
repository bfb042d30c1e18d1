/*
 * Builds the plugin's command lists for one archive service. The constructor decides which
 * user-facing commands to hide, using the service config's restrict-command-access setting and the
 * user's role. The archiving and bulk archiving getters consult those flags, while the worker
 * getters ignore them and always return six commands. Every command is created fresh on each call
 * and labelled with the config's name. Worker commands cast the config to ArchiveServiceConfig to
 * get their override lists. setHasArchiveActivityCommand only affects lists built after it is
 * called.
 */
package telvabex.plugins.archive.plugin;

import java.util.ArrayList;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Command;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.plugin.purge.PurgeWrapperCommand;
import telvabex.plugins.archive.plugin.purge.WorkerPurgeClipCommand;
import telvabex.plugins.archive.plugin.transfer.BackupWrapperCommand;
import telvabex.plugins.archive.plugin.transfer.RestoreWrapperCommand;
import telvabex.plugins.archive.plugin.transfer.WorkerBackupCommand;
import telvabex.plugins.archive.plugin.transfer.WorkerRestoreCommand;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.command.ServiceJobQueueCommand;

public class ArchivePluginCommandBuilder {
    private ServiceManager serviceManager;
    private ServiceConfig serviceConfig;

    /**
     * All hide flags start false, so when the client context is not a ClientContext3 every
     * user-facing command is shown.
     */
    private boolean hideManageCommand = false;
    private boolean hideArchiveCommands = false;
    private boolean hidePurgeCommand = false;
    private boolean hideAllCommands = false;
    private boolean hideAllExcludesQueue = false;
    /**
     * Defaults to true, and only setHasArchiveActivityCommand changes it.
     */
    private boolean hasArchiveActivityCommand = true;

    public ArchivePluginCommandBuilder(ClientContext clientContext, ServiceManager serviceManager) {
        this.serviceManager = serviceManager;

        // This config reference is kept and used by every create method for labels and overrides.
        ServiceConfig serviceConfig = serviceManager.getServiceState().getConfig();
        this.serviceConfig = serviceConfig;

        // restrictCommandAccess must be non-null when the context is a ClientContext3, since each
        // flag below calls equals on it.
        String restrictCommandAccess = serviceConfig.getRestrictCommandAccess();
        // sysadmins are never restricted from using the commands
        if (clientContext instanceof ClientContext3) {
            // A role ID of 0 is treated as sysadmin, which forces every hide flag except
            // hideAllExcludesQueue to false.
            int roleID = ((ClientContext3) clientContext).getRoleID();
            boolean userIsSysAdmin = (roleID == 0);
            // Any setting other than "none" hides the manage command from non-sysadmins, including
            // values not matched below.
            this.hideManageCommand = !userIsSysAdmin && !restrictCommandAccess.equals("none");
            // Example: for a non-sysadmin with "config / archive", the manage and archive flags
            // become true while the purge and hide-all flags stay false.
            this.hideArchiveCommands = !userIsSysAdmin && (restrictCommandAccess.equals("config / archive") || restrictCommandAccess.equals("config / archive / purge"));
            this.hidePurgeCommand = !userIsSysAdmin && restrictCommandAccess.equals("config / archive / purge");
            this.hideAllCommands = !userIsSysAdmin && (restrictCommandAccess.equals("all") || restrictCommandAccess.equals("all (excl queue)"));
            // This flag is not gated on the role. For a sysadmin it changes nothing, because
            // hideAllCommands is false and the queue is already shown.
            this.hideAllExcludesQueue = restrictCommandAccess.equals("all (excl queue)");
        }
    }

    public boolean isManageCommandHidden() {
        return hideManageCommand;
    }

    public boolean isHideArchiveCommands() {
        return hideArchiveCommands;
    }

    public boolean isHideAllCommands() {
        return hideAllCommands;
    }

    /**
     * Call it before building the lists for it to have effect.
     */
    public void setHasArchiveActivityCommand(boolean value) {
        hasArchiveActivityCommand = value;
    }

    public ArrayList<Command> getArchivingCommands() {
        ArrayList<Command> commands = new ArrayList<>();
        // The queue command, plus the activity command when enabled, survives a hide-all only for
        // "all (excl queue)". A non-sysadmin with that setting gets just these one or two
        // commands.
        if (!hideAllCommands || hideAllExcludesQueue) {
            commands.add(createJobQueueCommand());
            if (hasArchiveActivityCommand) {
                commands.add(createArchiveActivityCommand());
            }
        }
        if (!hideAllCommands) {
            if (!hideArchiveCommands) {
                commands.add(createCopyCommand());
                commands.add(createMoveCommand());
            }
        // Restore sits inside the hide-all check but outside the archive-command check. So "config
        // / archive" still leaves restore and purge available, and "config / archive / purge"
        // leaves only restore.
        commands.add(createRestoreCommand());
            if (!hidePurgeCommand) {
                commands.add(createPurgeCommand());
            }
        }
        return commands;
    }

    /**
     * Mirrors getArchivingCommands with the same flags, using the bulk variants whose mode string
     * begins with "Bulk".
     */
    public ArrayList<Command> getBulkArchivingCommands() {
        ArrayList<Command> commands = new ArrayList<>();
        if (!hideAllCommands || hideAllExcludesQueue) {
            commands.add(createJobQueueCommand());
            if (hasArchiveActivityCommand) {
                commands.add(createArchiveActivityCommand());
            }
        }
        if (!hideAllCommands) {
            if (!hideArchiveCommands) {
                commands.add(createBulkCopyCommand());
                commands.add(createBulkMoveCommand());
            }
        commands.add(createBulkRestoreCommand());
            if (!hidePurgeCommand) {
                commands.add(createBulkPurgeCommand());
            }
        }
        return commands;
    }

    /**
     * Worker lists ignore every hide flag and always hold six commands. They end with the two
     * file-as-clip commands, which differ only by the " 2" suffix in their names.
     */
    public ArrayList<Command> getWorkerCommands() {
        ArrayList<Command> commands = new ArrayList<>();
        commands.add(createWorkerCopyCommand());
        commands.add(createWorkerMoveCommand());
        commands.add(createWorkerRestoreCommand());
        commands.add(createWorkerPurgeCommand());
        commands.add(createWorkerArchivedFileAsClipCommand());
        commands.add(createWorkerArchivedFileAsClipCommand2());
        return commands;
    }

    public ArrayList<Command> getBulkWorkerCommands() {
        ArrayList<Command> commands = new ArrayList<>();
        commands.add(createWorkerBulkCopyCommand());
        commands.add(createWorkerBulkMoveCommand());
        commands.add(createWorkerBulkRestoreCommand());
        commands.add(createWorkerBulkPurgeCommand());
        commands.add(createWorkerArchivedFileAsClipCommand());
        commands.add(createWorkerArchivedFileAsClipCommand2());
        return commands;
    }

    /**
     * Labels embed the service name; for example, a service named "Tape" yields "View Tape Job
     * Queue".
     */
    private Command createJobQueueCommand() {
        return new ServiceJobQueueCommand(serviceManager, "View " + serviceConfig.getName() + " Job Queue");
    }

    private Command createArchiveActivityCommand() {
        return new ClipArchiveActivityCommand(serviceManager, "View " + serviceConfig.getName() + " Jobs for Clip(s)");
    }

    /**
     * Copy and move both use BackupWrapperCommand, and only the label and the mode string ("Copy",
     * "Move", or the bulk forms) tell them apart.
     */
    private Command createCopyCommand() {
        return new BackupWrapperCommand(serviceManager, "Schedule copy to " + serviceConfig.getName(), "Copy");
    }

    private Command createBulkCopyCommand() {
        return new BackupWrapperCommand(serviceManager, "Schedule copy to " + serviceConfig.getName(), "Bulk copy");
    }

    private Command createMoveCommand() {
        return new BackupWrapperCommand(serviceManager, "Schedule move to " + serviceConfig.getName(), "Move");
    }

    private Command createBulkMoveCommand() {
        return new BackupWrapperCommand(serviceManager, "Schedule move to " + serviceConfig.getName(), "Bulk move");
    }

    private Command createRestoreCommand() {
        return new RestoreWrapperCommand(serviceManager, "Schedule restore from " + serviceConfig.getName(), "Restore");
    }

    private Command createBulkRestoreCommand() {
        return new RestoreWrapperCommand(serviceManager, "Schedule restore from " + serviceConfig.getName(), "Bulk restore");
    }

    private Command createPurgeCommand() {
        return new PurgeWrapperCommand(serviceManager, "Schedule purge of local files copied to " + serviceConfig.getName(), "Purge");
    }

    private Command createBulkPurgeCommand() {
        return new PurgeWrapperCommand(serviceManager, "Schedule purge of local files copied to " + serviceConfig.getName(), "Bulk purge");
    }

    /**
     * Public and not added by any list getter in this class, so callers add it themselves. It
     * reuses PurgeWrapperCommand with the "Bulk delete" mode string.
     */
    public Command createBulkDeleteCommand() {
        ArchiveServiceConfig archiveServiceConfig = (ArchiveServiceConfig) this.serviceConfig;
        return new PurgeWrapperCommand(serviceManager, "Schedule delete of archived files from " + this.serviceConfig.getName(), "Bulk delete");
    }

    /**
     * Each worker command casts the config to ArchiveServiceConfig, which throws
     * ClassCastException for any other config type. Copy and move take the archive overrides,
     * restore the restore overrides and purge the purge overrides.
     */
    private Command createWorkerCopyCommand() {
        return new WorkerBackupCommand(serviceManager, ((ArchiveServiceConfig) serviceConfig).getAllArchiveOverrides(), "Worker copy to " + serviceConfig.getName(), "Copy");
    }

    private Command createWorkerBulkCopyCommand() {
        return new WorkerBackupCommand(serviceManager, ((ArchiveServiceConfig) serviceConfig).getAllArchiveOverrides(), "Worker copy to " + serviceConfig.getName(), "Bulk copy");
    }

    private Command createWorkerMoveCommand() {
        return new WorkerBackupCommand(serviceManager, ((ArchiveServiceConfig) serviceConfig).getAllArchiveOverrides(), "Worker move to " + serviceConfig.getName(), "Move");
    }

    private Command createWorkerBulkMoveCommand() {
        return new WorkerBackupCommand(serviceManager, ((ArchiveServiceConfig) serviceConfig).getAllArchiveOverrides(), "Worker move to " + serviceConfig.getName(), "Bulk move");
    }

    private Command createWorkerRestoreCommand() {
        return new WorkerRestoreCommand(serviceManager, ((ArchiveServiceConfig) serviceConfig).getAllRestoreOverrides(), "Worker restore from " + serviceConfig.getName(), "Restore");
    }

    private Command createWorkerBulkRestoreCommand() {
        return new WorkerRestoreCommand(serviceManager, ((ArchiveServiceConfig) serviceConfig).getAllRestoreOverrides(), "Worker restore from " + serviceConfig.getName(), "Bulk restore");
    }

    private Command createWorkerPurgeCommand() {
        return new WorkerPurgeClipCommand(serviceManager, ((ArchiveServiceConfig) serviceConfig).getAllPurgeOverrides(),"Worker purge files copied to " + serviceConfig.getName(), "Purge");
    }

    private Command createWorkerBulkPurgeCommand() {
        return new WorkerPurgeClipCommand(serviceManager, ((ArchiveServiceConfig) serviceConfig).getAllPurgeOverrides(),"Worker purge files copied to " + serviceConfig.getName(), "Bulk purge");
    }

    /**
     * Like createBulkDeleteCommand, this is public and left out of getBulkWorkerCommands. It
     * shares WorkerPurgeClipCommand and the purge overrides with worker purge.
     */
    public Command createWorkerBulkDeleteCommand() {
        return new WorkerPurgeClipCommand(serviceManager, ((ArchiveServiceConfig) serviceConfig).getAllPurgeOverrides(), "Worker delete archived files from " + serviceConfig.getName(), "Bulk delete");
    }

    private Command createWorkerArchivedFileAsClipCommand() {
        return new WorkerArchivedFileAsClipCommand(serviceManager, "Worker get " + serviceConfig.getName() + " file as clip");
    }

    private Command createWorkerArchivedFileAsClipCommand2() {
        return new WorkerArchivedFileAsClipCommand(serviceManager, "Worker get " +  serviceConfig.getName() + " file as clip 2");
    }

    /**
     * The recover commands are also public and built on demand rather than placed in any list. The
     * worker variant takes the recover overrides.
     */
    public Command createRecoverArchiveDataCommand() {
        return new RecoverArchiveDataWrapperCommand(serviceManager, "Recover " + serviceConfig.getName() + " archive data");
    }

    public Command createWorkerRecoverArchiveDataCommand() {
        return new WorkerRecoverArchiveDataCommand(serviceManager, ((ArchiveServiceConfig) serviceConfig).getAllRecoverOverrides(), "Worker recover " + serviceConfig.getName() + " archive data");
    }
}
