package telvabex.plugins.job;

import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.shared.rest.client.RestAPI;

/**
 * Creates the JobContext subclass for one service type. Registered in JobContextFactoryRegistry.
 */
public interface JobContextFactory {
	public JobContext createJobContext(RestAPI catDVapi, ServiceConfig serviceConfig) throws Exception;
}
