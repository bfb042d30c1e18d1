/*
 * Holds mutable settings for a job queue listing: the filter names offered, the selected filter, a
 * display cap of 5000 jobs by default, and optional clip IDs with a summary. The default list
 * omits Running, Waiting and Queued. setFilterOptionsForClipActivity replaces it with a seven-name
 * list that starts with All and drops Recent.
 */
package telvabex.plugins.service.command;

import java.util.List;

public class ServiceJobQueueCommandOptions {
	
	public final static String FILTER_RECENT = "Recent";
	public final static String FILTER_PENDING = "Pending";
	public final static String FILTER_RUNNING = "Running";
	public final static String FILTER_WAITING = "Waiting";
	public final static String FILTER_QUEUED = "Queued";
	public final static String FILTER_COMPLETE = "Complete";
	public final static String FILTER_FAILED = "Failed";
	public final static String FILTER_ALL = "All";

	public int clipMode = 0;
	
	public String[] filterOptions = { FILTER_RECENT, FILTER_PENDING, FILTER_COMPLETE, FILTER_FAILED, FILTER_ALL };
	public Integer maxJobsToDisplay = 5000;
	public String filterField = FILTER_RECENT;
	
	public List<Integer> clipIDs = null;
	public String clipsSummary = null;
	
	public void setFilterOptionsForClipActivity() {
		filterOptions = new String[] { FILTER_ALL, FILTER_PENDING, FILTER_RUNNING, FILTER_WAITING, FILTER_QUEUED, FILTER_COMPLETE, FILTER_FAILED };
	}
}
