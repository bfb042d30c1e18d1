/*
 * Static map shared across the process, from service type code to JobContextFactory. Registering a
 * code that is already present replaces its factory and prints a notice, and looking up an unknown
 * code returns null.
 */
package telvabex.plugins.job;

import java.util.HashMap;

public class JobContextFactoryRegistry {
	private static HashMap<String, JobContextFactory> factories = new HashMap<>();

	public static void register(String serviceTypeCode, JobContextFactory factory) {
		// Logs before the put so the old factory's class name can still be read.
		if (factories.containsKey(serviceTypeCode))
			System.out.println("Replacing JobContextFactory for " + serviceTypeCode +
				", " + get(serviceTypeCode).getClass().getSimpleName() + " to " + factory.getClass().getSimpleName());
		factories.put(serviceTypeCode, factory);
	}

	public static void deregister(String serviceTypeCode) {
		factories.remove(serviceTypeCode);
	}

	public static JobContextFactory get(String serviceTypeCode) {
		return factories.get(serviceTypeCode);
	}
}
