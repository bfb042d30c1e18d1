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

/**
 * Runs the shared backup command tests against the S3 archiver by supplying an S3 test helper.
 * Each override only re-declares the test annotations and delegates to the superclass. In JUnit 5
 * an overriding method without its own annotations would not run as a test.
 */
public class S3BackupCommandTest extends BackupCommandTest {

    private S3PluginTestHelper testHelper = null;

    @BeforeAll
    public static void oneTimeSetUp() throws Exception {
        ArchivePluginTestCase.oneTimeSetUp();
        S3PluginTestHelper.init();
    }

    @Override
    @AfterEach
    public void tearDown() throws Exception {
        // The simulated offline flag is set through a static call, so it would carry over into
        // later tests if left on. Clearing it before the shared teardown means it is reset even if
        // that teardown throws.
        S3Archiver.setSimulateOffline(false);
        super.tearDown();
    }

    public ArchivePluginTestHelper getTestHelper() {
        // The helper is created on first use and reused for the rest of this test instance.
        if (this.testHelper == null) {
            this.testHelper = new S3PluginTestHelper();
        }
        return this.testHelper;
    }

    // Archive Single Clip
    @Override
    @ParameterizedTest
    @MethodSource("archiveOneClipDataProvider")
    public void testArchiveOneClip(String cmd, OperationResult result) throws Exception {
        super.testArchiveOneClip(cmd, result);
    }

    // Archive Multiple Clips
    @Override
    @ParameterizedTest
    @MethodSource("archiveMultipleClipsDataProvider")
    public void testArchiveMultipleClips(String cmd, String[] clipNames, OperationResult result) throws Exception {
        super.testArchiveMultipleClips(cmd, clipNames, result);
    }

    // Archive Multipart Clip
    @Override
    @ParameterizedTest
    @MethodSource("archiveComplexMediaDataProvider")
    public void testArchiveComplexMedia(String cmd, String[] clipNames, int jobRunWait, OperationResult result) throws Exception {
        super.testArchiveComplexMedia(cmd, clipNames, jobRunWait, result);
    }

    // Archive multi file complex clip
    @Override
    @ParameterizedTest
    @MethodSource("archiveImageSequenceDataProvider")
    public void testArchiveImageSequence(String cmd, String[] clipNames, int jobRunWait, OperationResult result) throws Exception {
        super.testArchiveImageSequence(cmd, clipNames, jobRunWait, result);
    }

    // Archive Container
    @Override
    @ParameterizedTest
    @MethodSource("archiveContainerDataProvider")
    public void testArchiveContainer(String cmd, String[] clipNames, int jobRunWait, OperationResult result) throws Exception {
        super.testArchiveContainer(cmd, clipNames, jobRunWait, result);
    }

    /**
     * Same delegation as the container case, with metaclips inside the container.
     */
    @Override
    @ParameterizedTest
    @MethodSource("archiveContainerOfMetaclipsDataProvider")
    public void testArchiveContainerOfMetaclips(String cmd, String[] clipNames, int jobRunWait, OperationResult result) throws Exception {
        super.testArchiveContainerOfMetaclips(cmd, clipNames, jobRunWait, result);
    }

    // ---------- SECOND ATTEMPT
    // Archive One Clip Second Attempt
    @Override
    @ParameterizedTest
    @MethodSource("archiveOneClipSecondAttemptDataProvider")
    public void testArchiveOneClipSecondAttempt(String cmd, String response, boolean archived) throws Exception {
        super.testArchiveOneClipSecondAttempt(cmd, response, archived);
    }

    // ---------- NETWORK OUTAGE
    @Override
    @ParameterizedTest
    @MethodSource("archiveClipNetworkOutageDataProvider")
    public void testArchiveClipNetworkOutage(String cmd) throws Exception {
        // Any simulated offline state left by this case is cleared in tearDown.
        super.testArchiveClipNetworkOutage(cmd);
    }

    // ---------- CLIP FILE SYSTEM ACCESS
    @Override
    @ParameterizedTest
    @MethodSource("archiveClipNotOnFileSystemDataProvider")
    public void testArchiveClipNotOnFileSystem(String cmd, String errorMsg) throws Exception {
        super.testArchiveClipNotOnFileSystem(cmd, errorMsg);
    }

    @Override
    @ParameterizedTest
    @MethodSource("archiveClipNotOnFileSystemServiceOnlyDataProvider")
    public void testArchiveClipNotOnFileSystemServiceOnly(String cmd, String clipStatus, String errorMsg) throws Exception {
        super.testArchiveClipNotOnFileSystemServiceOnly(cmd, clipStatus, errorMsg);
    }

    @Override
    @ParameterizedTest
    @MethodSource("archiveClipNotReadableDataProvider")
    public void testArchiveClipNotReadable(String cmd, String clipStatus, String errorMsg) throws Exception {
        super.testArchiveClipNotReadable(cmd, clipStatus, errorMsg);
    }

    // ---------- INVALID CLIP
    @Override
    @ParameterizedTest
    @MethodSource("archiveClipNotFoundDataProvider")
    public void testArchiveClipNotFound(String cmd, String errorMsg) throws Exception {
        super.testArchiveClipNotFound(cmd, errorMsg);
    }

    @Override
    @ParameterizedTest
    @MethodSource("archiveClipExcludedTrashedDataProvider")
    public void testArchiveClipExcludedTrashed(String cmd, String errorMsg) throws Exception {
        super.testArchiveClipExcludedTrashed(cmd, errorMsg);
    }

    @Override
    @ParameterizedTest
    @MethodSource("archiveClipMissingMediaPathDataProvider")
    public void testArchiveClipMissingMediaPath(String cmd, String errorMsg) throws Exception {
        super.testArchiveClipMissingMediaPath(cmd, errorMsg);
    }

    @Override
    @ParameterizedTest
    @MethodSource("archiveClipExcludedUnexpectedDataProvider")
    public void testArchiveClipExcludedUnexpected(String cmd, String errorMsg) throws Exception {
        super.testArchiveClipExcludedUnexpected(cmd, errorMsg);
    }

    @Override
    @ParameterizedTest
    @MethodSource("archiveClipOutstandingJobDataProvider")
    public void testArchiveClipOutstandingJob(String cmd, String jobType, int jobStatusCode, String response) throws Exception {
        super.testArchiveClipOutstandingJob(cmd, jobType, jobStatusCode, response);
    }

    @Override
    @ParameterizedTest
    @MethodSource("archiveClipSkippedAsFileArchivedDataProvider")
    public void testArchiveClipSkippedAsFileArchived(String cmd, boolean skipIfArchived) throws Exception {
        super.testArchiveClipSkippedAsFileArchived(cmd, skipIfArchived);
    }

    /**
     * The batch includes a clip name that does not exist. The expected result for the batch comes
     * from the data provider.
     */
    @Override
    @ParameterizedTest
    @MethodSource("archiveMultipleClipsOneNonExistentDataProvider")
    public void testArchiveMultipleOneNonExistentClips(String cmd, String[] clipNames, OperationResult result) throws Exception {
        super.testArchiveMultipleOneNonExistentClips(cmd, clipNames, result);
    }

    /**
     * The clip name list contains duplicates. The expected result for the batch comes from the
     * data provider.
     */
    @Override
    @ParameterizedTest
    @MethodSource("archiveMultipleClipsWithDuplicatesDataProvider")
    public void testArchiveMultipleOneDuplicateClips(String cmd, String[] clipNames, OperationResult result) throws Exception {
        super.testArchiveMultipleOneDuplicateClips(cmd, clipNames, result);
    }

    // ---------- RUNTIME MEDIA STORE MAPPING
    @Override
    @ParameterizedTest
    @MethodSource("jobWithRuntimeMediaStoreMappingDataProvider")
    public void testJobWithRuntimeMediaStoreMapping(String cmd, String clipName, String status) throws Exception {
        super.testJobWithRuntimeMediaStoreMapping(cmd, clipName, status);
    }
}
