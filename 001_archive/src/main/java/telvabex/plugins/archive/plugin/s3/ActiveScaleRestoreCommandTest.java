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
 * Unit tests for RestoreCommand with the ActiveScale plugin
 */
public class ActiveScaleRestoreCommandTest extends RestoreCommandTest {

	private ActiveScalePluginTestHelper testHelper = null;
	
	@BeforeAll
	public static void oneTimeSetUp() throws Exception {
    	// Base one-time setup runs before the helper is initialised.
    	ArchivePluginTestCase.oneTimeSetUp();
    	ActiveScalePluginTestHelper.init();
	}
	
	@Override
	@AfterEach
    public void tearDown() throws Exception {
		// Clears the offline simulation before the base teardown, so a test that took the archive
		// offline cannot leave the next test offline too.
		S3Archiver.setSimulateOffline(false);
		super.tearDown();
	}
	
	/**
	 * Creates the helper lazily, once per test instance, and returns the same one on later calls.
	 */
	public ArchivePluginTestHelper getTestHelper() {
		if (testHelper == null)
			testHelper = new ActiveScalePluginTestHelper();
		
		return testHelper;
	}

    /**
     * The provider name given here must exist as a static method in this class or a superclass.
     * The test arguments come from that provider.
     */
    @ParameterizedTest
    @MethodSource({ "restoreOneClipDataProvider" })
    public void testRestoreOneClip(String context, String[] expectedClipNameIndexes, OperationResult expectedResult) throws Exception {
    	super.testRestoreOneClip(context, expectedClipNameIndexes, expectedResult);
    }

    @ParameterizedTest
    @MethodSource({ "restoreOneClipDataWithLocationOverrideDataProvider" })
    public void testRestoreOneClipWithLocationOverride(String context, String[] expectedClipNameIndexes, OperationResult expectedResult) throws Exception {
    	super.testRestoreOneClipWithLocationOverride(context, expectedClipNameIndexes, expectedResult);
    }

    @ParameterizedTest
    @MethodSource({ "restoreMultipleClipsDataProvider" })
	public void testRestoreMultipleClips(String context, String[] expectedClipNameIndexes, OperationResult expectedResult) throws Exception {
    	super.testRestoreMultipleClips(context, expectedClipNameIndexes, expectedResult);
    }

    @ParameterizedTest
    @MethodSource({ "restoreComplexMediaDataProvider" })
	public void testRestoreComplexMedia(String context, String[] expectedFileIndexes, OperationResult expectedResult) throws Exception {
    	super.testRestoreComplexMedia(context, expectedFileIndexes, expectedResult);
    }

    @ParameterizedTest
    @MethodSource({ "restoreImageSequenceDataProvider" })
	public void testRestoreImageSequence(String context, String[] expectedFileIndexes, int restoreSettleDuration, OperationResult expectedResult) throws Exception {
    	super.testRestoreImageSequence(context, expectedFileIndexes, restoreSettleDuration, expectedResult);
    }
    
    @ParameterizedTest
    @MethodSource({ "restoreContainerDataProvider" })
	public void testRestoreContainer(String context, String[] expectedClipNameIndexes, OperationResult expectedResult) throws Exception {
    	super.testRestoreContainer(context, expectedClipNameIndexes, expectedResult);
    }

    @ParameterizedTest
    @MethodSource({ "restoreContainerOfMetaclipsDataProvider" })
	public void testRestoreContainerOfMetaclips(String context, String[] expectedClipNameIndexes, OperationResult expectedResult) throws Exception {
    	super.testRestoreContainerOfMetaclips(context, expectedClipNameIndexes, expectedResult);
    }

    @ParameterizedTest
    @MethodSource({ "restoreExternallyArchivedDataProvider" })
	public void testRestoreExternallyArchived(String context, String[] expectedClipNameIndexes, OperationResult expectedResult) throws Exception {
    	super.testRestoreExternallyArchived(context, expectedClipNameIndexes, expectedResult);
    }

	@Test
	public void testRestoreClipNetworkOutage() throws Exception {
    	super.testRestoreClipNetworkOutage();
    }

		@Test
	public void testRestoreClipNotArchived() throws Exception {
    	super.testRestoreClipNotArchived();
    }

	/**
	 * Unlike the other parameterised tests, this one takes a job status, a restore status code and
	 * an expected exception message instead of a context.
	 */
	@ParameterizedTest
	@MethodSource({ "restoreClipOutstandingJobDataProvider" })
	public void testRestoreClipOutstandingJob(String jobStatusOnRestore, int restoreStatusCode, String expectedExeptionMsg) throws Exception {
    	super.testRestoreClipOutstandingJob(jobStatusOnRestore, restoreStatusCode, expectedExeptionMsg);
    }

    @ParameterizedTest
    @MethodSource({ "restoreMultipleClipsOneNonExistentDataProvider" })
	public void testRestoreMultipleClipsOneNonExistent(String context, String[] expectedClipNameIndexes, OperationResult expectedResult) throws Exception {
    	super.testRestoreMultipleClipsOneNonExistent(context, expectedClipNameIndexes, expectedResult);
    }

    @ParameterizedTest
    @MethodSource({ "jobWithRuntimeMediaStoreMappingDataProvider" })
	public void testJobWithRuntimeMediaStoreMapping(String context, String expectedMediaStoreName, String expectedClipStatus) throws Exception {
    	super.testJobWithRuntimeMediaStoreMapping(context, expectedMediaStoreName, expectedClipStatus);
    }
    
}
