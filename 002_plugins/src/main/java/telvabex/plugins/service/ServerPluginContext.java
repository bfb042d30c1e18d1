/*
 * Adapts a ServerContext4 to PluginContext. It reports a server, non-standalone context and passes
 * notification sending, listener registration and REST calls straight to the wrapped server
 * context, so behaviour and exceptions come from that context.
 */
package telvabex.plugins.service;

import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.NotificationListener;
import telvabex.catdv.plugin.ServerContext4;

public class ServerPluginContext implements PluginContext {

	/**
	 * The host server context that every delegated call goes to.
	 */
	private final ServerContext4 serverContext;

	public ServerPluginContext(ServerContext4 serverContext) {
		this.serverContext = serverContext;
	}

	@Override
	public boolean isStandalone() {
		return false;
	}

	@Override
	public boolean isServerContext() {
		return true;
	}

	@Override
	public void sendNotification(Map<String, Object> notification) {
		serverContext.sendNotification(notification);
	}

	@Override
	public void setNotificationListener(List<Map<String, Object>> filters, NotificationListener notificationListener) {
		serverContext.setNotificationListener(filters, notificationListener);
	}

	@Override
	public String callRESTAPI(String requestMethod, String queryString, String jsonPostData) throws Exception {
		return serverContext.callRESTAPI(requestMethod, queryString, jsonPostData);
	}
}
