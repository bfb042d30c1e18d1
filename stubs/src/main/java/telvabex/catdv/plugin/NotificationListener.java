// Stands in for the host media server's plug-in API; the host supplies the real one at run time.
package telvabex.catdv.plugin;

import java.util.Map;

public interface NotificationListener {
    void onNotification(Map<String, Object> details);
}
