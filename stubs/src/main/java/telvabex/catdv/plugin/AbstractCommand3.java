// Stands in for the host media server's plug-in API; the host supplies the real one at run time.
package telvabex.catdv.plugin;

import java.util.Map;

public abstract class AbstractCommand3 implements Command3 {
    private final String name;
    private final int menu;
    private final int clipMode;

    protected AbstractCommand3(String name, int menu, int clipMode) {
        this.name = name;
        this.menu = menu;
        this.clipMode = clipMode;
    }

    public String getName() {
        return name;
    }

    public int getMenu() {
        return menu;
    }

    public int getClipMode() {
        return clipMode;
    }

    public String getShortcut() {
        return null;
    }

    public CommandArgument[] getArguments() {
        return null;
    }

    public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception {
        return execute((ClientContext3) context, (CommandParameters3) params);
    }

    public ArgumentForm getArgumentForm(ClientContext3 context) throws Exception {
        return null;
    }

    public ArgumentFormItemUpdate[] processEvent(ClientContext3 context, String event, Map<String, String> params) throws Exception {
        return new ArgumentFormItemUpdate[0];
    }

    public CommandResponse execute(ClientContext3 context, CommandParameters3 params) throws Exception {
        return new CommandResponse();
    }
}
