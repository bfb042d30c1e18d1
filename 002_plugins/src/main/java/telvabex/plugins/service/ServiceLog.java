/*
 * Prints service log lines to standard output, tagged with the service type in upper case and,
 * when known, the service UID. Debug output is switched per service type through a static map
 * shared by every instance, so setDebug affects all loggers of that type, including the
 * short-lived ones the static helpers create.
 */
package telvabex.plugins.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceLog {

	private static final Map<String, Boolean> debugFlags = new ConcurrentHashMap<String, Boolean>();
	
	/**
	 * When true, each line is prefixed with the thread name and the time of day.
	 */
	private static boolean testMode = false;
	
	public static void setTestMode(boolean testMode) {
		
		ServiceLog.testMode = testMode;
	}
	
	// Call this to set debug output to console or disable it
	
	public static void setDebug(String serviceType, boolean debug) {
		
		// Keys are upper-cased like the constructors' types, so foo and FOO share one flag.
		debugFlags.put(serviceType.toUpperCase(), debug);
	}
	
	// For callers without a service UID, so the message cannot include it

	public static void debug(String serviceType, String className, String methodName, String message) {
		
		new ServiceLog(serviceType).debug(className, methodName, message);
	}
	
	public static void info(String serviceType, String message) {
		
		new ServiceLog(serviceType).info(message);
	}
	
	private final String serviceType;
	
	private String serviceUID = null;
	
	public ServiceLog(String serviceType) {
		
		this.serviceType = serviceType.toUpperCase();
	}

	public ServiceLog(String serviceType, String serviceUID) {
		
		this.serviceType = serviceType.toUpperCase();
		this.serviceUID = serviceUID;
	}
	
	public boolean getDebug() {
		
		// A type with no flag set is recorded as false on first use, so debug output stays off
		// until setDebug turns it on.
		if (!debugFlags.containsKey(serviceType)) {
			
			debugFlags.put(serviceType, false);  // Default false
		}
		
		return debugFlags.get(serviceType);
	}
	
	// Debug message without class and method names
	
	public void debug(String message) {
		
		if (getDebug()) {
			
			System.out.println(getPrefix() + serviceType + "_LOG_DEBUG " + (serviceUID != null ? "[" + serviceUID + "] " : "") + message);
		}
	}
	
	public void debug(String className, String methodName, String message) {
		
		if (getDebug()) {

			System.out.println(getPrefix() + serviceType + "_LOG_DEBUG " + className + "::" + methodName + " - " + (serviceUID != null ? "[" + serviceUID + "] " : "") + message);
		}
	}
	
	public void info(String message) {

		System.out.println(getPrefix() + serviceType + "_LOG_INFO " + (serviceUID != null ? "[" + serviceUID + "] " : "") + message);
	}
	
	private String getPrefix() {
		
		// Example in test mode: a line on thread main at 14:03:07.125 starts with main;
		// 14:03:07.125 followed by a space; outside test mode the prefix is empty.
		return !testMode ? "" : Thread.currentThread().getName() + "; " + new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " ";
	}
}
