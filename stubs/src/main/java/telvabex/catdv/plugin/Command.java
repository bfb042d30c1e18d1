// Stands in for the host media server's plug-in API; the host supplies the real one at run time.
package telvabex.catdv.plugin;

public interface Command {
    String getName();
    int getMenu();
    int getClipMode();
    String getShortcut();
    CommandArgument[] getArguments();
    CommandResponse execute(ClientContext context, CommandParameters params) throws Exception;
}
