package telvabex.plugins.archive.plugin.s3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telvabex.plugins.archive.job.TestArchiveJobContext;
import telvabex.plugins.archive.plugin.ServiceJobQueueCommandTest;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.archive.s3.S3Archiver;

/**
 * Runs the shared job queue command tests with the S3 plugin helper.
 */
public class S3ServiceJobQueueCommandTest extends ServiceJobQueueCommandTest {

    private S3PluginTestHelper testHelper = null;

    @BeforeAll
    public static void oneTimeSetUp() throws Exception {
        // Base setup runs first; the job context is built last because it reads the API and
        // service config fields left behind by that setup.
        ArchivePluginTestCase.oneTimeSetUp();
        S3PluginTestHelper.init();
        jobContext = new TestArchiveJobContext(ArchivePluginTestCase.catDVapi, ArchivePluginTestCase.serviceConfig);
    }

    @Override
    @AfterEach
    public void tearDown() throws Exception {
        // Clears simulated offline mode before the base teardown so one test cannot leave later
        // tests offline.
        S3Archiver.setSimulateOffline(false);
        super.tearDown();
    }

    public ArchivePluginTestHelper getTestHelper() {
        // Created on first call and reused for the rest of this test instance.
        if (testHelper == null) {
            testHelper = new S3PluginTestHelper();
        }
        return testHelper;
    }

    @Override
    @Test
    public void testOpenJobQueueCommandForClips() throws Exception {
        super.testOpenJobQueueCommandForClips();
    }

    @Override
    @Test
    public void testSelectOneJob() throws Exception {
        super.testSelectOneJob();
    }

    @Override
    @Test
    public void testRefreshOneJobSelected() throws Exception {
        super.testRefreshOneJobSelected();
    }

    @Override
    @Test
    public void testRefreshMultipleJobsSelected() throws Exception {
        super.testRefreshMultipleJobsSelected();
    }

}
