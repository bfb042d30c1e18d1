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
 * Runs the shared recover-archive-data tests against ActiveScale. Expected status text and
 * recovered params carry the endpoint and bucket.
 */
public class ActiveScaleRecoverArchiveDataCommandTest extends RecoverArchiveDataCommandTest {
	private ActiveScalePluginTestHelper testHelper = null;

	@BeforeAll
	public static void oneTimeSetUp() throws Exception {
		ArchivePluginTestCase.oneTimeSetUp();
		ActiveScalePluginTestHelper.init();
	}

	@AfterEach
	@Override
	public void tearDown() throws Exception {
		super.tearDown();
	}

	public ArchivePluginTestHelper getTestHelper() {
		if (testHelper == null) {
			testHelper = new ActiveScalePluginTestHelper();
		}
		return testHelper;
	}

	/**
	 * Returns ActiveScale status data so the expected status text includes the endpoint and
	 * bucket.
	 */
	public StatusData createStatusData(String objectID) {
		return new ActiveScaleStatusData(objectID);
	}

	/**
	 * Sets exactly what a restore needs: the default account, its bucket, the object ID, a
	 * completed move status and one archive.
	 */
	public void givenClipHasParamsRequiredForRestore(ServiceClip clip, String objectID) {
		S3Parameters params = (S3Parameters) clip.getParams();
		S3Account account = (S3Account) getTestHelper().getDefaultAccount();
		params.setAccountIdentifier(account.identifier);
		params.setBucketName(account.defaultBucketName);
		params.setObjectId(objectID);
		params.setStatus("Move complete");
		params.setNumArchives(1);
	}

	protected class ActiveScaleStatusData extends StatusData {
		String endpoint;
		String bucketName;

		/**
		 * Endpoint and bucket come from the default account, the same source used by
		 * givenClipHasParamsRequiredForRestore, so expected and recovered values match.
		 */
		ActiveScaleStatusData(String objectID) {
			super(objectID);
			this.endpoint = ((S3Account) (ActiveScaleRecoverArchiveDataCommandTest.this.getTestHelper().getDefaultAccount())).endpoint;
			this.bucketName = ((S3Account) (ActiveScaleRecoverArchiveDataCommandTest.this.getTestHelper().getDefaultAccount())).defaultBucketName;
		}

		/**
		 * For example, not linked, bucket b, endpoint e and id 7 give "Archived [Move complete] to
		 * 'ActiveScale / b' (e/b/7) at " plus the date. An empty bucket drops " / b", but the path
		 * keeps an empty segment: "e//7".
		 */
		protected String getArchiveStatus() {
			return (!linked ? "Archived [Move complete]" : "Linked") + " to 'ActiveScale" + (!bucketName.isEmpty() ? " / " + bucketName : "") + "' ("
					+ endpoint + "/" + bucketName + "/" + objectID + ") at " + dateLastArchived;
		}
	}

	@Override
	protected void thenArchiveDataRecoveredFromStatus(ServiceClip clip, StatusData expectedStatus) {
		super.thenArchiveDataRecoveredFromStatus(clip, expectedStatus);

		// Fields from a status which are different when using ActiveScale vs AWS S3
		// in the archive params
		S3Parameters params = (S3Parameters) clip.getParams();
		ActiveScaleStatusData status = (ActiveScaleStatusData) expectedStatus;

		// The bucket is compared only when the status names one. The location check below always
		// runs.
		if (!status.bucketName.isEmpty()) {
			Assertions.assertEquals(status.bucketName, params.getBucketName(), "Bucket name recovered");
		}
		Assertions.assertEquals(status.endpoint, params.getEndpoint(), "Endpoint recovered");
		Assertions.assertEquals(status.endpoint, params.getEndpoint(), "Endpoint recovered");
		// The expected location uses the endpoint/bucket/objectId layout that getArchiveLocation
		// produces.
		Assertions.assertEquals(status.endpoint + "/" + status.bucketName + "/" + params.getObjectId(), params.getLocation(), "Location recovered");
	}

	@Override
	@ParameterizedTest
	@MethodSource("recoverClipDataProvider")
	public void testRecoverClip(boolean isPortableMoveStatus, boolean includeCompleteJob) throws Exception {
		super.testRecoverClip(isPortableMoveStatus, includeCompleteJob);
	}

	@Override
	@ParameterizedTest
	@MethodSource("recoverClipBatchMirrorDataProvider")
	public void testRecoverClipBatchMirror(boolean stopDuringBatch, boolean recoverProgramatically, OperationResult result) throws Exception {
		super.testRecoverClipBatchMirror(stopDuringBatch, recoverProgramatically, result);
	}

	@Override
	@ParameterizedTest
	@MethodSource("recoverClipsFromPathDataProvider")
	public void testRecoverClipsFromPath(String[] clipsToArchive, OperationResult expectedOperationResult) throws Exception {
		super.testRecoverClipsFromPath(clipsToArchive, expectedOperationResult);
	}

	@Override
	@Test
	public void testRecoverClipMissingKeyValueWithLastArchivedParams() throws Exception {
		super.testRecoverClipMissingKeyValueWithLastArchivedParams();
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
}
