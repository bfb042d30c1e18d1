/*
 * Receives job events. handleError turns a non-null error into a JOB_FAILED event and prints,
 * rather than rethrows, any exception raised while delivering it.
 */
package telvabex.plugins.job;

public interface JobListener {
	void jobProgressChanged(JobContext jobContext, Job job, JobEvent evt) throws Exception;

	default void handleError(JobContext jobContext, Job job, JobError error) {
		if (error != null) {
			try {
				jobProgressChanged(jobContext, job, new JobEvent(error));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
