// Stand-in for the host media server (not the real server), used to run and test the plug-ins:
// the context handed to a service plug-in; notifications go through the same StandInServer.
package telvabex.catdv.host;

import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.NotificationListener;
import telvabex.catdv.plugin.ServiceContext;

public class StandInServiceContext implements ServiceContext {
    private final StandInServer server;
    private final boolean standalone;

    public StandInServiceContext(StandInServer server, boolean standalone) {
        this.server = server;
        this.standalone = standalone;
    }

    public boolean isStandalone() {
        return standalone;
    }

    public void sendNotification(Map<String, Object> details) {
        server.sendNotification(details);
    }

    public void setNotificationListener(List<Map<String, Object>> filters, NotificationListener listener) {
        server.setNotificationListener(filters, listener);
    }
}
