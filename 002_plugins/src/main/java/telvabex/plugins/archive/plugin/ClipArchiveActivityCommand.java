/*
 * Provides a clip command that opens the service job queue filtered to the jobs of the selected
 * clips. execute builds an archive job context for the config's type and expands the selection
 * into leaf clip IDs. It then returns a response whose chained action is a ServiceJobQueueCommand
 * carrying those IDs and a short summary of the selection. The serviceType captured in the
 * constructor is used only for logging, and the config is re-read from the service manager on each
 * execute.
 */
package telvabex.plugins.archive.plugin;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.job.JobContextFactory;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.service.ClientPluginContext;
import telvabex.plugins.service.ServiceClipType;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.command.ServiceJobQueueCommand;
import telvabex.plugins.service.command.ServiceJobQueueCommandOptions;
import telvabex.plugins.shared.rest.client.RestAPI;

public class ClipArchiveActivityCommand implements Command {
    private final ServiceManager serviceManager;
    private final String serviceType;
    private final String name;

    public ClipArchiveActivityCommand(ServiceManager serviceManager, String name) {
        ServiceConfig serviceConfig = serviceManager.getServiceState().getConfig();
        this.serviceManager = serviceManager;
        this.serviceType = serviceConfig.getType();
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMenu() {
        return 774;
    }

    @Override
    public int getClipMode() {
        return 6;
    }

    @Override
    public String getShortcut() { return null; }

    @Override
    public CommandArgument[] getArguments() {
        return null;
    }

    @Override
    public CommandResponse execute(ClientContext clientContext, CommandParameters commandParameters) throws Exception {
        ServiceLog.debug(serviceType, "ClipArchiveActivityCommand", "execute", "Displaying archive activity for clip");
        // The client context must be a ClientContext3, otherwise this cast throws before any work
        // is done.
        RestAPI catDVapi = new RestAPI(new ClientPluginContext((ClientContext3) clientContext));
        ArchiveServiceConfig archiveServiceConfig = (ArchiveServiceConfig) serviceManager.getServiceState().getConfig();
        // The factory is chosen by the config's type string, and its job context is cast to
        // ArchiveJobContext.
        JobContextFactory factory = JobContextFactoryRegistry.get(archiveServiceConfig.getType());

        // the job context is used to look up the members of lightweight clips
        ArchiveJobContext jobContext = (ArchiveJobContext) factory.createJobContext(catDVapi, archiveServiceConfig);

        ServiceJobQueueCommandOptions options = new ServiceJobQueueCommandOptions();
        // The fields assigned after this call take precedence over anything it set for the same
        // fields.
        options.setFilterOptionsForClipActivity();
        options.clipMode = 4;
        options.filterField = "Pending";
        options.clipIDs = getClipIDsFromClips(commandParameters.clips, jobContext);
        options.clipsSummary = getClipsSummaryFromClips(commandParameters.clips);

        // show the job queue for the selected clips as a chained command
        CommandResponse response = new CommandResponse();
        response.chainedAction = new ServiceJobQueueCommand(serviceManager, name, options);
        response.resultMode = 4;
        return response;
    }

    /**
     * Recursion flattens nested groups, so a clip with members contributes its members' leaf IDs.
     * Lightweight clips get members from the job context by clip ID and media file path, falling
     * back to the media path; others use getMetaclipMembers. The contains check only skips a leaf
     * already in the list, and IDs from a recursive call are appended without it. So two groups
     * sharing a member yield a repeated ID, and an empty array yields an empty list.
     */
    private List<Integer> getClipIDsFromClips(Clip[] clips, ArchiveJobContext jobContext) throws Exception {
        List<Integer> clipIDs = new ArrayList<>();
        for (Clip clip : clips) {
            String clipMediaFilePath = clip.getMediaFile() != null ? clip.getMediaFile().getPath() : clip.getMediaPath();
            Clip[] members = ServiceClipType.isLightweight(clip) ? jobContext.getLiteMembers(clip.getClipID(), clipMediaFilePath) : clip.getMetaclipMembers();
            // clips with members are replaced by the IDs of their members
            if (members != null && members.length > 0) {
                clipIDs.addAll(getClipIDsFromClips(members, jobContext)); //recurse
            } else if (!clipIDs.contains(clip.getClipID())) {
                clipIDs.add(clip.getClipID());
            }
        }
        return clipIDs;
    }

    /**
     * One clip gives its name. Any other count gives a text such as "3 clips selected", and an
     * empty selection gives "0 clips selected".
     */
    private String getClipsSummaryFromClips(Clip[] clips) {
        if (clips.length == 1) {
            return clips[0].getName();
        } else {
            return clips.length + " clips selected";
        }
    }
}
