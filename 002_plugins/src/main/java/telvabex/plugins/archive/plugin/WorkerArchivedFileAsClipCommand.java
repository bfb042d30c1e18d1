/*
 * Looks up one archived file by container and key and returns its clip description as a JSON or
 * XML string in the response message. The caller supplies container, key and format, plus an
 * optional fourth value naming the service account; when that value is absent or empty, the
 * config's default account is used. The file is fetched from the service state's archive,
 * converted into a ServiceMediaFile by the config, then serialized. Missing values and
 * ServiceExceptions become a failed response rather than an exception.
 */
package telvabex.plugins.archive.plugin;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceFile;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Returns archived file data as json or xml string
 */
public class WorkerArchivedFileAsClipCommand implements Command
{
    private static final String FORMAT_JSON = "json";
    private static final String FORMAT_XML = "xml";

    private ServiceManager archiveServiceManager;
    private String name;

    public WorkerArchivedFileAsClipCommand(ServiceManager archiveServiceManager, String name)
    {
        this.archiveServiceManager = archiveServiceManager;
        this.name = name;
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    @Override
    public int getMenu()
    {
        return 0x000;
    }

    @Override
    public int getClipMode()
    {
        return 0;
    }

    @Override
    public String getShortcut()
    {
        return null; // Shortcut not used
    }

    @Override
    public CommandArgument[] getArguments()
    {
        return this.getArgumentsAsList().toArray(new CommandArgument[0]);
    }

    /**
     * Returns a fresh list on each call, so a subclass can append arguments without affecting
     * other calls.
     */
    protected ArrayList<CommandArgument> getArgumentsAsList()
    {
        ArrayList<CommandArgument> arguments = new ArrayList<>();

        arguments.add(new CommandArgument("container", "text"));
        arguments.add(new CommandArgument("key", "text"));
        arguments.add(new CommandArgument("format", "list", new String[] { FORMAT_JSON, FORMAT_XML }));

        return arguments;
    }

    @Override
    public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception
    {
        CommandResponse response = new CommandResponse();

        // Positions follow getArgumentsAsList as container, key and format; a fourth value, if
        // sent, is read by getAccountIdentifier.
        String containerName = params.arguments[0];
        String archiveKey = params.arguments[1];
        String format = params.arguments[2];

        // Any empty value ends here with the failure mode, before the service state is touched.
        if(containerName.isEmpty() || archiveKey.isEmpty() || format.isEmpty()) {
            response.message = "All values must be provided";
            response.resultMode = 2;
            return response;
        }

        ArchiveServiceState serviceState = (ArchiveServiceState) this.archiveServiceManager.getServiceState();
        ArchiveServiceConfig serviceConfig = (ArchiveServiceConfig) serviceState.getConfig();

        try {
            // Example: arguments [c, k, json] have no fourth value, so the default account is
            // used, while [c, k, json, acc] use acc.
            String accountIdentifier = getAccountIdentifier(params.arguments, serviceConfig);

            ArchiveServiceFile archiveServiceFile = serviceState.getArchive().getArchiveServiceFile(accountIdentifier,
                    containerName, archiveKey);

            ServiceMediaFile serviceMediaFile = serviceConfig.createArchivedServiceMediaFile(accountIdentifier,
                    containerName, archiveServiceFile);

            // Only an exact 'json' selects JSON; every other format value, not just 'xml', takes
            // the XML branch.
            if(format.equals(FORMAT_JSON)) {
                JSONObject jsonClip = ServiceMediaFile.getAsJsonClip(serviceMediaFile);
                response.resultMode = 0;
                response.message = JSON.stringify(jsonClip);
            }
            else { // generate XML
                // The XML writer takes a list, so the single file is wrapped in a one-element
                // list.
                List<ServiceMediaFile> serviceMediaFiles = new ArrayList<>();
                serviceMediaFiles.add(serviceMediaFile);

                StringWriter stringWriter = new StringWriter();

                ServiceMediaFile.generateCatDVXML(serviceMediaFiles, stringWriter, false);

                response.resultMode = 0;
                response.message = stringWriter.toString();
            }
        }
        catch(ServiceException ex) {
            // Only ServiceException is turned into a failed response; other exceptions propagate
            // out of execute.
            response.message = ex.getMessage();
            response.resultMode = 2;
        }

        return response;
    }

    private String getAccountIdentifier(String[] arguments, ArchiveServiceConfig serviceConfig) throws ServiceException
    {
        String accountIdentifier = "";

        // The account is read only when exactly four values were sent.
        if(arguments.length == 4) {
            accountIdentifier = arguments[3];
        }

        // An empty fourth value is treated the same as a missing one.
        if(accountIdentifier.isEmpty()) {
            Optional<String> defaultAccountIdentifier = serviceConfig.getDefaultAccountIdentifier();

            if(defaultAccountIdentifier.isPresent()) {
                accountIdentifier = defaultAccountIdentifier.get();
            }
            else {
                // With no default account there is nothing to fall back to; execute turns this
                // into a failed response.
                throw new ServiceException("No service accounts have been added");
            }
        }

        return accountIdentifier;
    }
}
