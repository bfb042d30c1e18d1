/*
 * Exposes ActiveScale archiving as a server plugin by pairing one ActiveScaleImplementation with
 * an S3ArchiveServiceManager created in init. Apart from the identity getters, the methods
 * delegate to that manager or its service state, so init must run before getCommands, shutdown,
 * onNotification or the test hooks, or they fail with NullPointerException. getCommands assembles
 * its list from an ArchivePluginCommandBuilder bound to the client context and the manager.
 */
package telvabex.plugins.archive.plugin.s3;

import java.util.ArrayList;
import java.util.Map;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.NotificationListener;
import telvabex.catdv.plugin.Plugin3;
import telvabex.catdv.plugin.ServerContext;
import telvabex.catdv.plugin.ServerContext4;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.archive.plugin.ArchivePlugin;
import telvabex.plugins.archive.plugin.ArchivePluginCommandBuilder;
import telvabex.plugins.archive.s3.S3ArchiveServiceConfig;
import telvabex.plugins.service.ServerPluginContext;
import telvabex.plugins.service.ServiceManager;

public class ActiveScalePlugin implements Plugin3, NotificationListener, ArchivePlugin {
    static final String PLUGIN_DETAILS = "Plugin for archiving to / restoring from ActiveScale storage";
    static final String VENDOR_NAME = "Example Vendor Ltd.";
    static final String VENDOR_DETAILS =
            "Developed by Example Vendor Ltd. http://www.vendor.example";

    /**
     * Source of the plugin name and version, and the settings handed to the service manager in
     * init.
     */
    private final ActiveScaleImplementation asImplementation = new ActiveScaleImplementation();

    /**
     * Null until init, and replaced by a new manager each time init runs.
     */
    private ServiceManager archiveServiceManager;

    public String getPluginName() {
        return asImplementation.getPluginName();
    }

    public String getPluginVersion() {
        return asImplementation.getPluginVersion();
    }

    public String getVendorName() {
        return VENDOR_NAME;
    }

    public String getVendorDetails() {
        return PLUGIN_DETAILS + ". " + VENDOR_DETAILS;
    }

    public int getAPIVersion() {
        return 4;
    }


    public String getActivationCode() {
        return "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX";
    }

    public void init(ServerContext context) {
        // Log start of service initialisation
        System.out.println("ACTIVESCALE_LOG_INFO Initialising server plugin "
                + "'" + getPluginName() + "'...");
        // Initialise the archive service
        archiveServiceManager = new S3ArchiveServiceManager(asImplementation);
        // A context that is not a ServerContext4 fails here with ClassCastException at run time.
        archiveServiceManager.init(new ServerPluginContext((ServerContext4) context));
    }

    public void shutdown() {
        archiveServiceManager.shutdown();
    }

    public Command[] getCommands() {
        return getCommands(null);
    }

    public Command[] getCommands(ClientContext clientContext) {

        var commandBuilder = new ArchivePluginCommandBuilder(clientContext, archiveServiceManager);

        // The order is fixed: the manage command unless hidden, the archiving commands, the
        // recover command unless all commands are hidden, the worker commands, then the worker
        // recover command, which is always added.
        var commands = new ArrayList<Command>();

        if (!commandBuilder.isManageCommandHidden()) {
            commands.add(createManageServiceCommand());
        }

        commands.addAll(commandBuilder.getArchivingCommands());

        if (!commandBuilder.isHideAllCommands()) {
            commands.add(commandBuilder.createRecoverArchiveDataCommand());
        }

        commands.addAll(commandBuilder.getWorkerCommands());

        commands.add(commandBuilder.createWorkerRecoverArchiveDataCommand());

        return commands.toArray(new Command[0]);
    }

    private Command createManageServiceCommand() {
        // The cast throws ClassCastException if the service state holds a config other than an
        // S3ArchiveServiceConfig; its name builds the title, so a config named "Vault" gives
        // "Manage Vault Archive Service".
        var serviceConfig = (S3ArchiveServiceConfig) archiveServiceManager.getServiceState().getConfig();
        return new S3ManageServiceCommand(archiveServiceManager,
                "Manage " + serviceConfig.getName() + " Archive Service");
    }

    /**
     * Forwards to the current service state, which must also implement NotificationListener or the
     * cast fails.
     */
    @Override
    public void onNotification(Map<String, Object> details) {
        ((NotificationListener) archiveServiceManager.getServiceState()).onNotification(details);
    }

    public boolean isServiceInitialised() {
        return archiveServiceManager.isServiceInitialised();
    }

    /**
     * Test hooks: both reach the archive through the manager's state, cast to ArchiveServiceState.
     */
    public void setTestIdentifier(String testIdentifier) {
        ((ArchiveServiceState) archiveServiceManager.getServiceState()).getArchive().setTestIdentifier(testIdentifier);
    }

    public ArchiveServiceState getArchiveServiceStateForTest() {
        return (ArchiveServiceState) archiveServiceManager.getServiceState();
    }
}
