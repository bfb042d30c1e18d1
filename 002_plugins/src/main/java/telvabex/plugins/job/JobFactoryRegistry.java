package telvabex.plugins.job;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide static map from job type ("Copy", "Move", "Restore", "Purge", ...) to factory.
 * Job threads read it, so the map is a ConcurrentHashMap.
 */
public class JobFactoryRegistry {
	private static ConcurrentHashMap<String, JobFactory> factories = new ConcurrentHashMap<>();

	public static void register(String jobType, JobFactory factory) {
		// Registering a type twice replaces the earlier factory and only prints a notice.
		JobFactory previous = factories.put(jobType, factory);
		if (previous != null)
			System.out.println("Replacing JobFactory for " + jobType +
				", " + previous.getClass().getSimpleName() + " to " + factory.getClass().getSimpleName());
	}

	public static void deregister(String jobType) {
		factories.remove(jobType);
	}

	public static JobFactory get(String jobType) {
		// Returns null for a type that was never registered or has been deregistered.
		return factories.get(jobType);
	}
}
