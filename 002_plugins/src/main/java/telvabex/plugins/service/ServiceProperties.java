package telvabex.plugins.service;

import telvabex.plugins.shared.rest.client.RestAPI;

/**
 * This interface provides methods for the common properties of the different cloud services,
 * read from system properties named with the plugin's property prefix.
 * <b>SERVICE_UUID</b> is the user readable name of this installation of the service.
 */
public interface ServiceProperties {

	String SERVICE_PROPERTY_DEBUG = "debug";
	String SERVICE_PROPERTY_LICENCE_CODE = "licence_code";
	String SERVICE_PROPERTY_SERVICE_UUID = "service_uuid";

	String getType();
  String getClientCode();
	String getDefaultUUID();
  String getPropertyPrefix();

	default String getServiceProperty(String name) {
		// Properties are read as "<prefix>.<name>", e.g. "<prefix>.debug"; the result is null when
		// the property is unset.
		return System.getProperty(getPropertyPrefix() + "." + name);
	}

	default String getDebug() {
		String debug = getServiceProperty(SERVICE_PROPERTY_DEBUG);
		// An unset property reads as "false"; any set value is returned unchanged.
		return (debug != null) ? debug : "false";
	}

	default String getServiceUUID() {
		String serviceUUID = getServiceProperty(SERVICE_PROPERTY_SERVICE_UUID);
		return (serviceUUID != null) ? serviceUUID : getDefaultUUID();
	}

	default void initLog() {
		String propertyDebug = getServiceProperty(SERVICE_PROPERTY_DEBUG);
		// Only the exact value "true" turns debug logging on; "TRUE" or "yes" leave it off.
		boolean debug = (propertyDebug != null && propertyDebug.equals("true")) ? true : false;
		ServiceLog.setDebug(getType(), debug);
	}

	default void initLicense() {
		String licenceCode = getServiceProperty(SERVICE_PROPERTY_LICENCE_CODE);
		// A missing or empty licence code only prints a notice. Nothing is registered and no
		// exception is thrown.
		if (licenceCode != null && !licenceCode.isEmpty()) {
			RestAPI.addClientKey(getClientCode(), licenceCode);
		} else {
			System.out.println(getType().toUpperCase() + "_LOG_INFO No plugin licence code found in the properties: " + getPropertyPrefix() + "." + SERVICE_PROPERTY_LICENCE_CODE);
		}
	}

}
