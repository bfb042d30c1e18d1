package telvabex.plugins.shared.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Lock objects shared by jobs with the same lock ID, used as monitors:
 * synchronized (JobLocks.get().getJobLock(id)) { ... } with releaseJobLock(id) in a finally.
 *
 * Locks are reference counted: every getJobLock must be matched by one releaseJobLock, and the
 * same ID gives the same object for as long as any holder has not released it. Nested get/release
 * of the same ID by one thread is therefore safe.
 */
public class JobLocks {
	private static final JobLocks instance = new JobLocks();

	private static class Entry {
		final Object lock = new Object();
		int count;
	}

	private final Map<String, Entry> locks = new HashMap<>();

	public static JobLocks get() {
		return instance;
	}

	public synchronized Object getJobLock(String lockID) {
		Entry entry = locks.computeIfAbsent(lockID, id -> new Entry());
		entry.count++;
		return entry.lock;
	}

	/**
	 * Releasing an ID that is not held does nothing.
	 */
	public synchronized void releaseJobLock(String lockID) {
		Entry entry = locks.get(lockID);
		if (entry != null && --entry.count <= 0)
			locks.remove(lockID);
	}
}
