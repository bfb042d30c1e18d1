package telvabex.plugins.archive.plugin;

import telvabex.plugins.archive.ArchiveServiceState;

/**
 * The two methods below exist only for unit tests; the first reports service readiness.
 */
public interface ArchivePlugin {
    boolean isServiceInitialised();

    // testing methods
    void setTestIdentifier(String testIdentifier);
    // returns the archive service state just for tracking in unit tests
    ArchiveServiceState getArchiveServiceStateForTest();
}
