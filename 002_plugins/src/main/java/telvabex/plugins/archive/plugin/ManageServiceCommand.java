/*
 * Builds a tabbed settings form for one archive service and reacts to the form's live events and
 * its final submit. getArgumentForm reloads the service state and assembles the overview, optional
 * accounts, archiving, processing and UI tabs. processEvent handles account-table selection and
 * the account buttons, editing the accounts held in the service config and writing the config back
 * through a ServiceContext. execute handles Save and Close. The selected table row and its lock
 * flag are instance fields kept between events, so each account action works on whichever row the
 * last table event chose. Subclasses supply the account columns, rows, edit panel, selection
 * updates and the multi-account licence check.
 */
package telvabex.plugins.archive.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import telvabex.catdv.plugin.AbstractCommand3;
import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.service.ClientPluginContext;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceManager;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

public abstract class ManageServiceCommand extends AbstractCommand3
{
	static final String MSG_DEFAULT_ACCOUNT_UPDATED = "Default account updated. There may be a delay before changes take effect.";
	static final String MSG_SERVICE_UPDATED = "Service details updated. There may be a delay before changes take effect.";
	static final String MSG_CHANGE_RESTRICT_COMMAND = "Change to restrict command access will take effect on server restart.";
	static final String MSG_CHANGE_SERVICE_NAME = "Change to service name in plugin menu will take effect on server restart.\nWARNING: Service name will not be updated in panel and field names.\n         These need to be updated manually.";
	/**
	 * Shown as an alert when Update or Delete is pressed while the selected in-use account is
	 * still locked; the Unlock button clears that lock.
	 */
	static final String ALERT_UNLOCK_ACCOUNT = "<html><head></head><body>This account has been used for archive - 'Unlock' for Update / Delete. <br/><br/>(This is to prevent accidental update or delete of accounts which are in use)</body></html>";

	/**
	 * Each of these error texts is placed after a "Failed to <action> account - " prefix in the
	 * response message, e.g. "Failed to add account - Account identifier already exists".
	 */
	public static final String ERR_NO_ACCOUNT_SELECTED = "No account selected";
	public static final String ERR_ACCOUNT_IDENTIFIER_EXISTS = "Account identifier already exists";
	public static final String ERR_ACCOUNT_IDENTIFIER_FIXED = "Account identifier on account in use cannot be changed";
	public static final String ERR_ACCOUNT_IDENTIFIER_INVALID = "Account identifier may contain only alphanumerics and hyphens";
	public static final String ERR_MULTIPLE_ACCOUNTS_DISABLED =  "This plugin is not licensed for multiple accounts.";

	/**
	 * Button events arrive named "<item>.<button>", e.g. "accountButtons.Add", and processEvent's
	 * case labels are built from these constants the same way. The two "Cancel" labels stay
	 * distinct because their events carry different item prefixes.
	 */
	private static final String FORM_ACCOUNT_TABLE = "accountTable";
	private static final String FORM_ACCOUNT_BUTTONS = "accountButtons";
	private static final String FORM_BUTTON_CLEAR = "Clear";
	private static final String FORM_BUTTON_ADD = "Add";
	private static final String FORM_BUTTON_UNLOCK = "Unlock";
	private static final String FORM_BUTTON_UPDATE = "Update";
	private static final String FORM_BUTTON_DELETE = "Delete";
	private static final String FORM_BUTTON_SET_DEFAULT = "Set Default";
	private static final String FORM_ACCOUNT_UPDATE_CONFIRMATION = "updateConfirmation";
	private static final String FORM_ACCOUNT_UPDATE_CONFIRM = "Update Account";
	private static final String FORM_ACCOUNT_UPDATE_CANCEL = "Cancel";
	private static final String FORM_ACCOUNT_DELETE_CONFIRMATION = "deleteConfirmation";
	private static final String FORM_ACCOUNT_DELETE_CONFIRM = "Delete Account";
	private static final String FORM_ACCOUNT_DELETE_CANCEL = "Cancel";
	private static final String FORM_OVERVIEW_DEBUG_FLAG = "pluginDebug";
	/**
	 * Every account result writes the same text to both message labels. Only the second label is
	 * created by this class, on the accounts tab.
	 */
	protected static final String FORM_ACCOUNT_MESSAGE_1 = "accountMessage1";
	protected static final String FORM_ACCOUNT_MESSAGE_2 = "accountMessage2";

	/**
	 * Passed to createOrUpdateAccount to choose the add or update path, and inserted into failure
	 * messages, e.g. "Failed to update account - ...".
	 */
	private static final String ACTION_ADD = "add";
	private static final String ACTION_UPDATE = "update";

	/**
	 * The UID is captured once in the constructor. getUpdatedConfig uses it to fetch the stored
	 * config for Save.
	 */
	protected ServiceManager archiveServiceManager;
	protected String serviceUID;

	/**
	 * Index into the member names of the config's accounts object, or null when no row is
	 * selected. Table events and a successful Add set it. Clear and a successful delete reset it
	 * to null.
	 */
	private Integer selectedAccountRow;
	/**
	 * Set to true when the selected row's account is in use. Update and Delete are refused with an
	 * alert until Unlock clears it.
	 */
	private boolean selectedAccountLocked = false;

	public ManageServiceCommand(ServiceManager archiveServiceManager, String commandName)
	{
		super(commandName, 774, 0);

		this.archiveServiceManager = archiveServiceManager;
		// Reads the UID from the service state's config held by the manager at construction time.
		serviceUID = archiveServiceManager.getServiceState().getConfig().getUID();
	}
	
	public ServiceManager getArchiveServiceManager() {
		return archiveServiceManager;
	}

	/**
	 * These are the subclass hooks. They supply the account table headings and rows, the edit
	 * panel shown under the table, the field updates that reflect the current selection, and
	 * whether more than one account may be added.
	 */
	protected abstract String[] getAccountsTableHeadings();
	protected abstract String[][] generateAccountTableData(ArchiveServiceConfig config);
	protected abstract ArgumentFormItem createAccountsPanel(ArchiveServiceConfig config);
	protected abstract List<ArgumentFormItemUpdate> selectAccount(ArchiveServiceConfig config);
	protected abstract boolean isMultipleAccountsEnabled();
	
	/**
	 * Overriding this to return false leaves out the table, the account buttons and the account
	 * message label.
	 */
	protected boolean hasAccountsTab() {
		return true;
	}

	public ArgumentForm getArgumentForm(ClientContext3 context)
	{
		// The service state is loaded before anything else is built. If loading fails, only a
		// one-label error form with a Close button is returned.
		ServiceState serviceState = archiveServiceManager.getServiceState();
		try
		{
			serviceState.load();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return new ArgumentForm("Error","refresh:0", new ArgumentFormItem[] {
					new ArgumentFormItem("error", "Failed to load service - " + ex.getMessage(), ArgumentForm.TYPE_LABEL),
					new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String [] {"Close"})
			});
		}
		
		try
		{
			// If the cast fails, the ClassCastException is caught below and shown as the error
			// form's label.
			ArchiveServiceConfig config = (ArchiveServiceConfig)serviceState.getConfig();
			
			// The title has the form "Manage <service name> Archive Services <manager version>".
			String commandTitle = "Manage " + serviceState.getConfig().getName() + " Archive Services " + archiveServiceManager.getVersion();
			List<ArgumentFormItem> formItems = new ArrayList<>();
			formItems.add(createOverviewTab(config));
			// Tabs are added in a fixed order: overview, accounts (only when enabled), archiving,
			// processing, UI.
			if (hasAccountsTab()) {
				formItems.add(createAccountsTab(config));
			}
			formItems.add(createArchivingTab(config));
			formItems.add(createProcessingTab(config));
			formItems.add(createUITab(config));
			// The chosen button comes back to execute as the "buttons" parameter.
			formItems.add(new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String [] {"Save","Close"}));
			return new ArgumentForm(commandTitle, "resizable,refresh:6000", formItems.toArray(new ArgumentFormItem[0]));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return new ArgumentForm("Error","refresh:0", new ArgumentFormItem[] {
					new ArgumentFormItem("error",ex.getMessage(), ArgumentForm.TYPE_LABEL), 
					new ArgumentFormItem("buttons", ArgumentForm.TYPE_SUBMIT, new String [] {"Close"})
			});
		}
	}
	
	/**
	 * Opens a REST session for this event and fetches the service config by UID, so each edit
	 * starts from the stored state. It then dispatches on the event name and returns the collected
	 * updates. Unmatched events, including the update-confirmation Cancel, fall to default and
	 * return an empty array.
	 */
	public ArgumentFormItemUpdate[] processEvent(ClientContext3 clientContext, String event, Map<String, String> params) throws Exception
	{
		List<ArgumentFormItemUpdate> updates = new ArrayList<>();
		RestAPI catDVapi = null;
		try {
			catDVapi = new RestAPI(new ClientPluginContext(clientContext));
			ServiceContext serviceContext = new ServiceContext(catDVapi);
			// This local UID comes from the manager's current state. It shadows the field of the
			// same name for the rest of this method.
			String serviceUID = archiveServiceManager.getServiceState().getConfig().getUID();
			ArchiveServiceConfig config = (ArchiveServiceConfig)serviceContext.findServiceByUID(serviceUID);
	
			switch(event) {
				// Clear resets the selection and the lock. It then redraws the table with an empty
				// selection string and sends the subclass's selection updates.
				case FORM_ACCOUNT_BUTTONS + "." + FORM_BUTTON_CLEAR:
				{
					selectedAccountRow = null;
					selectedAccountLocked = false;
					updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_TABLE, "", generateAccountTableData(config)));
					updates.addAll(selectAccount(config));
					break;
				}
				// After a successful add, the new account is taken to be the last member of the
				// accounts object. With three accounts before the add, size is 4 and row 3 is
				// selected. On failure the selection is left unchanged.
				case FORM_ACCOUNT_BUTTONS + "." + FORM_BUTTON_ADD:
				{
					CommandResponse response = createOrUpdateAccount(serviceContext, config, params, ACTION_ADD);
					if (response.resultMode != 2) {
						selectedAccountRow = config.getAccounts().size() - 1; // select newly added
						selectedAccountLocked = false;
						updates.addAll(selectAccount(config));
					}
					updates.addAll(generateTableOrErrorUpdate(config, response, "" + selectedAccountRow));
					break;
				}
				case FORM_ACCOUNT_BUTTONS + "." + FORM_BUTTON_UNLOCK:
				{
					// The confirmation message is sent even when no account was locked.
					if (selectedAccountLocked) {
						selectedAccountLocked = false;
					}
					updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_MESSAGE_1, "Account unlocked"));
					updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_MESSAGE_2, "Account unlocked"));
					break;
				}			
				// Update and its confirmed form share this branch. The lock check comes first. The
				// in-use question is asked only for the raw Update button, so
				// "updateConfirmation.Update Account" goes straight to saving. For example, with
				// an in-use account selected and unlocked, pressing Update shows the question, and
				// confirming saves the account.
				case FORM_ACCOUNT_BUTTONS + "." + FORM_BUTTON_UPDATE:
				case FORM_ACCOUNT_UPDATE_CONFIRMATION + "." + FORM_ACCOUNT_UPDATE_CONFIRM:
				{
					Optional<ArchiveAccount> account = getSelectedAccount(config);
					if (account.isPresent() && selectedAccountLocked) {
						updates.add(generateUnlockAlertUpdate());
					}
					else if (event.equals(FORM_ACCOUNT_BUTTONS + "." + FORM_BUTTON_UPDATE) && account.isPresent() && account.get().isInUse()) {
						updates.add(generateUpdateConfirmationUpdate(account.get()));
					} else {
						CommandResponse response = createOrUpdateAccount(serviceContext, config, params, ACTION_UPDATE);
						updates.addAll(generateTableOrErrorUpdate(config, response, "" + selectedAccountRow));
					}
					break;
				}			
				// The table is refreshed after a default change, because the stored default has
				// changed.
				case FORM_ACCOUNT_BUTTONS + "." + FORM_BUTTON_SET_DEFAULT:
				{
					CommandResponse response = updateDefaultAccount(serviceContext, config);
					updates.addAll(generateTableOrErrorUpdate(config, response, "" + selectedAccountRow));
					break;
				}
				// Delete follows the same lock, question and confirm order as Update.
				case FORM_ACCOUNT_BUTTONS + "." + FORM_BUTTON_DELETE:
				case FORM_ACCOUNT_DELETE_CONFIRMATION + "." + FORM_ACCOUNT_DELETE_CONFIRM:
				{
					Optional<ArchiveAccount> account = getSelectedAccount(config);
					if (account.isPresent() && selectedAccountLocked) {
						updates.add(generateUnlockAlertUpdate());
					}
					else if (event.equals(FORM_ACCOUNT_BUTTONS + "." + FORM_BUTTON_DELETE) && account.isPresent() && account.get().isInUse()) {
						updates.add(generateDeleteConfirmationUpdate(account.get()));
					} else {
						CommandResponse response = deleteAccount(serviceContext, config);
						// After a successful delete the row index no longer points at a valid
						// account, so the selection and lock are cleared before the table is
						// redrawn.
						if (response.resultMode != 2) {
							selectedAccountRow = null;
							selectedAccountLocked = false;
							updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_TABLE, "", generateAccountTableData(config)));
							updates.addAll(selectAccount(config));
						}
						if (response.message != null) {
							updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_MESSAGE_1, response.message));
							updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_MESSAGE_2, response.message));
						}
					}
					break;
				}
				case FORM_ACCOUNT_DELETE_CONFIRMATION + "." + FORM_ACCOUNT_DELETE_CANCEL:
				{
					updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_MESSAGE_1, "Delete account cancelled"));
					updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_MESSAGE_2, "Delete account cancelled"));
					break;
				}			
				// The parameter carries the clicked row as a decimal string. Integer.parseInt
				// throws NumberFormatException on non-numeric text, and that exception leaves
				// processEvent after the session is logged off. A null parameter changes nothing.
				case FORM_ACCOUNT_TABLE:
					if (params.get(FORM_ACCOUNT_TABLE) != null) {
						selectedAccountRow = Integer.parseInt(params.get(FORM_ACCOUNT_TABLE));
						Optional<ArchiveAccount> account = getSelectedAccount(config);
						// Selecting an in-use account locks it, so it must be unlocked before
						// Update or Delete.
						selectedAccountLocked = account.isPresent() && account.get().isInUse();
						updates.addAll(selectAccount(config));
					}
					break;
				// The checkbox applies at once, without Save. The value "1" turns debug logging on
				// for this service type, and any other value turns it off.
				case FORM_OVERVIEW_DEBUG_FLAG:
				{
					boolean debugFlag = params.get(FORM_OVERVIEW_DEBUG_FLAG).equals("1");
					ServiceLog.setDebug(config.getType(), debugFlag);
					break;
				}
				default:
						break;
			}
		} finally{
			// Runs even when a case throws, so the REST session opened above is always logged off.
			if (catDVapi != null) {
				catDVapi.logoff();
			}
		}
		
		return updates.toArray(new ArgumentFormItemUpdate[0]);
	}
	
	/**
	 * The update targets the "!ALERT!" name rather than a form item and carries the HTML alert
	 * text.
	 */
	private ArgumentFormItemUpdate generateUnlockAlertUpdate() {
		return new ArgumentFormItemUpdate("!ALERT!", ALERT_UNLOCK_ACCOUNT); 
	}
	
	/**
	 * The question is named "!QUESTION:updateConfirmation!" and offers "Update Account" and
	 * "Cancel". Its confirm button matches the "updateConfirmation.Update Account" case in
	 * processEvent.
	 */
	private ArgumentFormItemUpdate generateUpdateConfirmationUpdate(ArchiveAccount account) {
		String question = "<html><head></head><body><p>IMPORTANT: This account has been used for archive. Modifying the account <br/>parameters could prevent the restore of archived content. Please ensure that the <br/>connection details provide access to the relevant content and avoid changing the <br/>encryption settings. <br/></p><p>ARE YOU SURE YOU WANT TO UPDATE THIS ACCOUNT ("
				+ account.getIdentifier() 
				+ ")?</p></body></html>";
		return new ArgumentFormItemUpdate("!QUESTION:" + FORM_ACCOUNT_UPDATE_CONFIRMATION + "!", question, new String[] {FORM_ACCOUNT_UPDATE_CONFIRM, FORM_ACCOUNT_UPDATE_CANCEL});
	}

	/**
	 * Built the same way as the update question. Its confirm button matches the
	 * "deleteConfirmation.Delete Account" case.
	 */
	private ArgumentFormItemUpdate generateDeleteConfirmationUpdate(ArchiveAccount account) {
		String question = "<html><head></head><body><p>IMPORTANT: This account has been used for archive. Deleting the account will prevent <br/>the restore of archived content. Please ensure that a new account is created with the <br/>same identifier and access to content, or that an equivalent account is selected as an <br/>override on restore. <br/></p><p>ARE YOU SURE YOU WANT TO DELETE THIS ACCOUNT ("
				+ account.getIdentifier() 
				+ ")?</p></body></html>";
		return new ArgumentFormItemUpdate("!QUESTION:" + FORM_ACCOUNT_DELETE_CONFIRMATION + "!", question, new String[] {FORM_ACCOUNT_DELETE_CONFIRM, FORM_ACCOUNT_DELETE_CANCEL});
	}
	
	/**
	 * A resultMode of 2 marks failure throughout this class, so the table is redrawn only on
	 * success. A non-null message goes to both labels. When updateDefaultAccount finds the account
	 * already default, the message is null, so only the table is refreshed.
	 */
	private List<ArgumentFormItemUpdate> generateTableOrErrorUpdate(ArchiveServiceConfig config, CommandResponse response, String selectedRow)
	{
		List<ArgumentFormItemUpdate> updates = new ArrayList<>();
		if (response.resultMode != 2) {
			updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_TABLE, selectedRow, generateAccountTableData(config)));
		}
		if (response.message != null) {
			updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_MESSAGE_1, response.message));
			updates.add(new ArgumentFormItemUpdate(FORM_ACCOUNT_MESSAGE_2, response.message));
		}
		
		return updates;
	}

	/**
	 * Dispatches on the "buttons" value. A value other than Save or Close returns the response as
	 * constructed. A missing value makes the string switch throw NullPointerException, after which
	 * the session is still logged off.
	 */
	public CommandResponse execute(ClientContext3 context, CommandParameters3 params) throws Exception
	{
		CommandResponse response = new CommandResponse();
		RestAPI catDVapi = null;
		try {
			catDVapi = new RestAPI(new ClientPluginContext(context));
			switch(params.parameters.get("buttons"))
			{
				case "Save":
					response = saveConfigData(catDVapi, params.parameters);
					break;
				case "Close":
					response.resultMode = 0;
					response.message = null;
					break;
			}
		} finally {
			if (catDVapi != null) {
				catDVapi.logoff();
			}
		}
		return response;
	}
	
	/**
	 * Checks run in a fixed order: selection (update only), licence (add only), identifier
	 * collision, fixed in-use identifier, mandatory values, identifier format, then verification.
	 * Each failure sets resultMode 2. A success changes config in place and writes it back through
	 * serviceContext.
	 */
	private CommandResponse createOrUpdateAccount(ServiceContext serviceContext, ArchiveServiceConfig config, Map<String, String> params, String action) throws Exception {
		debug("createOrUpdateAccount", action);
		CommandResponse response = new CommandResponse();
		// Add starts from a new account made by the config. Update replaces it with the selected
		// stored account, so the identifier comparisons below see the stored identifier.
		ArchiveAccount account = config.createAccount();
		
		if (action.equals(ACTION_UPDATE)) {
			Optional<ArchiveAccount> selectedAccount = getSelectedAccount(config);
			if (!selectedAccount.isPresent()) {
				response.message = "Failed to " + action + " account - " + ERR_NO_ACCOUNT_SELECTED;
				response.resultMode = 2;
				info(response.message);
				return response;
			}
			account = selectedAccount.get();
			info("Updating account " + account.getIdentifier());
		}

		// Adding is refused when multiple accounts are not enabled and at least one account
		// exists. With zero accounts the first add still passes.
		if (action.equals(ACTION_ADD) && !isMultipleAccountsEnabled() && !config.getAccounts().isEmpty()) {
			response.message = "Failed to " + action + " account - " + ERR_MULTIPLE_ACCOUNTS_DISABLED;
			response.resultMode = 2;
			info(response.message);
			return response;
		}
		
		// Every add is checked for a collision. An update is checked only when the identifier is
		// being changed, so keeping "lto-1" does not collide with itself. Renaming it to an
		// existing "lto-2" fails.
		if (((action.equals(ACTION_ADD) || !account.getIdentifier().equals(params.get(config.getAccountIdentifierParamName())))) 
				&& config.hasAccount(params.get(config.getAccountIdentifierParamName()))) {
			response.message = "Failed to " + action + " account - " + ERR_ACCOUNT_IDENTIFIER_EXISTS;
			response.resultMode = 2;
			info(response.message);
			return response;
		}
		
		// An account that is in use may be updated, but its identifier may not be changed.
		if (action.equals(ACTION_UPDATE) && account.isInUse() 
				&& !account.getIdentifier().equals(params.get(config.getAccountIdentifierParamName()))) {
			response.message = "Failed to " + action + " account - " + ERR_ACCOUNT_IDENTIFIER_FIXED;
			response.resultMode = 2;
			info(response.message);
			return response;
		}
		
		// The form values are applied before validation, so the mandatory and format checks see
		// the new values.
		account.updateFromCommandParams(params);
		if (account.isMissingMandatoryValue()) {
			response.message = "Failed to " + action + " account - Missing mandatory (starred) details";
			response.resultMode = 2;
		}
		else {		
			// The identifier must be one or more ASCII letters, digits or hyphens: "lto-02"
			// passes, while "lto_02" and "" fail. Verification runs only when the format passes.
			String error = !account.getIdentifier().matches("^[a-zA-Z0-9-]+$") ? ERR_ACCOUNT_IDENTIFIER_INVALID : "";
			error = error.isEmpty() ? verifyAndConfigureAccount(account) : error;
			// An error starting with "INFO " is not a failure. substring(5) drops the prefix and
			// the rest is appended to the success message. For example, "INFO key created" yields
			// "Account lto-02 added, key created".
			String errorInfo = error.startsWith("INFO ") ? ", " + error.substring(5) : "";
			
			if (!error.isEmpty() && errorInfo.isEmpty()) {
				response.message = "Failed to " + action + " account - " + error;
				response.resultMode = 2;
			}
			
			if (response.resultMode != 2) {
				if (action.equals(ACTION_ADD)) {
					config.addAccount(account.getIdentifier(), account.getAsJSONObject());
					response.message = "Account " +  account.getIdentifier() + " added" + errorInfo;
				} else {
					// Update replaces the account at the selected row index rather than looking it
					// up by identifier.
					config.updateAccount(selectedAccountRow, account.getAsJSONObject());
					response.message = "Account " +  account.getIdentifier() + " updated" + errorInfo;
				}
				// The whole config is written back, including any other accounts.
				serviceContext.updateServiceConfigParams(config);
			}
		}
		// This logs the result of the mandatory, format, verification and success paths. The early
		// returns above log their own message.
		info(response.message);
		return response;
	}
	
	/**
	 * Delegates to the service's archive object. An empty string means the account passed. A
	 * ServiceException's message becomes the error text, and any other exception propagates to the
	 * caller. Subclasses may override this.
	 */
	protected String verifyAndConfigureAccount(ArchiveAccount account) {
		try {
			ArchiveServiceState serviceState = (ArchiveServiceState)archiveServiceManager.getServiceState();
			serviceState.getArchive().verifyAndConfigureAccount(account);
			return "";
		} catch(ServiceException ex) {
			info("Account " +  account.getIdentifier() + " failed to verify: " + ex.getMessage());
			return ex.getMessage(); 
		}
	}

	/**
	 * With no selection it fails. With an account already default, it returns a response with no
	 * message and saves nothing. Otherwise it sets the default by row index and writes the config
	 * back.
	 */
	private CommandResponse updateDefaultAccount(ServiceContext serviceContext, ArchiveServiceConfig config) throws Exception {
		debug("updateDefaultAccount", "Updating default account to selected account...");
		CommandResponse response = new CommandResponse();
		Optional<ArchiveAccount> account = getSelectedAccount(config);
		if (account.isEmpty()) {
			response.message = "Failed to set default account - " + ERR_NO_ACCOUNT_SELECTED;
			response.resultMode = 2;
			info(response.message);
		} else if (!account.get().isDefault()) {			
			config.updateDefaultAccount(selectedAccountRow);
			serviceContext.updateServiceConfigParams(config);
			response.message = MSG_DEFAULT_ACCOUNT_UPDATED;
			info("Default account updated to " + account.get().getIdentifier());
		}
		return response;
	}
	
	/**
	 * The account is removed by identifier only if the config still has it, but the config is
	 * written back either way. The message then names the deleted identifier.
	 */
	private CommandResponse deleteAccount(ServiceContext serviceContext, ArchiveServiceConfig config) throws Exception {
		debug("deleteAccount", "Deleting selected account...");
		CommandResponse response = new CommandResponse();
		Optional<ArchiveAccount> account = getSelectedAccount(config);
		if (account.isEmpty()) {
			response.message = "Failed to delete account - " + ERR_NO_ACCOUNT_SELECTED;
			response.resultMode = 2;
		} else {			
			if (config.hasAccount(account.get().getIdentifier())) {
				config.removeAccount(account.get().getIdentifier());
			}
			serviceContext.updateServiceConfigParams(config);
			response.message = "Account '" + account.get().getIdentifier() + "' deleted";
		}
		info(response.message);
		return response;
	}
	
	/**
	 * The row maps to a position among the accounts object's member names. For accounts {a, b, c},
	 * row 1 selects "b". A null row, or one at or past the count, gives an empty result. The
	 * returned account is built from the stored JSON for that identifier.
	 */
	protected Optional<ArchiveAccount> getSelectedAccount(ArchiveServiceConfig config) {
		Optional<ArchiveAccount> selectedAccount;
		if (selectedAccountRow == null || selectedAccountRow >= config.getAccounts().size()) {
			selectedAccount =  Optional.empty();
		} else {
			JSONObject accounts = config.getAccounts();
			String accountIdentifier = accounts.getMemberNames()[selectedAccountRow];
			selectedAccount = Optional.of(config.createAccount(accounts.getJSONObject(accountIdentifier)));
		}
		return selectedAccount;
	}
		
	/**
	 * The updated service data is sent first. Notes are then added for each changed field the
	 * config reports as updated. A Service Mode change also appends whatever text
	 * switchServiceMode returns. The message always begins with MSG_SERVICE_UPDATED.
	 */
	private CommandResponse saveConfigData(RestAPI catDVapi, Map<String, String> params) throws Exception
	{
		CommandResponse response = new CommandResponse();
		ArchiveServiceConfig config = getUpdatedConfig(catDVapi, params);
		ServiceContext serviceContext = new ServiceContext(catDVapi);
		
		serviceContext.updateServiceData(config); 	
	
		StringBuilder message = new StringBuilder();	
		message.append(MSG_SERVICE_UPDATED).append("\n");

		if(config.isDataUpdated("Service Mode")) {
			message.append(archiveServiceManager.switchServiceMode(config.getServiceMode()));
		}
		if (config.isDataUpdated("Restrict command access")) {
			message.append("\n").append(MSG_CHANGE_RESTRICT_COMMAND);
		}
		if (config.isDataUpdated("name")) {
			message.append("\n").append(MSG_CHANGE_SERVICE_NAME);
		}
		
		response.message = message.toString();
		
		return response;
	}
	
	/**
	 * The config is fetched by UID and its update flags are cleared first, so isDataUpdated in
	 * saveConfigData reflects only the setters called here. Only locationMapping is set
	 * conditionally. Integer fields pass their current value as the fallback argument. Durations
	 * go through Util.parseDuration with no fallback. Subclasses may override this.
	 */
	protected ArchiveServiceConfig getUpdatedConfig(RestAPI catDVapi, Map<String, String> params) throws Exception {
		ServiceContext serviceContext = new ServiceContext(catDVapi);
		ArchiveServiceConfig config = (ArchiveServiceConfig)serviceContext.findServiceByUID(serviceUID);
		
		config.clearDataUpdates();

		config.setName(params.get("serviceName"));
		config.setDescription(params.get("serviceDescription"));
		if (params.containsKey("locationMapping")) {
			config.setLocationMapping(params.get("locationMapping"));
		}
		config.setExcludeArchivedFromArchive(params.get("excludeArchivedFromArchive"));
		config.setExcludeExistingFromRestore(params.get("excludeExistingFromRestore"));
		config.setRestoreToMediaPath(params.get("restoreToMediaPath"));
		config.setForcePurge(params.get("forcePurge"));
		config.setForceRestore(params.get("forceRestore"));
		config.setPurgeDirectories(params.get("purgeDirectories"));
		config.setFilesAccessibleFrom(params.get("filesAccessibleFrom"));
		config.setRecoverOnRestore(params.get("recoverOnRestore"));
		config.setServiceMode(params.get("serviceMode"));
		config.setMetaclipSizeThreshold(Util.getValueAsInt(params.get("metaclipSizeThreshold"), config.getMetaclipSizeThreshold()));
		config.setConcurrentJobLimit(Util.getValueAsInt(params.get("concurrentJobLimit"), config.getConcurrentJobLimit()));
		config.setNumDelayedRetries(Util.getValueAsInt(params.get("numberDelayedRetries"), config.getNumDelayedRetries()));
		config.setMaxRetryDelay(Util.parseDuration(params.get("maxRetryDelay")));
		config.setLoopDelay(Util.parseDuration(params.get("loopDelay")));
		config.setRetryRunningJobDelay(Util.parseDuration(params.get("retryRunningJobDelay")));
		config.setRestrictCommandAccess(params.get("restrictCommandAccess"));
		config.setMaxJobsToDisplay(Util.getValueAsInt(params.get("maxJobsToDisplay"), config.getMaxJobsToDisplay())); // leave as default if not updated
		config.setArchiveOverrides(getSelectedOptionsFromMultiCheckbox(config.getAllArchiveOverrides(), params.get("allowOverridesArchive")));
		config.setRestoreOverrides(getSelectedOptionsFromMultiCheckbox(config.getAllRestoreOverrides(), params.get("allowOverridesRestore")));
		config.setPurgeOverrides(getSelectedOptionsFromMultiCheckbox(config.getAllPurgeOverrides(), params.get("allowOverridesPurge")));

		return config;
	}

	/**
	 * The debug checkbox starts as "1" or "0" from the service log's flag. It is marked "events"
	 * so each toggle reaches processEvent.
	 */
	private ArgumentFormItem createOverviewTab(ArchiveServiceConfig config)
	{
		List<ArgumentFormItem> tabItems = new ArrayList<>();
		String serviceConfigHTML = config.getHTML();

		tabItems.add(new ArgumentFormItem("configDetails", ArgumentForm.TYPE_HTML, "", serviceConfigHTML));
		tabItems.add(new ArgumentFormItem(FORM_OVERVIEW_DEBUG_FLAG, "Server plugin debug on", ArgumentForm.TYPE_CHECKBOX, "events", config.getServiceLog().getDebug() ? "1"  : "0"));
		
		return new ArgumentFormItem("overviewTab", "Overview", ArgumentForm.TYPE_TAB, "vfill", tabItems.toArray(new ArgumentFormItem[0]));
	}
	
	/**
	 * The table is marked "events", so a row click reaches processEvent under the "accountTable"
	 * event with the row in the parameters. The buttons row sends "accountButtons.<label>" events.
	 */
	private ArgumentFormItem createAccountsTab(ArchiveServiceConfig config)
	{
		String[][] accountTableData = generateAccountTableData(config);
		
		List<ArgumentFormItem> tabItems = new ArrayList<>();
		tabItems.add(new ArgumentFormItem(FORM_ACCOUNT_TABLE, null, ArgumentForm.TYPE_DATATABLE, "vfill,events", getAccountsTableHeadings(), accountTableData));
		tabItems.add(createAccountsPanel(config));
		tabItems.add(new ArgumentFormItem(FORM_ACCOUNT_BUTTONS, "", ArgumentForm.TYPE_BUTTONS, "events", 
				new String[] {FORM_BUTTON_CLEAR, FORM_BUTTON_SET_DEFAULT, FORM_BUTTON_ADD, FORM_BUTTON_UNLOCK, FORM_BUTTON_UPDATE, FORM_BUTTON_DELETE}));
		tabItems.add(new ArgumentFormItem(FORM_ACCOUNT_MESSAGE_2, "                                                                                                                                                                                                        ", ArgumentForm.TYPE_LABEL, "", ""));
	
		return new ArgumentFormItem("accountsTab", "Accounts", ArgumentForm.TYPE_TAB, "", tabItems.toArray(new ArgumentFormItem[0]));
	}
	
	/**
	 * Item names here match the parameter keys read back in getUpdatedConfig. Subclasses may
	 * override this to change the tab.
	 */
	protected ArgumentFormItem createArchivingTab(ArchiveServiceConfig config)
	{
		List<ArgumentFormItem> tabItems = new ArrayList<>();
		tabItems.add(new ArgumentFormItem("locationMapping", "Location mapping", ArgumentForm.TYPE_LIST, "", config.getLocationMapping(), config.getChoicesForLocationMapping()));
		tabItems.add(new ArgumentFormItem("excludeArchivedFromArchive", "Exclude archived files from archive", ArgumentForm.TYPE_RADIO, "events", config.getExcludeArchivedFromArchive(), new String [] {"yes", "no"}));
		tabItems.add(new ArgumentFormItem("excludeExistingFromRestore", "Exclude existing files from restore", ArgumentForm.TYPE_RADIO, "events", config.getExcludeExistingFromRestore(), new String [] {"yes", "no"}));
		tabItems.add(new ArgumentFormItem("restoreToMediaPath", "Use media path as restore location", ArgumentForm.TYPE_RADIO, "events", config.getRestoreToMediaPath(), new String [] {"yes", "no"}));
		tabItems.add(new ArgumentFormItem("forcePurge", "Force purge (if updated since last archive) default", ArgumentForm.TYPE_RADIO, "events", config.getForcePurge(), new String [] {"yes", "no"}));
		tabItems.add(new ArgumentFormItem("forceRestore", "Force restore (if updated since last archive) default", ArgumentForm.TYPE_RADIO, "events", config.getForceRestore(), new String [] {"yes", "no"}));
		tabItems.add(new ArgumentFormItem("purgeDirectories", "Purge directories", ArgumentForm.TYPE_RADIO, "events", config.getPurgeDirectories(), new String [] {"yes", "no"}));
		tabItems.add(new ArgumentFormItem("recoverOnRestore", "Recover on restore", ArgumentForm.TYPE_RADIO, "events", config.getRecoverOnRestore(), new String [] {"yes", "no"}));
		tabItems.add(new ArgumentFormItem("filesAccessibleFrom", "Files accessible from", ArgumentForm.TYPE_RADIO, "events", config.getFilesAccessibleFrom(), config.getChoicesForFilesAccessibleFrom()));
		tabItems.add(new ArgumentFormItem("metaclipSizeThreshold", "Metaclip size threshold", ArgumentForm.TYPE_TEXT, "", "" + config.getMetaclipSizeThreshold()));

		return new ArgumentFormItem("archivingTab", "Archiving", ArgumentForm.TYPE_TAB, "vfill", tabItems.toArray(new ArgumentFormItem[0]));
	}
	
	/**
	 * Durations are shown with Util.formatDuration and read back on Save with Util.parseDuration.
	 */
	protected ArgumentFormItem createProcessingTab(ArchiveServiceConfig config)
	{
		List<ArgumentFormItem> tabItems = new ArrayList<>();
		tabItems.add(new ArgumentFormItem("serviceMode", "Service Mode", ArgumentForm.TYPE_LIST, "", config.getServiceMode(), config.getChoicesForServiceMode()));
		tabItems.add(new ArgumentFormItem("concurrentJobLimit", "Concurrent job limit", ArgumentForm.TYPE_TEXT, "", "" + config.getConcurrentJobLimit()));
		tabItems.add(new ArgumentFormItem("numberDelayedRetries", "Number delayed retries", ArgumentForm.TYPE_TEXT, "", "" + config.getNumDelayedRetries()));
		tabItems.add(new ArgumentFormItem("maxRetryDelay", "Maximum retry delay", ArgumentForm.TYPE_TEXT, "", Util.formatDuration(config.getMaxRetryDelay())));
		tabItems.add(new ArgumentFormItem("loopDelay", "Loop Delay", ArgumentForm.TYPE_TEXT, "", Util.formatDuration(config.getLoopDelay())));
		tabItems.add(new ArgumentFormItem("retryRunningJobDelay", "Retry running job delay", ArgumentForm.TYPE_TEXT, "", Util.formatDuration(config.getRetryRunningJobDelay())));

		return new ArgumentFormItem("processingTab", "Processing", ArgumentForm.TYPE_TAB, "vfill", tabItems.toArray(new ArgumentFormItem[0]));
	}

	private ArgumentFormItem createUITab(ArchiveServiceConfig config)
	{
		List<ArgumentFormItem> tabItems = new ArrayList<>();
		tabItems.add(new ArgumentFormItem("serviceName", "Service Name", ArgumentForm.TYPE_TEXT, "", config.getName()));
		tabItems.add(new ArgumentFormItem("serviceDescription", "Service Description", ArgumentForm.TYPE_TEXT, "", config.getDescription()));
		tabItems.add(new ArgumentFormItem("restrictCommandAccess", "Restrict command access", ArgumentForm.TYPE_LIST, "", config.getRestrictCommandAccess(), config.getChoicesForRestrictCommandAccess()));
		tabItems.add(new ArgumentFormItem("maxJobsToDisplay", "Max no jobs to display", ArgumentForm.TYPE_TEXT, "", "" + config.getMaxJobsToDisplay()));

		// For each override group, every option is offered as a choice, and the initial value
		// lists the selected options in offered order.
		List<Object> allArchiveOverrideOptions = config.getAllArchiveOverrides().orderedValues();
		List<Object> selectedArchiveOverrideOptions = config.getArchiveOverrides().orderedValues();
		String archiveOverridesInitial = getInitialValueForMultiCheckbox(allArchiveOverrideOptions, selectedArchiveOverrideOptions);
		List<Object> allRestoreOverrideOptions = config.getAllRestoreOverrides().orderedValues();
		List<Object> selectedRestoreOverrideOptions = config.getRestoreOverrides().orderedValues();
		String restoreOverridesInitial = getInitialValueForMultiCheckbox(allRestoreOverrideOptions, selectedRestoreOverrideOptions);
		Collection<Object> allPurgeOverrideOptions = config.getAllPurgeOverrides().orderedValues();
		Collection<Object> selectedPurgeOverrideOptions = config.getPurgeOverrides().orderedValues();
		String purgeOverridesInitial = getInitialValueForMultiCheckbox(allPurgeOverrideOptions, selectedPurgeOverrideOptions);

		String[] archiveOverrides = allArchiveOverrideOptions.stream().map(Objects::toString).toArray(String[]::new); 
		String[] restoreOverrides = allRestoreOverrideOptions.stream().map(Objects::toString).toArray(String[]::new); 
		String[] purgeOverrides = allPurgeOverrideOptions.stream().map(Objects::toString).toArray(String[]::new); 

		tabItems.add(new ArgumentFormItem("overridesLabel", "Allow overrides:", ArgumentForm.TYPE_LABEL));
		tabItems.add(new ArgumentFormItem("allowOverridesArchive", "Archive", ArgumentForm.TYPE_CHECKBOX, "events", archiveOverridesInitial, archiveOverrides));
		tabItems.add(new ArgumentFormItem("allowOverridesRestore", "Restore", ArgumentForm.TYPE_CHECKBOX, "events", restoreOverridesInitial, restoreOverrides));
		tabItems.add(new ArgumentFormItem("allowOverridesPurge", "Purge", ArgumentForm.TYPE_CHECKBOX, "events", purgeOverridesInitial, purgeOverrides));

		return new ArgumentFormItem("uiTab", "UI", ArgumentForm.TYPE_TAB, "vfill", tabItems.toArray(new ArgumentFormItem[0]));
	}
	
	/**
	 * Returns the selected options in allOptions order, separated by newlines. For all [A, B, C]
	 * and selected [C, A] the result is "A\nC". An empty selection gives "". Selected values
	 * missing from allOptions are dropped.
	 */
	private String getInitialValueForMultiCheckbox(Collection<Object> allOptions, Collection<Object> selectedOptions) {
		StringBuilder initialValue = new StringBuilder();
		for (Object option : allOptions) {
			if (selectedOptions.contains(option)) {
				if (initialValue.length() != 0) {
					initialValue.append("\n");
				}
				initialValue.append(option);
			}
		}
		
		return initialValue.toString();
	}
	
	/**
	 * This is the inverse of getInitialValueForMultiCheckbox. It splits on newlines and keeps each
	 * option whose value's string form is listed, with its original member name. For {k1: A, k2:
	 * B, k3: C} and "A\nC", the result is {k1: A, k3: C}. selected must not be null.
	 */
	private JSONObject getSelectedOptionsFromMultiCheckbox(JSONObject allOptions, String selected) {
		List<String> selectedValues = Arrays.asList(selected.split("\n"));
		JSONObject selectedOptions = new JSONObject();
		for (String optionName : allOptions.getMemberNames()) {
			if (selectedValues.contains(allOptions.get(optionName).toString())) {
				selectedOptions.put(optionName, allOptions.get(optionName));
			}
		}
		return selectedOptions;
	}
	
	protected void info(String message)
	{
		// Logs through the config of the manager's current service state.
		archiveServiceManager.getServiceState().getConfig().info(message);
	}
	
	protected void debug(String method, String message)
	{
		// Tags each debug entry with the concrete subclass's simple name and the given method
		// name.
		archiveServiceManager.getServiceState().getConfig().debug(this.getClass().getSimpleName(), method, message);
	}
}
