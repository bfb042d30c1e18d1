/*
 * Shows a confirmation form listing the accounts marked for deletion. When the delete button is
 * submitted, it removes those accounts from the stored archive service config. getArgumentForm
 * builds the HTML form, and execute reads which button was pressed, opening a REST session that it
 * logs off afterwards. The marked list passed to the constructor drives both the form text and the
 * deletion loop.
 */
package telvabex.plugins.archive.plugin;

import java.util.List;

import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.shared.rest.client.RestAPI;

/**
 * Command to display the form for confirming deletion of one or more accounts
 */
public class ConfirmAccountDeletionCommand extends AbstractCommand3 {

    protected ServiceManager archiveServiceManager;
    protected List<String> markedForDeletion;

    public ConfirmAccountDeletionCommand(ServiceManager serviceManager, List<String> markedForDeletion) {
        super("Confirm account deletion", 774, 0);
        this.archiveServiceManager = serviceManager;
        this.markedForDeletion = markedForDeletion;
    }

    public ArgumentForm getArgumentForm(ClientContext3 clientContext3) {
        try {
            String commandTitle = "Confirm account deletion";
            // Accounts are joined with ", ", and the closing question is singular only when
            // exactly one account is marked; two accounts give "THESE ACCOUNTS?".
            String html =
                    "<p>The following accounts are marked for deletion:</p>" +
                    "<p>"  + String.join(", ", markedForDeletion.toArray(new String[0]))  + "</p>" +
                    "<p>IMPORTANT: Clips archived using a deleted account cannot be restored unless a new<br/>" +
                            " account with the same identifier and bucket access is created and selected as an override<br/>" +
                            " on restore.</p>" +
                    "<p>ARE YOU SURE YOU WANT TO DELETE " +
                            (markedForDeletion.size() == 1 ? "THIS ACCOUNT?" : "THESE ACCOUNTS?") +
                            "</p>";
            return new ArgumentForm(commandTitle, "",
                                    new ArgumentFormItem[] {
                                            new ArgumentFormItem("text", html, ArgumentForm.TYPE_HTML),
                                            new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[] {"Delete account(s)", "Cancel"})
                                    });
        } catch(Exception ex) {
            // Any failure while building the form is shown as an error form with the exception
            // message and a single Close button, instead of propagating.
            ex.printStackTrace();
            return new ArgumentForm("Error", "refresh:0", new ArgumentFormItem[] {
                    new ArgumentFormItem("error", ex.getMessage(), ArgumentForm.TYPE_LABEL),
                    new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String[] {"Close"})
            });
        }
    }

    public CommandResponse execute(ClientContext3 clientContext3, CommandParameters3 commandParameters3) throws Exception {
        CommandResponse commandResponse = new CommandResponse();
        RestAPI catDVapi = null;
        try {
            // The session is opened before the button is inspected, so even Cancel creates one.
            // The finally block logs it off whether deletion succeeds or throws.
            catDVapi = archiveServiceManager.createRestAPI();
            String selectedButton = commandParameters3.parameters.get("buttons");
            // The "buttons" parameter must be present, because a switch on a null String throws
            // NullPointerException. Labels other than the two cases return the response unchanged.
            switch (selectedButton) {
                case "Delete account(s)":
                    deleteMarkedAccounts(catDVapi);
                    commandResponse.resultMode = 0;
                    commandResponse.message = null;
                    break;
                case "Cancel":
                    commandResponse.resultMode = 0;
                    commandResponse.message = null;
                    break;
            }
        } finally {
            if(catDVapi != null) {
                catDVapi.logoff();
            }
        }
        return commandResponse;
    }

    private void deleteMarkedAccounts(RestAPI catDVapi) throws Exception {
        // The config is looked up by UID through the REST session rather than taken from the
        // in-memory service state, and that looked-up copy is what gets written back.
        ServiceContext serviceContext = new ServiceContext(catDVapi);
        String serviceUID = archiveServiceManager.getServiceState().getConfig().getUID();
        ArchiveServiceConfig config = (ArchiveServiceConfig) serviceContext.findServiceByUID(serviceUID);
        // now can update the markedForDeletion accounts
        for (String accountIdentifier : markedForDeletion) {
            // Identifiers missing from the config are skipped, so duplicates or already-removed
            // accounts raise no error. The config is stored once, after the loop.
            if (config.hasAccount(accountIdentifier)) {
                config.removeAccount(accountIdentifier);
            }
        }
        // store the updated config
        serviceContext.updateServiceConfigParams(config);
    }
}
