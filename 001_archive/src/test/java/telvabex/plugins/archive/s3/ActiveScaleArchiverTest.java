/*
 * Reruns the inherited S3 archiver test suite against an account and configuration built from
 * ActiveScaleImplementation. setUp runs before each test. It switches on debug logging for the
 * implementation's type and loads the account from system properties. It then registers that
 * account in a config limited to one concurrent job and builds the helper and archiver that the
 * inherited test bodies use. Each override only delegates to the superclass, except the
 * bucket-region test, which is disabled with an empty body.
 */
package telvabex.plugins.archive.s3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import telvabex.plugins.archive.plugin.s3.ActiveScaleImplementation;
import telvabex.plugins.archive.plugin.test.ArchiverTestHelper;
import telvabex.plugins.service.ServiceLog;

public class ActiveScaleArchiverTest extends S3ArchiverTest {

    @Override
    @BeforeEach
    public void setUp() {
        // The implementation's type keys the debug switch, the log and the test-helper
        // initialisation, so all three refer to the same service.
        ActiveScaleImplementation acImpl = new ActiveScaleImplementation();
        ServiceLog.setDebug(acImpl.getType(), true);
        ServiceLog serviceLog = new ServiceLog(acImpl.getType());

        ArchiverTestHelper.init(acImpl.getType());
        // The account name given here must match the key used when the account is added to the
        // config below.
        accountUnderTest = S3Account.createFromSystemProperties("activescaletest", acImpl.getInitialName());

        s3Config = new S3ArchiveServiceConfig(acImpl);
        s3Config.addAccount("activescaletest", accountUnderTest.getAsJSONObject());
        // A limit of one keeps archive jobs from this config from running concurrently.
        s3Config.setConcurrentJobLimit(1);
        testHelper = new ArchiverTestHelper(s3Config);

        // The archiver is built straight from the account and the debug-enabled log rather than
        // from the config.
        s3Archiver = new S3Archiver(accountUnderTest, serviceLog);
    }

    @Override
    @Test
    @Disabled
    public void testGetBucketRegion() {
    }

    @Override
    @Test
    public void testGetBucketNames() throws Exception {
        super.testGetBucketNames();
    }

    @Override
    @Test
    public void testGetBucketNamesArchiverOffline() {
        super.testGetBucketNamesArchiverOffline();
    }

    @Override
    @ParameterizedTest
    @MethodSource("accountErrorsDataProvider")
    public void testGetBucketNamesError(ErrorType errorType) {
        super.testGetBucketNamesError(errorType);
    }

    @Override
    @Test
    public void testGetBucketContents() throws Exception {
        super.testGetBucketContents();
    }

    @Override
    @Test
    public void testGetBucketContentsArchiverOffline() {
        super.testGetBucketContentsArchiverOffline();
    }

    @Override
    @Test
    public void testGetMetadataNone() {
        super.testGetMetadataNone();
    }

    @Override
    @Test
    public void testGetMetadata() {
        super.testGetMetadata();
    }

    @Override
    @ParameterizedTest
    @MethodSource("accountContainerBlobErrorsDataProvider")
    public void testGetMetadataError(ErrorType errorType) {
        super.testGetMetadataError(errorType);
    }

    @Override
    @ParameterizedTest
    @MethodSource("getArchiveServiceFileDataProvider")
    public void testGetArchiveServiceFile(String filename, String archiveDir) throws Exception {
        super.testGetArchiveServiceFile(filename, archiveDir);
    }

    @Override
    @ParameterizedTest
    @MethodSource("accountContainerBlobErrorsDataProvider")
    public void testGetArchiveServiceFileError(ErrorType errorType) {
        super.testGetArchiveServiceFileError(errorType);
    }

    @Override
    @ParameterizedTest
    @MethodSource("accountContainerBlobErrorsDataProvider")
    public void testDeleteError(ErrorType errorType) {
        super.testDeleteError(errorType);
    }

    @Override
    @ParameterizedTest
    @MethodSource("putObjectDataProvider")
    public void testPutObject(String filename, String archiveDir) throws Exception {
        super.testPutObject(filename, archiveDir);
    }

    @Override
    @Test
    public void testPutNonExistentObject() {
        super.testPutNonExistentObject();
    }

    @Override
    @ParameterizedTest
    @MethodSource("accountContainerBlobErrorsDataProvider")
    public void testPutObjectError(ErrorType errorType) {
        super.testPutObjectError(errorType);
    }

    @Override
    @ParameterizedTest
    @MethodSource("getObjectDataProvider")
    public void testGetObject(String filename, String archiveDir, String lastArchivedDate) {
        super.testGetObject(filename, archiveDir, lastArchivedDate);
    }

    @Override
    @Test
    public void testGetNonExistentObject() {
        super.testGetNonExistentObject();
    }

    @Override
    @ParameterizedTest
    @MethodSource("accountContainerBlobErrorsDataProvider")
    public void testGetObjectError(ErrorType errorType) {
        super.testGetObjectError(errorType);
    }

}
