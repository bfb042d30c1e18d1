package telvabex.plugins.service;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide static map from service type code to factory. Service threads read it, so the map
 * is a ConcurrentHashMap.
 */
public class ServiceConfigFactoryRegistry {
	private static ConcurrentHashMap<String, ServiceConfigFactory> factories = new ConcurrentHashMap<>();

	public static void register(String serviceTypeCode, ServiceConfigFactory factory) {
		// Registering a code twice replaces the earlier factory and only prints a notice.
		ServiceConfigFactory previous = factories.put(serviceTypeCode, factory);
		if (previous != null)
			System.out.println("Replacing ServiceConfigFactory for " + serviceTypeCode +
				", " + previous.getClass().getSimpleName() + " to " + factory.getClass().getSimpleName());
	}

	public static void deregister(String serviceTypeCode) {
		factories.remove(serviceTypeCode);
	}

	public static ServiceConfigFactory get(String serviceTypeCode) {
		// Returns null for a code that was never registered or has been deregistered.
		return factories.get(serviceTypeCode);
	}
}
