package telvabex.plugins.archive.plugin.s3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.archive.plugin.transfer.RestoreCommandTest;
import telvabex.plugins.archive.s3.S3Archiver;
import telvabex.plugins.job.OperationResult;

/**
 * This class tests the restore command for the Amazon S3 plugin
 */
public class S3RestoreCommandTest extends RestoreCommandTest {

	/**
	 * Created on the first call to getTestHelper and reused after that, so this test instance
	 * always works with one helper.
	 */
	private S3PluginTestHelper testHelper = null;

	/**
	 * Shared archive setup first, then the S3 helper. This static method hides a superclass one of
	 * the same signature, so the shared setup is called explicitly.
	 */
	@BeforeAll
	public static void oneTimeSetUp() throws Exception {
		ArchivePluginTestCase.oneTimeSetUp();
		S3PluginTestHelper.init();
	}

	/**
	 * The offline flag lives on the S3Archiver class and would carry into later tests. It is
	 * cleared on every teardown, before the base cleanup runs against the archiver.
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
	 * These overrides only forward to the base tests. Annotations on the overridden methods are
	 * not inherited, so each test kind and provider is declared again, and each provider must
	 * yield arguments in this parameter order.
	 */
	@Override
	@ParameterizedTest
	@MethodSource("restoreOneClipDataProvider")
	public void testRestoreOneClip(String cmd, String[] clipNames, OperationResult result) throws Exception {
		super.testRestoreOneClip(cmd, clipNames, result);
	}

	@Override
	@ParameterizedTest
	@MethodSource("restoreOneClipDataWithLocationOverrideDataProvider")
	public void testRestoreOneClipWithLocationOverride(String cmd, String[] clipNames, OperationResult result) throws Exception {
		super.testRestoreOneClipWithLocationOverride(cmd, clipNames, result);
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("restoreMultipleClipsDataProvider")
	public void testRestoreMultipleClips(String cmd, String[] clipNames, OperationResult result) throws Exception {
		super.testRestoreMultipleClips(cmd, clipNames, result);
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("restoreComplexMediaDataProvider")
	public void testRestoreComplexMedia(String cmd, String[] clipNames, OperationResult result) throws Exception {
		super.testRestoreComplexMedia(cmd, clipNames, result);
	}

	@Override
	@ParameterizedTest
	@MethodSource("restoreImageSequenceDataProvider")
	public void testRestoreImageSequence(String cmd, String[] clipNames, int jobRunWait, OperationResult result) throws Exception {
		super.testRestoreImageSequence(cmd, clipNames, jobRunWait, result);
	}

	@Override
	@ParameterizedTest
	@MethodSource("restoreContainerDataProvider")
	public void testRestoreContainer(String cmd, String[] clipNames, OperationResult result) throws Exception {
		super.testRestoreContainer(cmd, clipNames, result);
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("restoreContainerOfMetaclipsDataProvider")
	public void testRestoreContainerOfMetaclips(String cmd, String[] clipNames, OperationResult result) throws Exception {
		super.testRestoreContainerOfMetaclips(cmd, clipNames, result);
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("restoreExternallyArchivedDataProvider")
	public void testRestoreExternallyArchived(String cmd, String[] clipNames, OperationResult result) throws Exception {
		super.testRestoreExternallyArchived(cmd, clipNames, result);
	}

	/**
	 * These take no arguments, so they are plain tests rather than parameterized ones.
	 */
	@Override
	@Test
	public void testRestoreClipNetworkOutage() throws Exception {
		super.testRestoreClipNetworkOutage();
	}

	@Override
	@Test
	public void testRestoreClipNotArchived() throws Exception {
		super.testRestoreClipNotArchived();
	}

	@Override
	@ParameterizedTest
	@MethodSource("restoreClipNotFoundDataProvider")
	public void testRestoreClipNotFound(String cmd, String errorMsg) throws Exception {
		super.testRestoreClipNotFound(cmd, errorMsg);
	}

	@Override
	@ParameterizedTest
	@MethodSource("restoreClipExcludedTrashedDataProvider")
	public void testRestoreClipExcludedTrashed(String cmd, String errorMsg) throws Exception {
		super.testRestoreClipExcludedTrashed(cmd, errorMsg);
	}

	@Override
	@ParameterizedTest
	@MethodSource("restoreClipMissingMediaPathDataProvider")
	public void testRestoreClipMissingMediaPath(String cmd, String errorMsg) throws Exception {
		super.testRestoreClipMissingMediaPath(cmd, errorMsg);
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("restoreClipExcludedUnexpectedDataProvider")
	public void testRestoreClipExcludedUnexpected(String cmd, String errorMsg) throws Exception {
		super.testRestoreClipExcludedUnexpected(cmd, errorMsg);
	}

	/**
	 * Unlike the purge variant there is no command argument. The provider must yield job type,
	 * status code and response, in that order.
	 */
	@Override
	@ParameterizedTest
	@MethodSource("restoreClipOutstandingJobDataProvider")
	public void testRestoreClipOutstandingJob(String jobType, int jobStatusCode, 
			String response) throws Exception {
		super.testRestoreClipOutstandingJob(jobType, jobStatusCode, response);
	}

	@Override
	@ParameterizedTest
	@MethodSource("restoreClipSkippedAsFileExistsDataProvider")
	public void testRestoreClipSkippedAsFileExists(boolean skipIfFileExists, String filesAccessibleFrom) throws Exception {
		super.testRestoreClipSkippedAsFileExists(skipIfFileExists, filesAccessibleFrom);
	}
	
	/**
	 * This provider name starts with a capital letter. JUnit matches method source names exactly,
	 * so it must be spelled the same way where the provider is declared.
	 */
	@Override
	@ParameterizedTest
	@MethodSource("RestoreClipDateMismatchDataProvider")
	public void testRestoreClipDateMismatch(String filesAccessibleFrom, String clipStatus, String errMsg) throws Exception {
		super.testRestoreClipDateMismatch(filesAccessibleFrom, clipStatus, errMsg);
	}
		
	@Override
	@ParameterizedTest
	@MethodSource("restoreClipDateMismatchForceRestoreDataProvider")
	public void testRestoreClipDateMismatchForceRestore(String filesAccessibleFrom) throws Exception {
		super.testRestoreClipDateMismatchForceRestore(filesAccessibleFrom);
	}

	@Override
	@ParameterizedTest
	@MethodSource("restoreClipInvalidRestoreLocationDataProvider")
	public void testRestoreClipInvalidRestoreLocation(String filesAccessibleFrom, 
			String locationOverride, String clipStatus, String errMsg) throws Exception {
		super.testRestoreClipInvalidRestoreLocation(filesAccessibleFrom, locationOverride,
				clipStatus, errMsg);
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("restoreMultipleClipsOneNonExistentDataProvider")
	public void testRestoreMultipleClipsOneNonExistent(String cmd, String[] clipNames, OperationResult result) throws Exception {
		super.testRestoreMultipleClipsOneNonExistent(cmd, clipNames, result);
	}
	
	/**
	 * The test name and provider name differ, and the string below is the only link between them.
	 */
	@Override
	@ParameterizedTest
	@MethodSource("restoreMultipleClipsWithDuplicatesDataProvider")
	public void testRestoreMultipleOneDuplicateClips(String cmd, String[] clipNames, OperationResult result) throws Exception {
		super.testRestoreMultipleOneDuplicateClips(cmd, clipNames, result);
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("jobWithRuntimeMediaStoreMappingDataProvider")
	public void testJobWithRuntimeMediaStoreMapping(String cmd, String clipName, String status) throws Exception {
		super.testJobWithRuntimeMediaStoreMapping(cmd, clipName, status);
	}
}
