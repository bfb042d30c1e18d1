// Stands in for the host media server's plug-in API; the host supplies the real one at run time.
package telvabex.catdv.plugin;

public interface Plugin2 {
    String getPluginName();
    String getPluginVersion();
    String getVendorName();
    String getVendorDetails();
    int getAPIVersion();
    String getActivationCode();
    void init(ServerContext context);
    void shutdown();
    Command[] getCommands();
}
