// Stands in for the host media server's plug-in API; the host supplies the real one at run time.
package telvabex.catdv.plugin;

import java.util.Map;

public interface Command3 extends Command {
    ArgumentForm getArgumentForm(ClientContext3 context) throws Exception;
    ArgumentFormItemUpdate[] processEvent(ClientContext3 context, String event, Map<String, String> params) throws Exception;
    CommandResponse execute(ClientContext3 context, CommandParameters3 params) throws Exception;
}
