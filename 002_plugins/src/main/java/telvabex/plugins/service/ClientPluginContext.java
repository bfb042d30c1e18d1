/*
 * Adapts a client plugin's ClientContext3 to PluginContext: REST calls are handed to that context
 * unchanged and isServerContext always reports false. isStandalone and both notification methods
 * throw UnsupportedOperationException, so code running with this context must not rely on them.
 */
package telvabex.plugins.service;

import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.NotificationListener;

/**
 * Used for a service running as a client plugin
 */
public class ClientPluginContext implements PluginContext
{
	private final ClientContext3 clientContext;

	public ClientPluginContext(ClientContext3 clientContext)
	{
		this.clientContext = clientContext;
	}

	@Override
	public boolean isStandalone()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isServerContext()
	{
		return false;
	}

	@Override
	public void sendNotification(Map<String, Object> notification)
	{
		throw new UnsupportedOperationException(); // not supported in client context
	}

	@Override
	public void setNotificationListener(List<Map<String, Object>> filters, NotificationListener notificationListener)
	{
		throw new UnsupportedOperationException(); // not supported in client context
	}

	@Override
	public String callRESTAPI(String requestMethod, String queryString, String jsonPostData) throws Exception
	{
		// Returns whatever the client context returns and lets its exceptions propagate to the
		// caller.
		return clientContext.callRESTAPI(requestMethod, queryString, jsonPostData);
	}
}
