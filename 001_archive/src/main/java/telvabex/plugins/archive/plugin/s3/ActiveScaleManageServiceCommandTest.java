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
 * Runs the shared manage-service tests against ActiveScale and adds invalid-parameter cases keyed
 * by account property name.
 */
public class ActiveScaleManageServiceCommandTest extends ManageServiceCommandTest {
    private ActiveScalePluginTestHelper testHelper = null;

    // Prepare test environment
    @BeforeAll
    public static void oneTimeSetUp() throws Exception {
        // The parent's hidden @BeforeAll is called by hand. jobContext is built last, from
        // catDVapi and serviceConfig as they stand after both setup calls.
        ArchivePluginTestCase.oneTimeSetUp();
        ActiveScalePluginTestHelper.init();
        jobContext = new TestArchiveJobContext(catDVapi, serviceConfig);
    }

    @AfterEach
    @Override
    public void tearDown() throws Exception {
        // Clears the static offline flag before the parent teardown so the running-offline tests
        // cannot leak into later tests.
        S3Archiver.setSimulateOffline(false);
        super.tearDown();
    }

    public ArchivePluginTestHelper getTestHelper() {
        if (testHelper == null) {
            testHelper = new ActiveScalePluginTestHelper();
        }
        return testHelper;
    }

    @Test
    @Override
    public void testUpdateConfigAllChanged() throws Exception {
        super.testUpdateConfigAllChanged();
    }

    @Test
    @Override
    public void testUpdateConfigNoChange() throws Exception {
        super.testUpdateConfigNoChange();
    }

    @Test
    @Override
    public void testClose() throws Exception {
        super.testClose();
    }

    @Test
    @Override
    public void testAddDefaultAccountValid() throws Exception {
        super.testAddDefaultAccountValid();
    }

    @Test
    @Override
    public void testAddAccountIdentifierExists() throws Exception {
        super.testAddAccountIdentifierExists();
    }

    @Test
    @Override
    public void testAddAccountRunningOffline() throws Exception {
        super.testAddAccountRunningOffline();
    }

    @Test
    @Override
    public void testUpdateAccountValid() throws Exception {
        super.testUpdateAccountValid();
    }

    @Test
    @Override
    public void testUpdateAccountNoChange() throws Exception {
        super.testUpdateAccountNoChange();
    }

    @Test
    @Override
    public void testUpdateAccountNoSelection() throws Exception {
        super.testUpdateAccountNoSelection();
    }

    @Test
    @Override
    public void testUpdateAccountInUse() throws Exception {
        super.testUpdateAccountInUse();
    }

    @Test
    @Override
    public void testUpdateAccountIdentifierExists() throws Exception {
        super.testUpdateAccountIdentifierExists();
    }

    @Test
    @Override
    public void testUpdateAccountRunningOffline() throws Exception {
        super.testUpdateAccountRunningOffline();
    }

    /**
     * Each case names the account property to make invalid and the exact error text expected back,
     * e.g. "aws.bucket_name" with "Bucket 'invalid' not found".
     */
    @Test
    public void testAddAccountInvalidEndpoint() throws Exception {
        testAddAccountInvalidParam("aws.endpoint", "Invalid endpoint");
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

    /**
     * The update cases use the same property keys and messages as the add cases.
     */
    @Test
    public void testUpdateAccountInvalidEndpoint() throws Exception {
        testUpdateAccountInvalidParam("aws.endpoint", "Invalid endpoint");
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
