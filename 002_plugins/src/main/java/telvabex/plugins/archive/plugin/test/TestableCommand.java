/*
 * Lets a command receive a test identifier string through its single setter.
 */
package telvabex.plugins.archive.plugin.test;

public interface TestableCommand {
    public void setTestIdentifier (String testIdentifier);
}
