// Stand-in for the host media server (not the real server), used to run and test the plug-ins:
// the server-side context handed to a plug-in's init.
package telvabex.catdv.host;

import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.NotificationListener;
import telvabex.catdv.plugin.ServerContext4;

public class StandInServerContext implements ServerContext4 {
    private final StandInServer server;

    public StandInServerContext(StandInServer server) {
        this.server = server;
    }

    public void sendNotification(Map<String, Object> details) {
        server.sendNotification(details);
    }

    public void setNotificationListener(List<Map<String, Object>> filters, NotificationListener listener) {
        server.setNotificationListener(filters, listener);
    }

    public String callRESTAPI(String method, String queryString, String jsonPostData) {
        return server.callRESTAPI(method, queryString, jsonPostData);
    }
}
