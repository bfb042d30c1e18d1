/*
 * Abstracts the host a plugin runs in: whether it is a server or standalone, sending and listening
 * for notifications, and calling the REST API.
 */
package telvabex.plugins.service;

import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.NotificationListener;

public interface PluginContext {

	boolean isServerContext();

	boolean isStandalone();

	void sendNotification(Map<String, Object> notification);

	void setNotificationListener(List<Map<String, Object>> filters, NotificationListener notificationListener);

	String callRESTAPI(String requestMethod, String queryString, String jsonPostData) throws Exception;
}
