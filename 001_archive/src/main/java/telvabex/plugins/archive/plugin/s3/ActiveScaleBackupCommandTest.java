package telvabex.plugins.archive.plugin.s3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.archive.plugin.transfer.BackupCommandTest;
import telvabex.plugins.archive.s3.S3Archiver;
import telvabex.plugins.job.OperationResult;

public class ActiveScaleBackupCommandTest extends BackupCommandTest {
    // Test helper
    private ActiveScalePluginTestHelper testHelper = null;

    // Prepare test environment
    @BeforeAll
    public static void oneTimeSetUp() throws Exception {
        // This static @BeforeAll hides the parent's method of the same name, so JUnit would skip
        // the parent setup; it is called explicitly, before the ActiveScale helper init.
        ArchivePluginTestCase.oneTimeSetUp();
        ActiveScalePluginTestHelper.init();
    }

    @AfterEach
    @Override
    public void tearDown() throws Exception {
        // The offline flag is set through a static call, so it is cleared before the parent
        // teardown. Otherwise a test that simulates an outage would leave later tests offline.
        S3Archiver.setSimulateOffline(false);
        super.tearDown();
    }

    /**
     * Created lazily, once per test class instance; with JUnit's default per-method lifecycle that
     * means a fresh helper for each test.
     */
    public ArchivePluginTestHelper getTestHelper() {
        if (testHelper == null) {
            testHelper = new ActiveScalePluginTestHelper();
        }
        return testHelper;
    }

    @ParameterizedTest
    @MethodSource("archiveOneClipDataProvider")
    @Override
    public void testArchiveOneClip(String cmd, OperationResult result) throws Exception {
        super.testArchiveOneClip(cmd, result);
    }

    @ParameterizedTest
    @MethodSource("archiveMultipleClipsDataProvider")
    @Override
    public void testArchiveMultipleClips(String cmd, String[] clipNames, OperationResult result) throws Exception {
        super.testArchiveMultipleClips(cmd, clipNames, result);
    }

    @ParameterizedTest
    @MethodSource("archiveComplexMediaDataProvider")
    @Override
    public void testArchiveComplexMedia(String cmd, String[] files, int jobWait, OperationResult result) throws Exception {
        super.testArchiveComplexMedia(cmd, files, jobWait, result);
    }

    @ParameterizedTest
    @MethodSource("archiveImageSequenceDataProvider")
    @Override
    public void testArchiveImageSequence(String cmd, String[] files, int jobWait, OperationResult result) throws Exception {
        super.testArchiveImageSequence(cmd, files, jobWait, result);
    }

    @ParameterizedTest
    @MethodSource("archiveContainerDataProvider")
    @Override
    public void testArchiveContainer(String cmd, String[] clipNames, int jobWait, OperationResult result) throws Exception {
        super.testArchiveContainer(cmd, clipNames, jobWait, result);
    }

    @ParameterizedTest
    @MethodSource("archiveContainerOfMetaclipsDataProvider")
    @Override
    public void testArchiveContainerOfMetaclips(String cmd, String[] clipNames, int jobWait, OperationResult result) throws Exception {
        super.testArchiveContainerOfMetaclips(cmd, clipNames, jobWait, result);
    }

    @ParameterizedTest
    @MethodSource("archiveOneClipSecondAttemptDataProvider")
    @Override
    public void testArchiveOneClipSecondAttempt(String cmd, String expectError, boolean secondIsSuccess) throws Exception {
        super.testArchiveOneClipSecondAttempt(cmd, expectError, secondIsSuccess);
    }

    @ParameterizedTest
    @MethodSource("archiveClipNetworkOutageDataProvider")
    @Override
    public void testArchiveClipNetworkOutage(String cmd) throws Exception {
        super.testArchiveClipNetworkOutage(cmd);
    }

    @ParameterizedTest
    @MethodSource("archiveClipNotOnFileSystemDataProvider")
    @Override
    public void testArchiveClipNotOnFileSystem(String cmd, String errorMessage) throws Exception {
        super.testArchiveClipNotOnFileSystem(cmd, errorMessage);
    }

    @ParameterizedTest
    @MethodSource("archiveClipOutstandingJobDataProvider")
    @Override
    public void testArchiveClipOutstandingJob(String cmd, String jobType, int jobStatus, String expectError) throws Exception {
        super.testArchiveClipOutstandingJob(cmd, jobType, jobStatus, expectError);
    }

    @ParameterizedTest
    @MethodSource("archiveMultipleClipsOneNonExistentDataProvider")
    @Override
    public void testArchiveMultipleOneNonExistentClips(String cmd, String[] clipNames, OperationResult result) throws Exception {
        super.testArchiveMultipleOneNonExistentClips(cmd, clipNames, result);
    }

    @ParameterizedTest
    @MethodSource("archiveMultipleClipsWithDuplicatesDataProvider")
    @Override
    public void testArchiveMultipleOneDuplicateClips(String cmd, String[] clipNames, OperationResult result) throws Exception {
        super.testArchiveMultipleOneDuplicateClips(cmd, clipNames, result);
    }

    @ParameterizedTest
    @MethodSource("jobWithRuntimeMediaStoreMappingDataProvider")
    @Override
    public void testJobWithRuntimeMediaStoreMapping(String cmd, String clipName, String newMediaStoreURI) throws Exception {
        super.testJobWithRuntimeMediaStoreMapping(cmd, clipName, newMediaStoreURI);
    }
}
