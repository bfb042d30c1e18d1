// Stands in for the host media server's plug-in API; the host supplies the real one at run time.
package telvabex.catdv.plugin;

import java.util.List;
import java.util.Map;

public interface ServiceContext {
    boolean isStandalone();
    void sendNotification(Map<String, Object> details);
    void setNotificationListener(List<Map<String, Object>> filters, NotificationListener listener);
}
