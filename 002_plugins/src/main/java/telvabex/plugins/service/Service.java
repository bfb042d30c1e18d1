/*
 * Lifecycle contract for a service: verify it and get a JSON result, start, stop, check
 * initialisation, and run a job that reports to a listener.
 */
package telvabex.plugins.service;

import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobListener;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public interface Service {

	JSONObject verifyService() throws ServiceException;

	void start();

	void stop() throws Exception;

	boolean isInitialised();

	void runJob(JobContext jobContext, Job job, JobListener jobListener) throws Exception;
}
