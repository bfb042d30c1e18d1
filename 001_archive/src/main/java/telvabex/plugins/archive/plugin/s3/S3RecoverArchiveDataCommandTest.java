package telvabex.plugins.archive.plugin.s3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import telvabex.plugins.archive.plugin.RecoverArchiveDataCommandTest;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.archive.s3.S3Account;
import telvabex.plugins.archive.s3.S3Parameters;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceClip;

/**
 * This class tests the recover archive data command for the Amazon S3 plugin.
 */
public class S3RecoverArchiveDataCommandTest extends RecoverArchiveDataCommandTest {

	private S3PluginTestHelper testHelper = null;

	/**
	 * Same order as the other S3 command tests: shared setup first, then the S3 helper.
	 */
	@BeforeAll
	public static void oneTimeSetUp() throws Exception {
		ArchivePluginTestCase.oneTimeSetUp();
		S3PluginTestHelper.init();
	}

	/**
	 * Only forwards to the base teardown. S3Archiver's offline flag is not reset here.
	 */
	@Override
	@AfterEach
	public void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	public ArchivePluginTestHelper getTestHelper() {
		if(testHelper == null) {
			testHelper = new S3PluginTestHelper();
		}
		
		return testHelper;
	}
	
	/* The status data format for Amazon S3 has additional fields for the bucket name and region */
	@Override
	public RecoverArchiveDataCommandTest.StatusData createStatusData(String objectID) {
		return new S3StatusData(objectID);
	}
	 
	@Override
	public void givenClipHasParamsRequiredForRestore(ServiceClip testClip, String objectID) {
		// The casts assume the S3 helper's default account is an S3Account and the clip carries
		// S3Parameters. Any other type throws ClassCastException.
		S3Parameters params = (S3Parameters) testClip.getParams();
		S3Account defaultAccount = (S3Account) getTestHelper().getDefaultAccount();
		params.setAccountIdentifier(defaultAccount.identifier);
		params.setBucketName(defaultAccount.defaultBucketName);
		params.setObjectId(objectID);
		// Matches the "Move complete" text that S3StatusData writes into the archive status.
		params.setStatus("Move complete");
		params.setNumArchives(1);
	}

	@Override
	protected void thenArchiveDataRecoveredFromStatus(ServiceClip serviceClip, RecoverArchiveDataCommandTest.StatusData statusData) {
		super.thenArchiveDataRecoveredFromStatus(serviceClip, statusData);
		
		S3Parameters archiveParams = (S3Parameters) serviceClip.getParams();
		S3StatusData s3StatusData = (S3StatusData) statusData;
		// An empty bucket name drops the " / bucket" part from the status text, leaving no bucket
		// name to compare, so the check is skipped.
		if(!s3StatusData.bucketName.isEmpty()) {
			Assertions.assertEquals(s3StatusData.bucketName, archiveParams.getBucketName(), "Bucket name recovered");
		}
		Assertions.assertEquals(s3StatusData.region, archiveParams.getRegionName(), "Region recovered");
		Assertions.assertEquals("https://s3-" + s3StatusData.region + ".amazonaws.com", archiveParams.getEndpoint(), "Endpoint recovered");
		Assertions.assertEquals("https://s3-" + s3StatusData.region + ".amazonaws.com/" + s3StatusData.bucketName + "/" + archiveParams.getObjectId(), 
				archiveParams.getLocation(), "Location recovered");
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("recoverClipDataProvider")
	public void testRecoverClip(boolean hasStatusData, boolean completeJobExists) throws Exception {
		super.testRecoverClip(hasStatusData, completeJobExists);
	}

	@Override
	@ParameterizedTest
	@MethodSource("recoverClipBatchMirrorDataProvider")
	public void testRecoverClipBatchMirror(boolean hasStatusData, boolean completeJobExists, OperationResult result) throws Exception {
		super.testRecoverClipBatchMirror(hasStatusData, completeJobExists, result);
	}

	@Override
	@ParameterizedTest
	@MethodSource("recoverClipsFromPathDataProvider")
	public void testRecoverClipsFromPath(String[] clipNames, OperationResult result) throws Exception {
		super.testRecoverClipsFromPath(clipNames, result);
	}

	@Override
	@Test
	public void testRecoverClipMissingKeyValueWithLastArchivedParams() throws Exception {
		super.testRecoverClipMissingKeyValueWithLastArchivedParams();
	}

	@Override
	@Test
	public void testRecoverClipWithLastArchivedParamsWithOverrides() throws Exception {
		super.testRecoverClipWithLastArchivedParamsWithOverrides();
	}

	@Override
	@Test
	public void testRecoverClipStatusNotCompleteWithLastArchivedParams() throws Exception {
		super.testRecoverClipStatusNotCompleteWithLastArchivedParams();
	}

	@Override
	@Test
	public void testRecoverClipMissingKeyValueWithLastArchivedParamsMissingKeyValue() throws Exception {
		super.testRecoverClipMissingKeyValueWithLastArchivedParamsMissingKeyValue();
	}

	@Override
	@Test
	public void testRecoverClipMissingKeyValueWithLastArchivedParamsFileNotReachable() throws Exception {
		super.testRecoverClipMissingKeyValueWithLastArchivedParamsFileNotReachable();
	}

	@Override
	@Test
	public void testRecoverFromArchiveHistory() throws Exception {
		super.testRecoverFromArchiveHistory();
	}

	@Override
	@Test
	public void testRecoverClipWithMappedPath() throws Exception {
		super.testRecoverClipWithMappedPath();
	}
	
	@Override
	@ParameterizedTest
	@MethodSource("recoverClipNotFoundDataProvider")
	public void testRecoverClipNotFound(String cmd, String errorMsg) throws Exception {
		super.testRecoverClipNotFound(cmd, errorMsg);
	}

	@Override
	@ParameterizedTest
	@MethodSource("recoverClipExcludedTrashedDataProvider")
	public void testRecoverClipExcludedTrashed(String cmd, String errorMsg) throws Exception {
		super.testRecoverClipExcludedTrashed(cmd, errorMsg);
	}

	@Override
	@ParameterizedTest
	@MethodSource("recoverClipMissingMediaPathDataProvider")
	public void testRecoverClipMissingMediaPath(String cmd, String errorMsg) throws Exception {
		super.testRecoverClipMissingMediaPath(cmd, errorMsg);
	}

	@Override
	@ParameterizedTest
	@MethodSource("recoverClipExcludedUnexpectedDataProvider")
	public void testRecoverClipExcludedUnexpected(String cmd, String errorMsg) throws Exception {
		super.testRecoverClipExcludedUnexpected(cmd, errorMsg);
	}

	/**
	 * This class adds to {@link RecoverArchiveDataCommandTest.StatusData}:
	 * - region
	 * - bucketName
	 */
	protected class S3StatusData extends RecoverArchiveDataCommandTest.StatusData {
		/**
		 * A non-static inner class, so the constructor can reach the enclosing test's
		 * getTestHelper(). Region and bucket are copied from the default account once, at
		 * construction.
		 */
		String region;
		String bucketName;
		
		S3StatusData(String objectID) {
			super(objectID);
			this.region = ((S3Account) getTestHelper().getDefaultAccount()).region;
			this.bucketName = ((S3Account) getTestHelper().getDefaultAccount()).defaultBucketName;
		}
		
		@Override
		protected String getArchiveStatus() {
			return(linked ? "Linked" : "Archived [Move complete]") + 
					" to 'Amazon S3" + ((!bucketName.isEmpty()) ?  (" / " + bucketName) : "") + "' (https://" + region + ".amazonaws.com/" + 
					bucketName + "/" + objectID + ") at " + dateLastArchived;
		}
	}
}
