// Stands in for the host media server's plug-in API; the host supplies the real one at run time.
package telvabex.catdv.plugin;

import java.util.Map;

public class CommandParameters3 extends CommandParameters {
    public Map<String, String> parameters;

    public CommandParameters3() {
    }
}
