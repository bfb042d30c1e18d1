/*
 * Adapts a catdv plugin ServiceContext to the PluginContext interface. Standalone status and
 * notification sending and listening pass straight to the wrapped context, while isServerContext
 * always answers false and callRESTAPI always throws UnsupportedOperationException.
 */
package telvabex.plugins.service;

import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.NotificationListener;

/**
 * PluginContext implementation backed by a plugin ServiceContext
 */
public class ServicePluginContext implements PluginContext {
	@Override
	public boolean isStandalone() {
		return serviceContext.isStandalone();
	}

	@Override
	public boolean isServerContext() {
		return false;
	}

	/**
	 * Set once by the constructor and used by each delegating method.
	 */
	private final telvabex.catdv.plugin.ServiceContext serviceContext;

	public ServicePluginContext(telvabex.catdv.plugin.ServiceContext serviceContext) {
		this.serviceContext = serviceContext;
	}

	@Override
	public void sendNotification(Map<String, Object> notification) {
		serviceContext.sendNotification(notification);
	}

	@Override
	public void setNotificationListener(List<Map<String, Object>> filters, NotificationListener notificationListener) {
		serviceContext.setNotificationListener(filters, notificationListener);
	}

	@Override
	public String callRESTAPI(String requestMethod, String queryString, String jsonPostData) throws Exception {
		throw new UnsupportedOperationException();
	}
}
