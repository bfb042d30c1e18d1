/*
 * Holds one service's stored configuration: identity fields, a ServiceStatus, a params JSON object
 * whose 'aws.accounts' member maps account identifiers to per-account objects, and a data JSON
 * object of tunable settings. Both constructors end in the field constructor. It makes sure the
 * accounts member exists and fills missing data defaults through the overridable
 * initialiseDefaultData. When a setter changes a value it records the key in dataUpdates, so a
 * caller can read getDataUpdates, store just those keys and then call clearDataUpdates. getJSON
 * writes back the keys the JSON constructor reads, and the encrypt and decrypt methods rewrite
 * params and each account using the names from getEncryptedParamNames.
 */
package telvabex.plugins.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Encryption;

/**
 * Abstract mapping of service config behaviour.
 */
public abstract class ServiceConfig
{
	// Field names in the service JSON object.
	static final String FIELD_ID = "ID";
	/**
	 * The JSON constructor reads all of these keys and getJSON writes them back, except the two
	 * date keys, which are only read. FIELD_NAME and FIELD_DESCRIPTION also serve as dataUpdates
	 * entries when the name or description changes.
	 */
	static final String FIELD_TYPE = "serviceType";
	static final String FIELD_UID = "serviceUID";
	static final String FIELD_NAME = "name";
	static final String FIELD_DESCRIPTION = "description";
	static final String FIELD_CREATED_DATE = "createdDate";
	static final String FIELD_LAST_MODIFIED_DATE = "lastModifiedDate";
	static final String FIELD_STATUS_CODE = "statusCode";
	static final String FIELD_STATUS = "status";
	static final String FIELD_STATUS_DETAILS = "statusDetails";
	static final String FIELD_STATUS_DATA = "statusData";
	static final String FIELD_PARAMS = "config";
	static final String FIELD_DATA = "data";
	static final String FIELD_JOB_DATA_DESC = "jobDataDesc";

	/**
	 * Params member holding the accounts map, keyed by account identifier. The field constructor
	 * adds it as an empty object when it is absent, so the account methods call getJSONObject on
	 * it directly.
	 */
	private static final String PARAM_ACCOUNTS = "aws.accounts";

	/**
	 * Data key for the panel definition ID. It gets no default, so getPanelDefID answers 0 until
	 * setPanelDefID stores a value, and setting it records no data update.
	 */
	private static final String DATA_PANEL_DEF_ID = "archivePanelDefID";

	// keys used for the service data
  public static final String DATA_SERVICE_MODE = "Service Mode"; //$NON-NLS-1$
  /**
   * Every key in this block gets a default in initialiseDefaultData. The int getters for most of
   * them unbox getInteger, so they rely on that default being present.
   */
  protected static final String DATA_LOOP_DELAY = "Loop delay"; //$NON-NLS-1$
  protected static final String DATA_MAX_BACKOFF_LOOP_DELAY = "Max backoff loop delay";
	protected static final String DATA_PROCESS_JOBS_POLL_DELAY = "Process jobs poll delay";
  private static final String DATA_RETRY_RUNNING_JOB_DELAY = "Retry running job delay"; //$NON-NLS-1$
  private static final String DATA_MAX_TIMEOUT_RETRY_DELAY = "Maximum timeout retry delay"; //$NON-NLS-1$
  private static final String DATA_MAX_RETRY_DELAY = "Maximum retry delay"; //$NON-NLS-1$
  private static final String DATA_INACTIVE_JOB_TIMEOUT = "Inactive job timeout"; //$NON-NLS-1$
  private static final String DATA_NUM_DELAYED_RETRIES = "Number delayed retries"; //$NON-NLS-1$
  protected static final String DATA_CONCURRENT_JOB_LIMIT = "Concurrent job limit"; //$NON-NLS-1$
	private static final String DATA_MAX_JOBS_TO_DISPLAY = "Max no jobs to display";
  protected static final String DATA_MAX_FILES_PER_JOB = "Max files per job"; //$NON-NLS-1$
  public static final String DATA_RESTRICT_COMMAND_ACCESS = "Restrict command access"; //$NON-NLS-1$
  private static final String DATA_METACLIP_SIZE_THRESHOLD = "Metaclip size threshold"; //$NON-NLS-1$

  // values for DATA_SERVICE_MODE:
  public static final String SERVICE_MODE_IN_SERVER = "in server"; //$NON-NLS-1$
  /**
   * getChoicesForServiceMode offers these two, in-server first, and getServiceMode falls back to
   * the in-server value when the key is missing or null.
   */
  public static final String SERVICE_MODE_STANDALONE = "standalone"; //$NON-NLS-1$

  // values for DATA_RESTRICT_COMMAND_ACCESS:
  public static final String RESTRICT_ACCESS_NONE = "none"; //$NON-NLS-1$
  /**
   * getChoicesForRestrictCommandAccess lists these four in this order, and
   * getRestrictCommandAccess answers the 'none' value when the key is missing or null.
   */
  public static final String RESTRICT_ACCESS_CONFIG = "config"; //$NON-NLS-1$
  public static final String RESTRICT_ACCESS_ALL_EXCL_QUEUE = "all (excl queue)"; //$NON-NLS-1$
  public static final String RESTRICT_ACCESS_ALL = "all"; //$NON-NLS-1$

	// flags for account policy
	public static final String ACCOUNT_FLAG_IS_DEFAULT = "is_default";
	/**
	 * Boolean flags stored inside account objects. addAccount sets is_default on the first account
	 * added, updateDefaultAccount rewrites is_default on every account, and
	 * migrateToMultipleAccounts sets both flags on the migrated account.
	 */
	public static final String ACCOUNT_FLAG_IN_USE = "in_use";

  // Core fields used by the service.
	private Integer id = null;
	private String type;
  private String uid;	    // The service UID.
  private String name;
  private String description;
  private long dateCreated;
  private long dateLastUpdated;
  private ServiceStatus status;
  /**
   * Replaced by a new object in encryptParams, decryptParams, the account updates and migration,
   * so other code should read it through the getters rather than keep a reference to it.
   */
  private JSONObject params;
	private JSONObject data;
  private String jobDataTemplate;

	/**
	 * Created from the service type in the field constructor. The debug and info methods and the
	 * decryption warnings all write through it.
	 */
	private ServiceLog serviceLog;

	/**
	 * Where data values have been set, this indicates the updates that need to be stored (so writes aren't more than needed!).
	 */
	private List<String> dataUpdates = new ArrayList<String>();

	/**
	 * Missing config or data objects become new empty ones and missing dates default to 0. The
	 * status code is unboxed with intValue, so the statusCode key must be present.
	 */
	public ServiceConfig(JSONObject jsonService)
	{
		this
				(
						jsonService.getInteger(FIELD_ID),
						jsonService.getString(FIELD_UID),
						jsonService.getString(FIELD_TYPE),
						jsonService.getString(FIELD_NAME),
						jsonService.getString(FIELD_DESCRIPTION),
						jsonService.getLong(FIELD_CREATED_DATE, 0L),
						jsonService.getLong(FIELD_LAST_MODIFIED_DATE, 0L),
						new ServiceStatus
								(
										jsonService.getInteger(FIELD_STATUS_CODE).intValue(),
										jsonService.getString(FIELD_STATUS),
										jsonService.getString(FIELD_STATUS_DETAILS),
										jsonService.getJSONObject(FIELD_STATUS_DATA)
								),
						jsonService.getJSONObject(FIELD_PARAMS) != null ? jsonService.getJSONObject(FIELD_PARAMS) : new JSONObject(),
						jsonService.getJSONObject(FIELD_DATA) != null ? jsonService.getJSONObject(FIELD_DATA) : new JSONObject(),
						jsonService.getString(FIELD_JOB_DATA_DESC)
				);
	}

  /**
   * params and data must be non-null because both are read here. They are stored as given, so the
   * accounts member and the default data values are written into the caller's own objects.
   */
  public ServiceConfig(Integer id, String uid, String type, String name, String description, long dateCreated, long dateLastUpdated, ServiceStatus status,
											 JSONObject params, JSONObject data, String jobDataTemplate)
  {
		this.id = id;
    this.uid = uid;
		this.type = type;
    this.name = name;
    this.description = description;
    this.dateCreated = dateCreated;
    this.dateLastUpdated = dateLastUpdated;
    this.status = status;
    this.params = params;
		this.data = data;
    this.jobDataTemplate = jobDataTemplate;

		// Assigned before initialiseDefaultData runs, so an override of that method can already
		// use debug and info.
		this.serviceLog = new ServiceLog(type);

		// Always expect a 'config.aws.accounts' field in the service parameters.
		if (!params.containsKey(PARAM_ACCOUNTS))
		{
			params.put(PARAM_ACCOUNTS, new JSONObject());
		}

		// Runs inside the superclass constructor, so a subclass override executes before that
		// subclass's own field initialisers and must not depend on them. The defaults written here
		// are not added to dataUpdates.
		initialiseDefaultData();
	}

	/**
	 * Indicate that a data value has been updated.
	 */
	public void setDataUpdated(String dataName)
	{
		// Duplicates are not filtered: marking the same name twice stores it twice, so
		// getDataUpdates can list a key more than once until clearDataUpdates runs.
		this.dataUpdates.add(dataName);
	}

	/**
	 * Checked if a data value has been updated.
	 */
	public boolean isDataUpdated(String dataName)
	{
		return this.dataUpdates.contains(dataName);
	}

	public List<String> getDataUpdates()
	{
		// Read-only view of the live list, so later setters show up in it. Call clearDataUpdates
		// only after the listed keys have been stored.
		return Collections.unmodifiableList(this.dataUpdates);
	}

	/**
	 * All data updates have been actioned, so clear appropriately.
	 */
	public void clearDataUpdates()
	{
		this.dataUpdates.clear();
	}

	/**
	 * Detailed instance polymorphic so instances can use common methods.
	 */
	public abstract ServiceMediaParameters createServiceMediaParameters();

	/**
	 * A version that allows the passed parameters to be used without a blank constructor.
	 */
	public abstract ServiceMediaParameters createServiceMediaParameters(String prefix, Map<String, String> params);

	public abstract Object getServiceLockObject();

	public ServiceMediaParameters autoMigrateServiceMediaParameters(ServiceMediaParameters parameters, String mediaPath, Map<String, String> paramsIn)
	{
		// The base version returns the parameters unchanged; mediaPath and paramsIn only matter to
		// overrides.
		return parameters;
	}

	// Name used for the media store mapping of this service
	public String getMediaStoreMappingName()
	{
		// Lower-cases the type using the default locale, for example 'MyType' maps to 'mytype'. A
		// null type throws NullPointerException.
		return this.getType().toLowerCase();
	}

	/**
	 * Override this in new library to add defaults during the creation of a new service configuration.
	 */
	protected void initialiseDefaultData()
	{
		// Each default is written only when its key is absent, so values loaded from stored JSON
		// are kept.
		if (!data.containsKey(DATA_SERVICE_MODE))
			data.put(DATA_SERVICE_MODE, SERVICE_MODE_IN_SERVER);

		if (!data.containsKey(DATA_LOOP_DELAY))
			data.put(DATA_LOOP_DELAY, 30000);

    // The default maximum backoff of 960000 is 32 times the default loop delay of 30000.
    if (!data.containsKey(DATA_MAX_BACKOFF_LOOP_DELAY))
      data.put(DATA_MAX_BACKOFF_LOOP_DELAY, 960000);

		if (!data.containsKey(DATA_PROCESS_JOBS_POLL_DELAY))
			data.put(DATA_PROCESS_JOBS_POLL_DELAY, 5000);

		if (!data.containsKey(DATA_RETRY_RUNNING_JOB_DELAY))
			data.put(DATA_RETRY_RUNNING_JOB_DELAY, 3600000);

		if (!data.containsKey(DATA_INACTIVE_JOB_TIMEOUT))
			data.put(DATA_INACTIVE_JOB_TIMEOUT, 259200000);

		if (!data.containsKey(DATA_NUM_DELAYED_RETRIES))
			data.put(DATA_NUM_DELAYED_RETRIES, 10);

    if (!data.containsKey(DATA_MAX_TIMEOUT_RETRY_DELAY))
      data.put(DATA_MAX_TIMEOUT_RETRY_DELAY, 3600000);

		if (!data.containsKey(DATA_MAX_RETRY_DELAY))
			data.put(DATA_MAX_RETRY_DELAY, 0);

		if (!data.containsKey(DATA_CONCURRENT_JOB_LIMIT))
			data.put(DATA_CONCURRENT_JOB_LIMIT, 4);

		if (!data.containsKey(DATA_MAX_JOBS_TO_DISPLAY))
			data.put(DATA_MAX_JOBS_TO_DISPLAY, 5000);

    // hasData is the same containsKey test that the other checks use directly.
    if (!this.hasData(DATA_MAX_FILES_PER_JOB))
      data.put(DATA_MAX_FILES_PER_JOB, 0);
    
    if (!data.containsKey(DATA_RESTRICT_COMMAND_ACCESS))
      data.put(DATA_RESTRICT_COMMAND_ACCESS, RESTRICT_ACCESS_NONE);
    
		if (!this.hasData(DATA_METACLIP_SIZE_THRESHOLD))
			data.put(DATA_METACLIP_SIZE_THRESHOLD, 500);
  }

	public void setPanelDefID(int panelDefID)
	{
		data.put(DATA_PANEL_DEF_ID, panelDefID);
	}

	public int getPanelDefID()
	{
		return data.getInt(DATA_PANEL_DEF_ID, 0);
	}

	public void setServiceMode(String serviceMode)
	{
		// Compares against getServiceMode, which falls back to the in-server value. Setting 'in
		// server' while the key is missing or null is therefore not recorded, and a null argument
		// throws NullPointerException.
		if (!serviceMode.equals(getServiceMode()))
			dataUpdates.add(DATA_SERVICE_MODE);

		data.put(DATA_SERVICE_MODE, serviceMode);
	}

	public String getServiceMode()
	{
		return data.containsKey(DATA_SERVICE_MODE) && data.getString(DATA_SERVICE_MODE) != null ? data.getString(DATA_SERVICE_MODE) : SERVICE_MODE_IN_SERVER;
	}
	
	public String[] getChoicesForServiceMode()
	{
		return new String[]{SERVICE_MODE_IN_SERVER, SERVICE_MODE_STANDALONE};
	}

	public void setLoopDelay(int delay)
	{
		// The update is recorded only when the key already exists and the value differs, so a
		// write into a missing key stores the value without marking it. For example, with 30000
		// stored, setting 60000 marks the key and setting 30000 again does not.
		if (hasData(DATA_LOOP_DELAY) && delay != getLoopDelay())
			dataUpdates.add(DATA_LOOP_DELAY);

		data.put(DATA_LOOP_DELAY, delay);
	}

	public int getLoopDelay()
	{
		// getInteger is unboxed into int, so the key must be present, which initialiseDefaultData
		// ensures.
		return data.getInteger(DATA_LOOP_DELAY);
	}

	public void setMaxBackoffLoopDelay(int delay)
	{
		// Same rule as setLoopDelay: the key is marked only when it exists and the value changes.
		if (hasData(DATA_MAX_BACKOFF_LOOP_DELAY) && delay != getMaxBackoffLoopDelay())
			dataUpdates.add(DATA_MAX_BACKOFF_LOOP_DELAY);

		data.put(DATA_MAX_BACKOFF_LOOP_DELAY, delay);
	}

  public int getMaxBackoffLoopDelay()
  {
    return data.getInteger(DATA_MAX_BACKOFF_LOOP_DELAY);
  }

	public void setProcessJobsPollDelay(int delay)
	{
		if (hasData(DATA_PROCESS_JOBS_POLL_DELAY) && delay != getProcessJobsPollDelay())
			dataUpdates.add(DATA_PROCESS_JOBS_POLL_DELAY);

		data.put(DATA_PROCESS_JOBS_POLL_DELAY, delay);
	}

	public int getProcessJobsPollDelay()
	{
		return data.getInteger(DATA_PROCESS_JOBS_POLL_DELAY);
	}

	public void setRetryRunningJobDelay(int delay)
	{
		// There is no hasData guard here. The comparison calls the getter, which unboxes the
		// stored value, so the key must already exist.
		if (delay != getRetryRunningJobDelay())
			dataUpdates.add(DATA_RETRY_RUNNING_JOB_DELAY);

		data.put(DATA_RETRY_RUNNING_JOB_DELAY, delay);
	}

	public int getRetryRunningJobDelay()
	{
		return data.getInteger(DATA_RETRY_RUNNING_JOB_DELAY);
	}

	public void setInactiveJobTimeout(int timeout)
	{
		// Marks the key whenever the new timeout differs from the stored one. The same unboxing
		// requirement as setRetryRunningJobDelay applies.
		if (timeout != getInactiveJobTimeout())
			dataUpdates.add(DATA_INACTIVE_JOB_TIMEOUT);

		data.put(DATA_INACTIVE_JOB_TIMEOUT, timeout);
	}

	public int getInactiveJobTimeout()
	{
		return data.getInteger(DATA_INACTIVE_JOB_TIMEOUT);
	}

	public void setNumDelayedRetries(int num)
	{
		if (num != getNumDelayedRetries())
			dataUpdates.add(DATA_NUM_DELAYED_RETRIES);

		data.put(DATA_NUM_DELAYED_RETRIES, num);
	}

	public int getNumDelayedRetries()
	{
		return data.getInteger(DATA_NUM_DELAYED_RETRIES);
	}

  public void setMaxTimeoutRetryDelay(int delay)
  {
    if (delay != getMaxTimeoutRetryDelay())
      dataUpdates.add(DATA_MAX_TIMEOUT_RETRY_DELAY);

    data.put(DATA_MAX_TIMEOUT_RETRY_DELAY, delay);
  }

  public int getMaxTimeoutRetryDelay()
  {
    return data.getInteger(DATA_MAX_TIMEOUT_RETRY_DELAY);
  }

	public void setMaxRetryDelay(int delay)
	{
		if (delay != getMaxRetryDelay())
			dataUpdates.add(DATA_MAX_RETRY_DELAY);

		data.put(DATA_MAX_RETRY_DELAY, delay);
	}

	public int getMaxRetryDelay()
	{
		return data.getInteger(DATA_MAX_RETRY_DELAY);
	}

	public void setConcurrentJobLimit(int num)
	{
		// Guarded by hasData like setLoopDelay. For example, with the default 4 stored, setting 8
		// marks the key.
		if (hasData(DATA_CONCURRENT_JOB_LIMIT) && num != getConcurrentJobLimit())
			dataUpdates.add(DATA_CONCURRENT_JOB_LIMIT);

		data.put(DATA_CONCURRENT_JOB_LIMIT, num);
	}

	public int getConcurrentJobLimit()
	{
		return data.getInteger(DATA_CONCURRENT_JOB_LIMIT);
	}

	public void setMaxJobsToDisplay(int maxJobsToDisplay)
	{
		// Compared through the getter, so the key must be present. An equal value rewrites data
		// without marking it.
		if (maxJobsToDisplay != getMaxJobsToDisplay())
			dataUpdates.add(DATA_MAX_JOBS_TO_DISPLAY);

		data.put(DATA_MAX_JOBS_TO_DISPLAY, maxJobsToDisplay);
	}

	public int getMaxJobsToDisplay()
	{
		return data.getInteger(DATA_MAX_JOBS_TO_DISPLAY);
	}

  public void setMaxFilesPerJob(int value)
  {
    // getMaxFilesPerJob reads with getInt and a default of 0, so this comparison works even when
    // the key is absent. With nothing stored, setting 0 is not marked.
    if (value != getMaxFilesPerJob())
      setDataUpdated(DATA_MAX_FILES_PER_JOB);

    setDataValue(DATA_MAX_FILES_PER_JOB, value);
  }
  
  public int getMaxFilesPerJob()
  {
    return this.getData().getInt(DATA_MAX_FILES_PER_JOB, 0);
  }
  
  public void setRestrictCommandAccess(String restrictCommandAccess)
  {
    // Compares against the getter's fallback of 'none'. A null argument throws, and setting 'none'
    // on a missing key records nothing.
    if (!restrictCommandAccess.equals(getRestrictCommandAccess()))
      dataUpdates.add(DATA_RESTRICT_COMMAND_ACCESS);
		data.put(DATA_RESTRICT_COMMAND_ACCESS, restrictCommandAccess);
  }

  public String getRestrictCommandAccess()
  {
    return data.containsKey(DATA_RESTRICT_COMMAND_ACCESS) && data.getString(DATA_RESTRICT_COMMAND_ACCESS) != null ? data.getString(DATA_RESTRICT_COMMAND_ACCESS) : RESTRICT_ACCESS_NONE;
  }
  
  public String[] getChoicesForRestrictCommandAccess()
  {
    return new String[]{RESTRICT_ACCESS_NONE, RESTRICT_ACCESS_CONFIG, RESTRICT_ACCESS_ALL_EXCL_QUEUE, RESTRICT_ACCESS_ALL};
  }

	public void setMetaclipSizeThreshold(int value)
	{
		// Goes through setDataUpdated and setDataValue rather than touching the list and data
		// directly, with the same effect as the other setters.
		if (value != getMetaclipSizeThreshold())
			setDataUpdated(DATA_METACLIP_SIZE_THRESHOLD);

		setDataValue(DATA_METACLIP_SIZE_THRESHOLD, value);
	}

	public int getMetaclipSizeThreshold()
	{
		// Unboxes getInteger like the other int getters, relying on the default of 500.
		return this.getData().getInteger(DATA_METACLIP_SIZE_THRESHOLD);
	}

	public Integer getID() { return id; }

	public String getType()
	{
		return type;
	}

	public String getUID()
  {
    return uid;
  }

  /**
   * Sets the user-visible name.
   */
  public void setName(String name)
  {
		// dataUpdates also tracks core fields, so a changed name is marked under FIELD_NAME. A
		// null argument throws because equals is called on it.
		if (!name.equals(this.name))
			setDataUpdated(FIELD_NAME);

		this.name = name;
  }

  public String getName()
  {
    return name;
  }

	public void setDescription(String description)
	{
		// A changed description is marked under FIELD_DESCRIPTION, and a null argument throws.
		if (!description.equals(this.description))
			setDataUpdated(FIELD_DESCRIPTION);

		this.description = description;
	}

	public String getDescription()
  {
    return description;
  }

  public long getDateCreated()
  {
    return dateCreated;
  }

  public long getDateLastUpdated()
  {
    return dateLastUpdated;
  }

  public ServiceStatus getStatus()
  {
    return status;
  }

  // Status codes: 20 starting, 30 online, 35 pausing, 36 paused, 40 stopped, 45 stopping.
  public boolean isRunning()
  {
    // True for either CODE_RUNNING or CODE_ONLINE; every other code, paused and pausing included,
    // gives false.
    return getStatus().getCode() == ServiceStatus.CODE_RUNNING || getStatus().getCode() == ServiceStatus.CODE_ONLINE;
  }

  public boolean isOnline()
  {
    // Test mode is on only when that system property equals 'on'. In that case a paused service
    // also counts as online; otherwise only CODE_ONLINE does.
    boolean testModeOn = System.getProperty("catdv.test.mode") != null && System.getProperty("catdv.test.mode").equals("on");
    return (getStatus().getCode() == ServiceStatus.CODE_ONLINE) || (testModeOn && getStatus().getCode() == ServiceStatus.CODE_PAUSED);
  }

  public boolean isStopping()
  {
    return getStatus().getCode() == ServiceStatus.CODE_STOPPING;
  }

  public boolean isStopped()
  {
    return getStatus().getCode() == ServiceStatus.CODE_STOPPED;
  }

  public boolean isPausing()
  {
    return getStatus().getCode() == ServiceStatus.CODE_PAUSING;
  }

  public boolean isPaused()
  {
    return getStatus().getCode() == ServiceStatus.CODE_PAUSED;
  }

	/**
	 * This should only be used in legacy code.
	 */
	@Deprecated
  protected void setParamValue(String name, Object value)
	{
		// Writes straight into params without recording a data update.
		params.put(name, value);
	}

	/**
	 * This should only be used in legacy code.
	 */
	@Deprecated
  public boolean hasParam(String paramName)
  {
    return params.containsKey(paramName);
  }

	/**
	 * This should only be used in legacy code.
	 */
	@Deprecated
	public String getParamString(String paramName)
	{
		// Answers an empty string when the parameter is missing.
		return params.getString(paramName, "");
	}

	/**
	 * This should only be used in legacy code.
	 */
	@Deprecated
	public JSONObject getParams()
  {
    return JSONObject.unmodifiable(params);
  }

	/**
	 * Allows easier access to the number of service parameters defined.
	 */
	public int getNumParams()
	{
		// The count includes the accounts member that the constructor guarantees, so a service
		// holding only accounts reports 1, and migrateToMultipleAccounts relies on this.
		return params.size();
	}

	/**
	 * This should only be used in legacy code.
	 */
	@Deprecated
  public String[] getChoicesForParam(String paramName)
  {
  	// The base version offers no choices.
  	return new String[] { };
  }

	public JSONObject getAccounts()
	{
		// Wrapped by JSONObject.unmodifiable, so callers read accounts here and change them
		// through the account methods below.
		return JSONObject.unmodifiable(params.getJSONObject(PARAM_ACCOUNTS));
	}

	public boolean hasAccount(String accountIdentifier)
	{
		return params.getJSONObject(PARAM_ACCOUNTS).containsKey(accountIdentifier);
	}

	public JSONObject getAccount(String accountIdentifier)
	{
		// Reads one account object from the live params, without the unmodifiable wrapper that
		// getAccounts applies.
		return params.getJSONObject(PARAM_ACCOUNTS).getJSONObject(accountIdentifier);
	}

	public void addAccount(String accountIdentifier, JSONObject account)
	{
		// The first account added is marked default. This changes the passed account object before
		// storing it.
		if (getAccounts().size() == 0)
			account.put(ACCOUNT_FLAG_IS_DEFAULT, true);

		params.getJSONObject(PARAM_ACCOUNTS).put(accountIdentifier, account);
	}

	/**
	 * Used to update an existing account in the account collection. The account identifier may be changed.
	 * Passing an account JSON will replace account data.
	 */
	public void updateAccount(int index, JSONObject jsonUpdatedAccount)
	{
		// Positions follow getMemberNames order. An index outside 0 to size minus 1 throws
		// IndexOutOfBoundsException from the list.
		JSONObject accounts = getAccounts();
		List<String> accountIdentifiers = Arrays.asList(accounts.getMemberNames());
		String identifierToUpdate = accountIdentifiers.get(index);
		// The new identifier is read from the updated account under getAccountIdentifierParamName,
		// which lets the account be renamed. For example, accounts a, b and c with index 1 and
		// identifier 'x' are rebuilt to hold a, x and c, with b gone.
		String updatedIdentifier = jsonUpdatedAccount.getString(getAccountIdentifierParamName());

		JSONObject updatedAccounts = new JSONObject();
		for (String accountIdentifier : accountIdentifiers)
		{
			if (accountIdentifier.equals(identifierToUpdate))
				updatedAccounts.put(updatedIdentifier, jsonUpdatedAccount);
			else
				updatedAccounts.put(accountIdentifier, accounts.get(accountIdentifier));
		}

		// The whole accounts member is replaced by the rebuilt object rather than edited in place.
		params.put(PARAM_ACCOUNTS, updatedAccounts);
	}

	public void updateAccount(String identifierToUpdate, JSONObject jsonUpdatedAccount)
	{
		JSONObject accounts = getAccounts();
		String[] accountIdentifiers = accounts.getMemberNames();

		JSONObject updatedAccounts = new JSONObject();
		for (String identifier : accountIdentifiers)
		{
			// If no identifier matches, every account is copied unchanged and the updated account
			// is not stored.
			if (identifier.equals(identifierToUpdate))
				updatedAccounts.put(identifierToUpdate, jsonUpdatedAccount);
			else
				updatedAccounts.put(identifier, accounts.get(identifier));
		}

		params.put(PARAM_ACCOUNTS, updatedAccounts);
	}

	public void updateDefaultAccount(int indexOfDefault)
	{
		JSONObject accounts = getAccounts();
		List<String> accountIdentifiers = Arrays.asList(accounts.getMemberNames());
		// Throws IndexOutOfBoundsException for an index outside the member list.
		String identifierOfDefault = accountIdentifiers.get(indexOfDefault);

		JSONObject updatedAccounts = new JSONObject();
		for (String identifier : accountIdentifiers)
		{
			JSONObject updatedAccount = accounts.getJSONObject(identifier);
			// Every account gets is_default rewritten, true only for the chosen identifier, so
			// exactly one stays default. For example, with accounts a and b and index 0, a is true
			// and b is false.
			updatedAccount.put(ACCOUNT_FLAG_IS_DEFAULT, identifier.equals(identifierOfDefault));
			updatedAccounts.put(identifier, updatedAccount);
		}

		params.put(PARAM_ACCOUNTS, updatedAccounts);
	}

	public void removeAccount(String accountIdentifier)
	{
		// Only deletes the member; the is_default flags of the remaining accounts are left as they
		// are.
		params.getJSONObject(PARAM_ACCOUNTS).remove(accountIdentifier);
	}

	public abstract String getAccountIdentifierParamName();

	public String getMigrationAccountIdentifier()
	{
		return "default";
	}

	public void migrateToMultipleAccounts()
	{
		String migrationAccountIdentifier = getMigrationAccountIdentifier();
		// The identifier must be one or more letters, digits or hyphens, and this is checked
		// before anything changes. For example, 'default' passes and 'my account' throws
		// IllegalArgumentException.
		if (!migrationAccountIdentifier.matches("^[a-zA-Z0-9-]+$"))
			throw new IllegalArgumentException("The migration account identifier '" + migrationAccountIdentifier + "' is not valid - service account identifiers may only contain alphanumerics and hyphens");

		// Migrates only when no account exists and params holds something besides the accounts
		// member, so running it again after a migration does nothing.
		if (getAccounts().size() == 0 && getNumParams() > 1)
		{
			// The flat params object itself becomes the account: its accounts member is removed,
			// then it gets the identifier and both flags. For example, params holding the accounts
			// member and 'key' become accounts {default: {key, identifier 'default', is_default,
			// in_use}}.
			JSONObject migrationAccount = this.params;
			migrationAccount.remove(PARAM_ACCOUNTS);
			migrationAccount.put(getAccountIdentifierParamName(), migrationAccountIdentifier);
			migrationAccount.put(ACCOUNT_FLAG_IS_DEFAULT, true);
			migrationAccount.put(ACCOUNT_FLAG_IN_USE, true);

			// A fresh params object with an empty accounts member must be in place before
			// addAccount, which reads it through getAccounts.
			this.params = new JSONObject();
			this.params.put(PARAM_ACCOUNTS, new JSONObject());

			// With no accounts yet, addAccount sets is_default again, matching the flag set above.
			addAccount(migrationAccountIdentifier, migrationAccount);
		}
	}

	protected void setDataValue(String name, Object value)
	{
		// Writes without recording a data update; callers mark the key themselves, as the metaclip
		// and max-files setters do.
		data.put(name, value);
	}

	protected void removeDataValue(String name)
	{
		data.remove(name);
	}

  public boolean hasData(String dataName)
  {
    return data.containsKey(dataName);
  }

	public JSONObject getData()
	{
		// Read-only wrapper. Changes go through setDataValue or the typed setters.
		return JSONObject.unmodifiable(data);
	}

  public String getJobDataTemplate()
  {
    return jobDataTemplate;
  }

	public ServiceLog getServiceLog()
	{
		return serviceLog;
	}

	public boolean supportsBulkJobs()
	{
		return false;
	}

	public boolean forceTimeoutInactiveJobs()
	{
		return true;
	}

	/**
	 * Attempt to split clips into different jobs. Default implementation just puts them all in one job.
	 *
	 * Implementations should return a map of these batches they have split the job by.
	 *
	 * @deprecated This should now be done by the service library.
	 */
	@Deprecated
	public Map<String, Map<Integer, ServiceClip>> splitClipsForBulkJobs(Map<Integer, ServiceClip> jobClips)
	{
		// Everything goes into a single batch keyed 'all clips', which holds the same map that was
		// passed in.
		Map<String, Map<Integer, ServiceClip>> jobBatches = new HashMap<>();
		jobBatches.put("all clips", jobClips);

		return jobBatches;
	}

// JSON SERIALISATION
  public JSONObject getJSON()
  {
    // Uses the same keys the JSON constructor reads, but the created and last-modified dates are
    // not written. params is put unencrypted; getJSONWithEncryptedParams gives the encrypted form.
    JSONObject jsonService = new JSONObject();

		// ID is only included when it has been set.
		if (this.id != null)
    	jsonService.put(FIELD_ID, id);

    jsonService.put(FIELD_UID, uid);
    jsonService.put(FIELD_TYPE, type);
    jsonService.put(FIELD_NAME, name);
    jsonService.put(FIELD_DESCRIPTION, description);

    jsonService.put(FIELD_PARAMS, params);

    // The status is flattened into four top-level keys, which the JSON constructor reassembles
    // into a ServiceStatus.
    jsonService.put(FIELD_STATUS_CODE, status.getCode());
    jsonService.put(FIELD_STATUS, status.getName());
    jsonService.put(FIELD_STATUS_DETAILS, status.getDetails());
    jsonService.put(FIELD_STATUS_DATA, status.getData());

		jsonService.put(FIELD_DATA, data);
    jsonService.put(FIELD_JOB_DATA_DESC, jobDataTemplate);

    return jsonService;
  }

	/**
	 * Get JSON with encrypted params.
	 */
	public JSONObject getJSONWithEncryptedParams()
	{
		JSONObject jsonService = getJSON();
		// Only the returned JSON carries encrypted params; this.params is left as it was.
		jsonService.put(FIELD_PARAMS, getEncryptedParams(this.params));

		return jsonService;
	}

// HTML OUTPUT
	/**
	 * @deprecated Use no-parameter version.
	 */
	@Deprecated
	public String getHTML(boolean serviceIsConfigured)
	{
		// The flag is ignored.
		return getHTML();
	}

  public String getHTML()
  {
    StringBuilder html = new StringBuilder();

    html.append("<table>");
    html.append("<tr>").append("<td>UID: </td><td>").append(getUID()).append("</td></tr>");
    html.append("<tr>").append("<td>Name: </td><td>").append(getName()).append("</td></tr>");
    html.append("<tr>").append("<td>Description: </td><td>").append(getDescription()).append("</td></tr>");
    html.append("</table>");

    return html.toString();
  }

  public String getSummaryHTML()
  {
		String statusSummary = getStatus().getSummary();
		// StringUtils.abbreviate caps the result at 120 characters including the trailing '...'.
		// For example, a 150-character summary becomes its first 117 characters plus '...'.
		if (statusSummary.length() > 120)
			statusSummary = StringUtils.abbreviate(getStatus().getSummary(), 120);

    String html = "<tr><td>Service: </td><td>" + getName() + " - " + getUID() + "</td></tr>" +
                  "<tr><td>Status: </td><td>" + statusSummary + "</td></tr>";

    return html;
  }

	public boolean getDebug()
	{
		return serviceLog.getDebug();
	}

  public void debug(String message)
  {
		serviceLog.debug(message);
  }

	public void debug(String className, String methodName, String message)
	{
		serviceLog.debug(className, methodName, message);
	}

  public void info(String message)
  {
		serviceLog.info(message);
  }

  @Deprecated
  public JSONObject getJobData(String jobType)
  {
    return new JSONObject();
  }

	/**
	 * Replace all of the params with an encrypted version.
	 */
	public void encryptParams()
	{
		// Nothing records whether params are currently encrypted, so encryptParams and
		// decryptParams must be called in matching pairs.
		this.params = getEncryptedParams(this.params);
	}

	/**
	 * Get an encrypted version of the params.
	 */
	public JSONObject getEncryptedParams()
	{
		return getEncryptedParams(this.params);
	}

	/**
	 * Get an encrypted version of the given params.
	 */
	public JSONObject getEncryptedParams(JSONObject paramsToEncrypt)
	{
		List<String> paramNamesToEncrypt = getEncryptedParamNames();
		// With no names to encrypt, the same object is returned rather than a copy. This is the
		// base-class case, because getEncryptedParamNames is empty there.
		if (paramNamesToEncrypt.size() == 0)
			return paramsToEncrypt;

		JSONObject encryptedParams = new JSONObject();
		for (String paramName : paramsToEncrypt.getMemberNames())
		{
			if (paramNamesToEncrypt.contains(paramName))
			{
				// The value is read as a string and passed to Encryption.simpleEncrypt together
				// with its parameter name; other members are copied across as they are.
				Object encryptedParam = Encryption.simpleEncrypt(paramsToEncrypt.getString(paramName), paramName);
				encryptedParams.put(paramName, encryptedParam);
			}
			else
			{
				encryptedParams.put(paramName, paramsToEncrypt.get(paramName));
			}
		}

		// The loop has already copied the accounts member as-is. It is now overwritten with a copy
		// in which each account goes through this same method, so per-account parameters named in
		// getEncryptedParamNames are encrypted too.
		if (paramsToEncrypt.containsKey(PARAM_ACCOUNTS))
		{
			JSONObject accounts = paramsToEncrypt.getJSONObject(PARAM_ACCOUNTS);
			JSONObject encryptedAccounts = new JSONObject();
			for (String accountIdentifier : accounts.getMemberNames())
				encryptedAccounts.put(accountIdentifier, getEncryptedParams(accounts.getJSONObject(accountIdentifier)));

			encryptedParams.put(PARAM_ACCOUNTS, encryptedAccounts);
		}

		return encryptedParams;
	}

	/**
	 * Replace all of the params with an unencrypted version.
	 */
	public void decryptParams()
	{
		this.params = getDecryptedParams(this.params);
	}

	/**
	 * Get an decrypted version of the given params.
	 */
	public JSONObject getDecryptedParams(JSONObject paramsToDecrypt)
	{
		List<String> paramNamesToDecrypt = getEncryptedParamNames();
		if (paramNamesToDecrypt.size() == 0)
			return paramsToDecrypt;

		JSONObject decryptedParams = new JSONObject();
		for (String paramName : paramsToDecrypt.getMemberNames())
		{
			Object decryptedParam = paramsToDecrypt.get(paramName);
			if (paramNamesToDecrypt.contains(paramName))
			{
				try
				{
					// simpleDecrypt takes only the value, while simpleEncrypt also takes the
					// parameter name.
					decryptedParam = Encryption.simpleDecrypt(paramsToDecrypt.getString(paramName));
				}
				catch (IllegalArgumentException ex)
				{
					// When decryption throws IllegalArgumentException, the stored value is kept as
					// it was and only logged, so params saved without encryption still load.
					this.info("Found '" + paramName + "' unencrypted. It will be encrypted the next time the service details are reloaded.");
				}
			}

			decryptedParams.put(paramName, decryptedParam);
		}

		// Accounts are decrypted recursively, the same way getEncryptedParams encrypts them.
		if (paramsToDecrypt.containsKey(PARAM_ACCOUNTS))
		{
			JSONObject accounts = paramsToDecrypt.getJSONObject(PARAM_ACCOUNTS);
			JSONObject decryptedAccounts = new JSONObject();
			for (String accountIdentifier : accounts.getMemberNames())
				decryptedAccounts.put(accountIdentifier, getDecryptedParams(accounts.getJSONObject(accountIdentifier)));

			decryptedParams.put(PARAM_ACCOUNTS, decryptedAccounts);
		}

		return decryptedParams;
	}

	protected List<String> getEncryptedParamNames()
	{
		// The base list is empty, which makes encryption and decryption pass-throughs; subclasses
		// list the parameter names to encrypt.
		return Arrays.asList(new String[]{});
	}
}
