package telvabex.plugins.shared.util;

import java.io.PrintWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class ReflectionUtils {

	/**
	 * Writes the title, then every live thread with its state, the lock it waits for, its full
	 * stack and the monitors it holds. The writer is flushed, not closed.
	 */
	public static void printThreadInfo(PrintWriter out, String title) {
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		out.println(title);
		for (ThreadInfo info : threads.dumpAllThreads(threads.isObjectMonitorUsageSupported(), threads.isSynchronizerUsageSupported())) {
			out.print("\"" + info.getThreadName() + "\" Id=" + info.getThreadId() + " " + info.getThreadState());
			if (info.getLockName() != null)
				out.print(" on " + info.getLockName());
			if (info.getLockOwnerName() != null)
				out.print(" owned by \"" + info.getLockOwnerName() + "\" Id=" + info.getLockOwnerId());
			out.println();

			StackTraceElement[] stack = info.getStackTrace();
			for (int depth = 0; depth < stack.length; depth++) {
				out.println("\tat " + stack[depth]);
				for (MonitorInfo monitor : info.getLockedMonitors()) {
					if (monitor.getLockedStackDepth() == depth)
						out.println("\t-  locked " + monitor);
				}
			}
			for (LockInfo synchronizer : info.getLockedSynchronizers())
				out.println("\t-  holds " + synchronizer);
			out.println();
		}
		out.flush();
	}
}
