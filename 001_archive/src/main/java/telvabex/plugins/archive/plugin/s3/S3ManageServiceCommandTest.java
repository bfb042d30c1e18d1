package telvabex.plugins.archive.plugin.s3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telvabex.plugins.archive.job.TestArchiveJobContext;
import telvabex.plugins.archive.plugin.ManageServiceCommandTest;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.archive.s3.S3Archiver;

/**
 * Runs the shared management-command tests against S3, using S3PluginTestHelper as the helper.
 */
public class S3ManageServiceCommandTest extends ManageServiceCommandTest {

	private S3PluginTestHelper testHelper = null;

	@BeforeAll
	public static void oneTimeSetUp() throws Exception {
		// Base setup runs before the S3 helper is initialised. The job context is then built from
		// the static catDVapi and serviceConfig.
		ArchivePluginTestCase.oneTimeSetUp();
		S3PluginTestHelper.init();
		jobContext = new TestArchiveJobContext(catDVapi, serviceConfig);
	}

	@Override
	@AfterEach
	public void tearDown() throws Exception {
		// The offline simulation flag is static, so it is cleared after each test to keep an
		// offline test from affecting the next one.
		S3Archiver.setSimulateOffline(false);
		super.tearDown();
	}

	@Override
	public ArchivePluginTestHelper getTestHelper() {
		// Created lazily, once per test instance.
		if (testHelper == null) {
			testHelper = new S3PluginTestHelper();
		}
		return testHelper;
	}

	@Override
	@Test
	public void testDisplayConfig() throws Exception {
		super.testDisplayConfig();
	}

	@Override
	@Test
	public void testUpdateConfigAllChanged() throws Exception {
		super.testUpdateConfigAllChanged();
	}

	@Override
	@Test
	public void testUpdateConfigNoChange() throws Exception {
		super.testUpdateConfigNoChange();
	}

	@Override
	@Test
	public void testClose() throws Exception {
		super.testClose();
	}

	@Override
	@Test
	public void testAddDefaultAccountValid() throws Exception {
		super.testAddDefaultAccountValid();
	}

	@Override
	@Test
	public void testAddAccountIdentifierExists() throws Exception {
		super.testAddAccountIdentifierExists();
	}

	@Override
	@Test
	public void testAddAccountRunningOffline() throws Exception {
		super.testAddAccountRunningOffline();
	}

	@Override
	@Test
	public void testUpdateAccountValid() throws Exception {
		super.testUpdateAccountValid();
	}

	@Override
	@Test
	public void testUpdateAccountNoChange() throws Exception {
		super.testUpdateAccountNoChange();
	}

	@Override
	@Test
	public void testUpdateAccountNoSelection() throws Exception {
		super.testUpdateAccountNoSelection();
	}

	@Override
	@Test
	public void testUpdateAccountInUse() throws Exception {
		super.testUpdateAccountInUse();
	}

	@Override
	@Test
	public void testUpdateAccountIdentifierExists() throws Exception {
		super.testUpdateAccountIdentifierExists();
	}

	@Override
	@Test
	public void testUpdateAccountRunningOffline() throws Exception {
		super.testUpdateAccountRunningOffline();
	}

	/**
	 * Each invalid-parameter test sets one field to an invalid value and expects the given error
	 * text back.
	 */
	@Test
	public void testAddAccountInvalidRegion() throws Exception {
		testAddAccountInvalidParam("aws.region", "Invalid region");
	}

	@Test
	public void testAddAccountInvalidAccessKey() throws Exception {
		testAddAccountInvalidParam("aws.access_key", "Invalid access key");
	}

	@Test
	public void testAddAccountInvalidSecretKey() throws Exception {
		testAddAccountInvalidParam("aws.secret_key", "Signature mismatch");
	}

	@Test
	public void testAddAccountInvalidBucket() throws Exception {
		testAddAccountInvalidParam("aws.bucket_name", "Bucket 'invalid' not found");
	}

	@Test
	public void testUpdateAccountInvalidRegion() throws Exception {
		testUpdateAccountInvalidParam("aws.region", "Invalid region");
	}

	@Test
	public void testUpdateAccountInvalidAccessKey() throws Exception {
		testUpdateAccountInvalidParam("aws.access_key", "Invalid access key");
	}

	@Test
	public void testUpdateAccountInvalidSecretKey() throws Exception {
		testUpdateAccountInvalidParam("aws.secret_key", "Signature mismatch");
	}

	@Test
	public void testUpdateAccountInvalidBucket() throws Exception {
		testUpdateAccountInvalidParam("aws.bucket_name", "Bucket 'invalid' not found");
	}
}
