/*
 * Builds a Job for a type, initial status, user and clip.
 */
package telvabex.plugins.job;

public interface JobFactory {
	public Job createJob(JobContext jobContext, String jobType, int statusCode,
				  String statusDescription, int userID, Integer clipID, Integer memberIndex) throws Exception;
}
