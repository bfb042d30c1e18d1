package telvabex.plugins.archive.plugin.test;

import telvabex.plugins.archive.ArchiveAccount;

/**
 * What each archive implementation supplies to the shared plugin tests.
 */
public interface ArchivePluginTestHelper {
	String getServiceType();
	ArchiveAccount getDefaultAccount();
}
