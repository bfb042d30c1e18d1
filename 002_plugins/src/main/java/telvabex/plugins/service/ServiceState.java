/*
 * Declares the lifecycle of a service's state: loading with or without a ServiceContext, creating
 * job contexts, cancelling a job, closing, and reporting whether it is loaded and running.
 */
package telvabex.plugins.service;

import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;

public interface ServiceState {
    ServiceConfig getConfig();
    void load() throws Exception;
    void load(ServiceContext context) throws Exception ;
    JobContext createJobContext() throws Exception;
    void close() throws Exception;
    boolean cancelJob(JobContext context, Job job) throws Exception ;
    boolean isLoaded();
    boolean isRunning();
}
