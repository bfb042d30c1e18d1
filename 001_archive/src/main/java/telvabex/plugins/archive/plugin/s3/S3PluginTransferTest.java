package telvabex.plugins.archive.plugin.s3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telvabex.plugins.archive.job.TestArchiveJobContext;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.archive.plugin.test.ArchivePluginTransferTest;

/**
 * Runs the shared archive transfer tests against the S3 plugin.
 */
public class S3PluginTransferTest extends ArchivePluginTransferTest
{
	private S3PluginTestHelper testHelper = null;

	@BeforeAll
	public static void oneTimeSetUp() throws Exception
	{	
		// Same order as in S3PluginTest: shared setup, then S3 setup, then the job context.
		ArchivePluginTestCase.oneTimeSetUp();
		S3PluginTestHelper.init();
		jobContext = new TestArchiveJobContext(catDVapi, serviceConfig);
	}
	
	@Override @AfterEach
	public void tearDown() throws Exception
	{
		super.tearDown();
	}
	
	@Override public ArchivePluginTestHelper getTestHelper()
	{
		// Created lazily, once per test instance.
		if (testHelper == null)
			testHelper = new S3PluginTestHelper();
		return testHelper;
	}
		
	@Override @Test
	public void testBackupPurgeRestore() throws Exception
	{
		super.testBackupPurgeRestore();		
	}
	
	@Override @Test
	public void testArchiveRestore() throws Exception
	{
		super.testArchiveRestore();		
	}
}
