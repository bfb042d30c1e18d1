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
 * Runs the shared purge tests against ActiveScale. Each override re-declares an inherited case so
 * JUnit runs it here with the named provider. That provider must resolve to a factory method for
 * this class. Its arguments must match the method's parameters in number, order and type.
 */
public class ActiveScalePurgeCommandTest extends PurgeCommandTest {

	private ActiveScalePluginTestHelper testHelper = null;

	/**
	 * The base setup must run before init, so the ActiveScale factories are registered on top of
	 * the shared test environment.
	 */
	@BeforeAll
	public static void oneTimeSetUp() throws Exception {
		ArchivePluginTestCase.oneTimeSetUp();
		ActiveScalePluginTestHelper.init();
	}

	/**
	 * The offline flag is set through a static call, so it outlives a single test. It is cleared
	 * before the base teardown so that a test which took the archive offline, such as the
	 * network-outage cases, does not leave later tests and the teardown itself running offline.
	 */
	@AfterEach
	@Override
	public void tearDown() throws Exception {
		S3Archiver.setSimulateOffline(false);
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
	@ParameterizedTest
	@MethodSource("purgeOneClipDataProvider")
	public void testPurgeOneClip(String description, String[] clipNames, OperationResult expectedOperationResult) throws Exception {
		super.testPurgeOneClip(description, clipNames, expectedOperationResult);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeMultipleClipsDataProvider")
	public void testPurgeMultipleClips(String description, String[] clipNames, OperationResult expectedOperationResult) throws Exception {
		super.testPurgeMultipleClips(description, clipNames, expectedOperationResult);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeComplexMediaDataProvider")
	public void testPurgeComplexMedia(String description, String[] clipNames, int statusCode, OperationResult expectedOperationResult) throws Exception {
		super.testPurgeComplexMedia(description, clipNames, statusCode, expectedOperationResult);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeImageSequenceDataProvider")
	public void testPurgeImageSequence(String description, String[] clipNames, int statusCode, OperationResult expectedOperationResult) throws Exception {
		super.testPurgeImageSequence(description, clipNames, statusCode, expectedOperationResult);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeContainerDataProvider")
	public void testPurgeContainer(String description, String[] clipNames, int statusCode, OperationResult expectedOperationResult) throws Exception {
		super.testPurgeContainer(description, clipNames, statusCode, expectedOperationResult);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeContainerOfMetaclipsDataProvider")
	public void testPurgeContainerOfMetaclips(String description, String[] clipNames, int statusCode, OperationResult expectedOperationResult) throws Exception {
		super.testPurgeContainerOfMetaclips(description, clipNames, statusCode, expectedOperationResult);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeMultipleClipsOneNonExistentDataProvider")
	public void testPurgeMultipleOneNonExistentClips(String description, String[] clipNames, OperationResult result) throws Exception {
		super.testPurgeMultipleOneNonExistentClips(description, clipNames, result);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeMultipleClipsWithDuplicatesDataProvider")
	public void testPurgeMultipleClipsWithDuplicates(String description, String[] clipNames, OperationResult expectedOperationResult) throws Exception {
		super.testPurgeMultipleClipsWithDuplicates(description, clipNames, expectedOperationResult);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeClipRecoveredFromExternalArchiveDataProvider")
	public void testPurgeClipRecoveredFromExternalArchive(String description, String[] clipName) throws Exception {
		super.testPurgeClipRecoveredFromExternalArchive(description, clipName);
	}

	/**
	 * This case takes only a description. The provider supplies no clip names or accessibility
	 * value.
	 */
	@Override
	@ParameterizedTest
	@MethodSource("purgeClipForcePurgeNetworkOutageDataProvider")
	public void testPurgeClipForcePurgeNetworkOutage(String description) throws Exception {
		super.testPurgeClipForcePurgeNetworkOutage(description);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeClipNetworkOutageDataProvider")
	public void testPurgeClipNetworkOutage(String description, String clipsFileAccessibility) throws Exception {
		super.testPurgeClipNetworkOutage(description, clipsFileAccessibility);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeClipAlreadyPurgedDataProvider")
	public void testPurgeClipAlreadyPurged(String description, String clipName, String clipsFileAccessibility) throws Exception {
		super.testPurgeClipAlreadyPurged(description, clipName, clipsFileAccessibility);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeClipNotOnFileSystemDataProvider")
	public void testPurgeClipNotOnFileSystem(String description, String clipName, String jobType, String clipsFileAccessibility)
			throws Exception {
		super.testPurgeClipNotOnFileSystem(description, clipName, jobType, clipsFileAccessibility);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeClipNotArchivedDataProvider")
	public void testPurgeClipNotArchived(String description) throws Exception {
		super.testPurgeClipNotArchived(description);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeClipOutstandingJobDataProvider")
	public void testPurgeClipOutstandingJob(String description, String clipName, int jobStatusCode, String clipsFileAccessibility) throws Exception {
		super.testPurgeClipOutstandingJob(description, clipName, jobStatusCode, clipsFileAccessibility);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeClipDateSizeMismatchDataProvider")
	public void testPurgeClipDateSizeMismatch(String description, String clipName, String mismatchType, String clipsFileAccessibility, String jobType,
			String successMessage) throws Exception {
		super.testPurgeClipDateSizeMismatch(description, clipName, mismatchType, clipsFileAccessibility, jobType, successMessage);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeClipDateSizeMismatchForcePurgeDataProvider")
	public void testPurgeClipDateSizeMismatchForcePurge(String description, String clipName, String mismatchType, String clipsFileAccessibility) throws Exception {
		super.testPurgeClipDateSizeMismatchForcePurge(description, clipName, mismatchType, clipsFileAccessibility);
	}

	@Override
	@ParameterizedTest
	@MethodSource("purgeClipMissingMediaPathDataProvider")
	public void testPurgeClipMissingMediaPath(String description, String clipName) throws Exception {
		super.testPurgeClipMissingMediaPath(description, clipName);
	}

	@Override
	@ParameterizedTest
	@MethodSource("jobWithRuntimeMediaStoreMappingDataProvider")
	public void testJobWithRuntimeMediaStoreMapping(String description, String clipName, String clipsFileAccessibility) throws Exception {
		super.testJobWithRuntimeMediaStoreMapping(description, clipName, clipsFileAccessibility);
	}

	/**
	 * The empty-object-ID provider feeds the inherited empty-required-field case. If either name
	 * changes, this binding must change with it.
	 */
	@Override
	@ParameterizedTest
	@MethodSource("purgeClipEmptyObjectIDDataProvider")
	public void testPurgeClipEmptyRequiredField(String description, String clipName, String jobType) throws Exception {
		super.testPurgeClipEmptyRequiredField(description, clipName, jobType);
	}
}
