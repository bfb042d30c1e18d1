package telvabex.plugins.archive.plugin.s3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import telvabex.plugins.archive.job.TestArchiveJobContext;
import telvabex.plugins.archive.plugin.test.ArchivePluginTest;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;

/**
 * Runs the shared ArchivePluginTest cases against the S3 plugin. Each override only re-declares a
 * base test so JUnit picks it up with its annotations.
 */
public class S3PluginTest extends ArchivePluginTest
{
	private S3PluginTestHelper testHelper = null;

	@BeforeAll
	public static void oneTimeSetUp() throws Exception
	{	
		// Order matters: the shared setup runs first, then the S3 setup, and the job context is
		// built last, after both.
		ArchivePluginTestCase.oneTimeSetUp();
		S3PluginTestHelper.init();
		jobContext = new TestArchiveJobContext(catDVapi, serviceConfig);
	}
	
	@Override public ArchivePluginTestHelper getTestHelper()
	{
		// Created lazily, once per test instance.
		if (testHelper == null)
			testHelper = new S3PluginTestHelper();
		return testHelper;
	}

	@Override @Test
	public void testInitNoServiceExists() throws Exception
	{
		super.testInitNoServiceExists();
	}
	
	@Override @Test
	public void testInitArchiveOnline() throws Exception
	{
		super.testInitArchiveOnline();
	}

	@Override @Test
	public void testInitArchiveOffline() throws Exception
	{
		super.testInitArchiveOffline();
	}

	@Override @Test
	public void testGetCommands() throws Exception
	{
		super.testGetCommands();
	}

	/**
	 * Each case of sysadmin flag and restriction strings comes from
	 * getCommandsRestrictedDataProvider.
	 */
	@Override @ParameterizedTest @MethodSource("getCommandsRestrictedDataProvider")
	public void testGetCommandsRestricted(boolean asSysAdmin, String restricted, String expectRestricted) throws Exception
	{
		super.testGetCommandsRestricted(asSysAdmin, restricted, expectRestricted);
	}

	@Override @Test
	public void testShutdown() throws Exception
	{
		super.testShutdown();
	}

	@Override @Test
	public void testWaitingJobWithClipNotFoundFails() throws Exception
	{
		super.testWaitingJobWithClipNotFoundFails();
	}
}
