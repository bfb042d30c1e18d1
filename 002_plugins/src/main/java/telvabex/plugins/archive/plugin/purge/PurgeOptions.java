/*
 * Mutable flags that PurgeCommand fills and hands to PurgeManager to steer a purge or delete.
 */
package telvabex.plugins.archive.plugin.purge;

public class PurgeOptions {
    public boolean doChecks = true;
    public boolean purgeDirectories = true;
    public boolean deleteMedia = false;
    public boolean deleteProxy = false;
    public boolean forcePurge = false;
}
