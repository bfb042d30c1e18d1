package telvabex.plugins.service;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Creates the ServiceConfig subclass for one service type. Registered in ServiceConfigFactoryRegistry.
 */
public interface ServiceConfigFactory {
	ServiceConfig createServiceConfig(String uid);

	ServiceConfig createServiceConfig(JSONObject jsonService);

	ServiceConfig createServiceConfig(Integer id, String uid, String type, String name, String description,
			long dateCreated, long dateLastUpdated, ServiceStatus status, JSONObject params, JSONObject data,
			String jobDataTemplate);
}
