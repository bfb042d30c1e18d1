package telvabex.plugins.archive.plugin.s3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telvabex.plugins.archive.job.TestArchiveJobContext;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.archive.plugin.test.ArchivePluginTransferTest;

/**
 * Runs the shared transfer tests against ActiveScale. Each override only re-declares the inherited
 * case as a JUnit test.
 */
public class ActiveScalePluginTransferTest extends ArchivePluginTransferTest {
	private ActiveScalePluginTestHelper testHelper = null;

	/**
	 * Order matters. jobContext is built last, from the catDVapi and serviceConfig left by the
	 * base setup.
	 */
	@BeforeAll
	public static void oneTimeSetUp() throws Exception {
		ArchivePluginTestCase.oneTimeSetUp();
		ActiveScalePluginTestHelper.init();
		jobContext = new TestArchiveJobContext(catDVapi, serviceConfig);
	}

	@AfterEach
	@Override
	public void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * The helper is created on first use and then reused for this test instance.
	 */
	public ArchivePluginTestHelper getTestHelper() {
		if (testHelper == null) {
			testHelper = new ActiveScalePluginTestHelper();
		}
		return testHelper;
	}


	@Override
	@Test
	public void testBackupPurgeRestore() throws Exception {
		super.testBackupPurgeRestore();
	}

	@Override
	@Test
	public void testArchiveRestore() throws Exception {
		super.testArchiveRestore();
	}
}
