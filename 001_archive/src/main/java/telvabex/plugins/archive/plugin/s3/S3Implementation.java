/*
 * Describes an S3 archive service plugin whose settings are read through the service properties it
 * inherits from ServiceProperties. The default methods look up the initial name, the initial
 * description and the multi-account flag from those properties, and use the implementer's defaults
 * when a property is absent.
 */
package telvabex.plugins.archive.plugin.s3;

import telvabex.plugins.service.ServiceProperties;

public interface S3Implementation extends ServiceProperties {

    static final String SERVICE_PROPERTY_INITIAL_NAME = "initial_name";
    static final String SERVICE_PROPERTY_INITIAL_DESCRIPTION = "initial_description";

    /**
     * The lookup uses this exact string, suffix included.
     */
    static final String SERVICE_PROPERTY_ENABLE_MULTIPLE_ACCOUNTS = "enable_multiple_accounts_swqpo";


    public String getServiceDefaultName();

    public String getServiceDefaultDescription();


    /**
     * @return version number of 3rd party plugin
     */
    public String getPluginVersion();

    public String getPluginName();

    public String getPanelName();

    public String getPanelDescription();



    public default String getInitialName(){
        String initialName = getServiceProperty(SERVICE_PROPERTY_INITIAL_NAME);
        if (initialName != null) {
            return initialName;
        }
       // Only a null property falls back to the default, so an empty string is returned as is.
       return getServiceDefaultName();
    }

    public default String getInitialDescription(){
        String initialDesc = getServiceProperty(SERVICE_PROPERTY_INITIAL_DESCRIPTION);
        if (initialDesc != null){
            return initialDesc;
        }
        return getServiceDefaultDescription();
    }

	/**
	 * @return true if multiple accounts are enabled
	 */
	public default boolean isMultipleAccountsEnabled(){
		String enableMultipleAccounts = getServiceProperty(SERVICE_PROPERTY_ENABLE_MULTIPLE_ACCOUNTS);

        // Only the exact lowercase "yes" turns this on, so "Yes", "true" and a missing property
        // all give false.
        return enableMultipleAccounts != null && enableMultipleAccounts.equals("yes");
	}

    public default boolean is3rdPartyFixed(){
        return false;
    }
}
