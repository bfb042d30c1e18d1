// Stand-in for the host media server (not the real server), used to run and test the plug-ins:
// a start program that loads one plug-in, drives it the way the host does, and prints what happens.
package telvabex.catdv.host;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.Command3;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.catdv.plugin.NotificationListener;
import telvabex.catdv.plugin.Plugin3;
import telvabex.catdv.plugin.ServicePlugin;

public class PluginHost {
    private static final String USAGE = "Usage: PluginHost <plug-in class> [--standalone] [--user-role N]"
            + " [--clips <clips.json>] [--command <name> [--arg <value>]...]";

    public static void main(String[] args) throws Exception {
        String className = null;
        String clipsFile = null;
        String commandName = null;
        boolean standalone = false;
        int role = 0;
        List<String> commandArgs = new ArrayList<>();
        try {
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--standalone" -> standalone = true;
                    case "--user-role" -> role = Integer.parseInt(args[++i]);
                    case "--clips" -> clipsFile = args[++i];
                    case "--command" -> commandName = args[++i];
                    case "--arg" -> commandArgs.add(args[++i]);
                    default -> {
                        if (args[i].startsWith("--") || className != null) {
                            throw new IllegalArgumentException(args[i]);
                        }
                        className = args[i];
                    }
                }
            }
            if (className == null) {
                throw new IllegalArgumentException("no plug-in class");
            }
        } catch (RuntimeException e) {
            System.err.println(USAGE);
            System.exit(1);
        }

        StandInServer server = new StandInServer();
        Object plugin = Class.forName(className).getDeclaredConstructor().newInstance();
        int status = 0;
        if (plugin instanceof Plugin3 p) {
            Clip[] clips = clipsFile == null ? new Clip[0] : server.loadClips(new File(clipsFile)).toArray(new Clip[0]);
            ClientContext3 context = new StandInClientContext(server, 1, "user1", "Default", role);
            p.init(new StandInServerContext(server));
            if (plugin instanceof NotificationListener listener) {
                server.setNotificationListener(List.of(Map.<String, Object>of("type", "archive.job.status")), listener);
            }
            System.out.println("Plug-in: " + p.getPluginName());
            System.out.println("Version: " + p.getPluginVersion());
            try {
                Command[] commands = p.getCommands(context);
                System.out.println("Commands (" + commands.length + "):");
                Command chosen = null;
                for (Command command : commands) {
                    System.out.println(command.getName());
                    if (command.getName().equals(commandName)) {
                        chosen = command;
                    }
                }
                if (commandName != null && chosen == null) {
                    System.out.println("No command named '" + commandName + "'");
                    status = 1;
                } else if (chosen != null) {
                    run(chosen, context, clips, commandArgs);
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = 1;
            } finally {
                p.shutdown();
            }
        } else if (plugin instanceof ServicePlugin p) {
            StandInHttpFront front = standalone ? startHttpFront(server) : null;
            try {
                p.init(new StandInServiceContext(server, standalone));
                System.out.println("Service plug-in: " + p.getPluginName());
                System.out.println("Version: " + p.getPluginVersion());
                p.shutdown();
            } finally {
                if (front != null) {
                    front.stop();
                }
            }
        } else {
            System.out.println(className + " is neither a Plugin3 nor a ServicePlugin");
            status = 1;
        }
        if (status != 0) {
            System.exit(status);
        }
    }

    /**
     * The host's REST API over HTTP, as a standalone service reaches it: catdv.rest_api.host, .port,
     * .user and .password point at it, each only where not already set.
     */
    private static StandInHttpFront startHttpFront(StandInServer server) throws Exception {
        System.getProperties().putIfAbsent("catdv.rest_api.host", "127.0.0.1");
        System.getProperties().putIfAbsent("catdv.rest_api.user", "user1");
        System.getProperties().putIfAbsent("catdv.rest_api.password", "stand-in");
        StandInHttpFront front = new StandInHttpFront(server, System.getProperty("catdv.rest_api.user"),
                System.getProperty("catdv.rest_api.password"));
        int port = front.start(Integer.parseInt(System.getProperty("catdv.rest_api.port", "0")));
        System.getProperties().putIfAbsent("catdv.rest_api.port", Integer.toString(port));
        System.out.println("REST API over HTTP: http://127.0.0.1:" + port + "/catdv/api/");
        return front;
    }

    /** Runs a command on the clips, following chained actions; a form-based command only shows its form title. */
    private static void run(Command command, ClientContext3 context, Clip[] clips, List<String> given) throws Exception {
        while (command != null) {
            System.out.println("Running: " + command.getName());
            if (command instanceof Command3 form) {
                ArgumentForm shown = form.getArgumentForm(context);
                System.out.println("Form: " + (shown == null ? null : shown.title));
                return;
            }
            CommandParameters params = new CommandParameters();
            params.clips = clips;
            params.arguments = arguments(command, given);
            CommandResponse response = command.execute(context, params);
            System.out.println("Result mode " + response.resultMode + ": " + response.message);
            command = response.resultMode == 4 ? response.chainedAction : null;
        }
    }

    /** The --arg values, or else what a user pressing the first button of the command's dialog would send. */
    public static String[] arguments(Command command, List<String> given) {
        CommandArgument[] dialog = command.getArguments();
        if (!given.isEmpty() || dialog == null) {
            return given.toArray(new String[0]);
        }
        String[] values = new String[dialog.length];
        for (int i = 0; i < dialog.length; i++) {
            boolean submit = "submit".equals(dialog[i].type) && dialog[i].options != null && dialog[i].options.length > 0;
            values[i] = submit ? dialog[i].options[0] : dialog[i].initialValue == null ? "" : dialog[i].initialValue;
        }
        return values;
    }
}
