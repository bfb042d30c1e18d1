package telvabex.plugins.archive.plugin.s3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import telvabex.plugins.archive.plugin.purge.PurgeCommandTest;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.archive.s3.S3Archiver;
import telvabex.plugins.job.OperationResult;

/**
 * This class tests the purge command for the Amazon S3 plugin
 */
public class S3PurgeCommandTest extends PurgeCommandTest {

	/**
	 * Created on the first call to getTestHelper and reused after that, so every call on this test
	 * instance gets the same helper and its state.
	 */
	private S3PluginTestHelper testHelper = null;

	/**
	 * Shared archive test setup runs first, then the S3 helper is initialised. A static method
	 * with this name and signature in a subclass hides the superclass one, so the shared setup is
	 * called here explicitly.
	 */
	@BeforeAll
	public static void oneTimeSetUp() throws Exception {
		ArchivePluginTestCase.oneTimeSetUp();
		S3PluginTestHelper.init();
	}

	/**
	 * The offline flag is set through the S3Archiver class, not this instance, so it would outlast
	 * the test that set it. It is cleared on every teardown, whatever the test did, and before the
	 * base cleanup runs.
	 */
	@Override
	@AfterEach
	public void tearDown() throws Exception {
		S3Archiver.setSimulateOffline(false);
		super.tearDown();
	}

	@Override
	public ArchivePluginTestHelper getTestHelper() {
		if(testHelper == null) {
			testHelper = new S3PluginTestHelper();
		}
		
		return testHelper;
	}

	/**
	 * Each override only forwards to the base test. JUnit does not inherit annotations from an
	 * overridden method, so the test kind and argument source are declared again here. The named
	 * provider must exist in the class hierarchy and yield arguments in this parameter order.
	 */
	@Override
	@ParameterizedTest
	@MethodSource("purgeOneClipDataProvider")
	public void testPurgeOneClip(String cmd, String[] clipNames, OperationResult result) throws Exception {
		super.testPurgeOneClip(cmd, clipNames, result);
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("purgeMultipleClipsDataProvider")
	public void testPurgeMultipleClips(String cmd, String[] clipNames, OperationResult result) throws Exception {
		super.testPurgeMultipleClips(cmd, clipNames, result);
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("purgeComplexMediaDataProvider")
	public void testPurgeComplexMedia(String cmd, String[] clipNames, int jobRunWait, OperationResult result) throws Exception {
		super.testPurgeComplexMedia(cmd, clipNames, jobRunWait, result);
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("purgeImageSequenceDataProvider")
	public void testPurgeImageSequence(String cmd, String[] clipNames, int jobRunWait, OperationResult result) throws Exception {
		super.testPurgeImageSequence(cmd, clipNames, jobRunWait, result);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeContainerDataProvider")
	public void testPurgeContainer(String cmd, String[] clipNames, int jobRunWait, OperationResult result) throws Exception {
		super.testPurgeContainer(cmd, clipNames, jobRunWait, result);
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("purgeContainerOfMetaclipsDataProvider")
	public void testPurgeContainerOfMetaclips(String cmd, String[] clipNames, int jobRunWait, OperationResult result) throws Exception {
		super.testPurgeContainerOfMetaclips(cmd, clipNames, jobRunWait, result);
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("purgeMultipleClipsOneNonExistentDataProvider")
	public void testPurgeMultipleOneNonExistentClips(String cmd, String[] clipNames, OperationResult result) throws Exception {
		super.testPurgeMultipleOneNonExistentClips(cmd, clipNames, result);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeMultipleClipsWithDuplicatesDataProvider")
	public void testPurgeMultipleClipsWithDuplicates(String cmd, String[] clipNames, OperationResult result) throws Exception {
		super.testPurgeMultipleClipsWithDuplicates(cmd, clipNames, result);
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("purgeClipRecoveredFromExternalArchiveDataProvider")
	public void testPurgeClipRecoveredFromExternalArchive(String cmd, String[] clipNames) throws Exception {
		super.testPurgeClipRecoveredFromExternalArchive(cmd, clipNames);
	}
	
	/**
	 * If a test leaves S3Archiver simulating offline, tearDown switches it back before the next
	 * test.
	 */
	@Override
	@ParameterizedTest
	@MethodSource("purgeClipForcePurgeNetworkOutageDataProvider")
	public void testPurgeClipForcePurgeNetworkOutage(String cmd) throws Exception {
		super.testPurgeClipForcePurgeNetworkOutage(cmd);
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("purgeClipNetworkOutageDataProvider")
	public void testPurgeClipNetworkOutage(String cmd, String errorMsg) throws Exception {
		super.testPurgeClipNetworkOutage(cmd, errorMsg);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeClipAlreadyPurgedDataProvider")
	public void testPurgeClipAlreadyPurged(String cmd, String filesAccessibleFrom, String errorMsg) throws Exception {
		super.testPurgeClipAlreadyPurged(cmd, filesAccessibleFrom, errorMsg);
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("purgeClipNotOnFileSystemDataProvider")
	public void testPurgeClipNotOnFileSystem(String cmd, String filesAccessibleFrom, String clipStatus, 
			String errMsg) throws Exception {
		super.testPurgeClipNotOnFileSystem(cmd, filesAccessibleFrom, clipStatus, errMsg);
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("purgeClipNotArchivedDataProvider")
	public void testPurgeClipNotArchived(String cmd) throws Exception {
		super.testPurgeClipNotArchived(cmd);
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("purgeClipOutstandingJobDataProvider")
	public void testPurgeClipOutstandingJob(String cmd, String jobType, int jobStatusCode, 
			String response) throws Exception {
		super.testPurgeClipOutstandingJob(cmd, jobType, jobStatusCode, response);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeClipDateSizeMismatchDataProvider")
	public void testPurgeClipDateSizeMismatch(String cmd, String clipName, String mismatch, 
			String filesAccessibleFrom, String clipStatus, String errorMsg) throws Exception {
		super.testPurgeClipDateSizeMismatch(cmd, clipName, mismatch, filesAccessibleFrom, clipStatus, errorMsg);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeClipDateSizeMismatchForcePurgeDataProvider")
	public void testPurgeClipDateSizeMismatchForcePurge(String cmd, String clipName, String mismatch, 
			String filesAccessibleFrom) throws Exception {
		super.testPurgeClipDateSizeMismatchForcePurge(cmd, clipName, mismatch, filesAccessibleFrom);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeClipNotFoundDataProvider")
	public void testPurgeClipNotFound(String cmd, String errorMsg) throws Exception {
		super.testPurgeClipNotFound(cmd, errorMsg);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeClipExcludedTrashedDataProvider")
	public void testPurgeClipExcludedTrashed(String cmd, String errorMsg) throws Exception {
		super.testPurgeClipExcludedTrashed(cmd, errorMsg);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeClipMissingMediaPathDataProvider")
	public void testPurgeClipMissingMediaPath(String cmd, String errorMsg) throws Exception {
		super.testPurgeClipMissingMediaPath(cmd, errorMsg);
	}

	@Override
	@ParameterizedTest
	@MethodSource("jobWithRuntimeMediaStoreMappingDataProvider")
	public void testJobWithRuntimeMediaStoreMapping(String cmd, String clipName, String status) throws Exception {
		super.testJobWithRuntimeMediaStoreMapping(cmd, clipName, status);
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("purgeClipExcludedUnexpectedDataProvider")
	public void testPurgeClipExcludedUnexpected(String cmd, String errorMsg) throws Exception {
		super.testPurgeClipExcludedUnexpected(cmd, errorMsg);
	}
	
	/**
	 * The provider name does not follow the test name. JUnit matches a method source by its exact
	 * name only, so the string below is the only link.
	 */
	@Override
	@ParameterizedTest
	@MethodSource("purgeClipEmptyObjectIDDataProvider")
	public void testPurgeClipEmptyRequiredField(String cmd, String field, String errorDetail) throws Exception {
		super.testPurgeClipEmptyRequiredField(cmd, field, errorDetail);
	}
}
