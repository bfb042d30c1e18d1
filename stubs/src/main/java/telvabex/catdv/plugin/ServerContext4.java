// Stands in for the host media server's plug-in API; the host supplies the real one at run time.
package telvabex.catdv.plugin;

import java.util.List;
import java.util.Map;

public interface ServerContext4 extends ServerContext {
    void sendNotification(Map<String, Object> details);
    void setNotificationListener(List<Map<String, Object>> filters, NotificationListener listener);
    String callRESTAPI(String method, String queryString, String jsonPostData) throws Exception;
}
