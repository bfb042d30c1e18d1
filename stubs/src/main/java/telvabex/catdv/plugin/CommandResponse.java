// Stands in for the host media server's plug-in API; the host supplies the real one at run time.
package telvabex.catdv.plugin;

public class CommandResponse {
    public int resultMode;
    public String message;
    public Command chainedAction;

    public CommandResponse() {
    }
}
