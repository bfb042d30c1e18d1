/*
 * Exercises S3Archiver end to end against a live S3 endpoint whose account comes from system
 * properties: bucket listing, object metadata and storage details, existence checks, deletes,
 * uploads and downloads. For each test, setUp builds an account, a service config holding it, and
 * an archiver over that account; tearDown closes the archiver and clears the static offline flag.
 * Failure cases copy the account and break one field, or swap the object key, according to an
 * ErrorType. They then run a separate archiver and compare its message with the one getErrorMsg
 * derives from the static message tables. Uploads and downloads finish asynchronously, so those
 * tests block on a backup or restore listener until it reports completion or an expected failure
 * message.
 */
package telvabex.plugins.archive.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.abort;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import telvabex.plugins.archive.ArchiveServiceFile;
import telvabex.plugins.archive.TestBackupListener;
import telvabex.plugins.archive.TestRestoreListener;
import telvabex.plugins.archive.plugin.s3.NativeS3Implementation;
import telvabex.plugins.archive.plugin.s3.S3Implementation;
import telvabex.plugins.archive.plugin.test.ArchiverTestHelper;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.util.Cancellable;

/**
 * Integration-test suite for {@link S3Archiver}.
 */
public class S3ArchiverTest {

    /**
     * Each constant names one way to break a request. getAccountCopyWithError applies the account
     * and bucket cases, getArchiveKeyForError applies the object key cases, and getErrorMsg maps
     * every constant to the text the archiver is expected to report.
     */
    public enum ErrorType { ACCESS_KEY_NULL, ACCESS_KEY_EMPTY, ACCESS_KEY_INVALID, SECRET_KEY_NULL, SECRET_KEY_EMPTY, SECRET_KEY_INVALID, BUCKET_NAME_EMPTY, BUCKET_NAME_NOT_FOUND, ARCHIVE_KEY_EMPTY, ARCHIVE_KEY_NOT_FOUND };

    /**
     * The null and empty variants of each key share one message, so the archiver must report both
     * with identical text.
     */
    private static final Map<ErrorType, String> ACCOUNT_ERRORS = Map.of(
            ErrorType.ACCESS_KEY_NULL, "Empty access key",
            ErrorType.ACCESS_KEY_EMPTY, "Empty access key",
            ErrorType.ACCESS_KEY_INVALID, "Invalid access key",
            ErrorType.SECRET_KEY_NULL, "Empty secret key",
            ErrorType.SECRET_KEY_EMPTY, "Empty secret key",
            ErrorType.SECRET_KEY_INVALID, "Signature mismatch"
    );

    /**
     * The not-found template takes the bucket name as its single format argument.
     */
    private static final Map<ErrorType, String> CONTAINER_ERRORS = Map.of(
            ErrorType.BUCKET_NAME_EMPTY, "Empty bucket name",
            ErrorType.BUCKET_NAME_NOT_FOUND, "Not found on S3: Bucket '%s' not found"
    );

    /**
     * The not-found template takes the key first and the bucket second, the order in which
     * getErrorMsg passes them.
     */
    private static final Map<ErrorType, String> BLOB_ERRORS = Map.of(
            ErrorType.ARCHIVE_KEY_EMPTY, "Empty object key",
            ErrorType.ARCHIVE_KEY_NOT_FOUND, "Not found on S3: Object '%s' not found in bucket '%s'"
    );

    /**
     * Combined lookup, filled once by oneTimeSetUp. Maps from Map.of cannot be added to, so the
     * merge goes into this HashMap. The three source maps use disjoint constants, so no putAll
     * overwrites an entry.
     */
    private static final Map<ErrorType, String> ERRORS = new HashMap<>();

    // ── Per-test fields (re-initialised for each test method) ──────────────────
    protected S3ArchiveServiceConfig s3Config;
    /**
     * Rebuilt for every test over accountUnderTest. Several tests change accountUnderTest fields
     * after this archiver exists and expect the next call to reflect the change.
     */
    protected S3Archiver s3Archiver;
    /**
     * Account read from system properties; tests assign its public fields directly.
     */
    protected S3Account accountUnderTest;
    /**
     * Wraps s3Config and supplies test file details, recorded original file dates, local file
     * reinstatement and cleanup of restored files.
     */
    protected ArchiverTestHelper testHelper;

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    @BeforeAll
    public static void oneTimeSetUp() {
        // Runs once before any test, so getErrorMsg finds an entry for each of the ten ErrorType
        // constants. Under JUnit's default per-method lifecycle, @BeforeAll methods must be
        // static.
        ERRORS.putAll(ACCOUNT_ERRORS);
        ERRORS.putAll(CONTAINER_ERRORS);
        ERRORS.putAll(BLOB_ERRORS);
    }

    /**
     * Sets up a fresh {@link S3Archiver} for each test method.
     * The archiver is closed in {@link #tearDown()}.
     */
    @BeforeEach
    public void setUp() {
        // One native implementation supplies the service type used for the helper and the log, and
        // the initial name used when reading the account.
        S3Implementation s3Impl = new NativeS3Implementation();
        ArchiverTestHelper.init(s3Impl.getType());

        // The account ID comes from a system property, so this property and the matching account
        // properties must be set before the suite runs.
        String testAccountID = System.getProperty(
                "catdv.s3_test.default_account_name");
        accountUnderTest = S3Account.createFromSystemProperties(testAccountID, s3Impl.getInitialName());
        s3Config = new S3ArchiveServiceConfig(s3Impl);
        // The config receives the account as JSON, while the archiver below receives the account
        // object itself.
        s3Config.addAccount(testAccountID, accountUnderTest.getAsJSONObject());
        // Limits the config to one concurrent job.
        s3Config.setConcurrentJobLimit(1);
        testHelper = new ArchiverTestHelper(s3Config);

        s3Archiver = new S3Archiver(accountUnderTest, new ServiceLog(s3Impl.getType()));
    }

    @AfterEach
    public void tearDown() {
        // Each test gets a new archiver from setUp, so the previous one is closed here.
        s3Archiver.close();
        S3Archiver.setSimulateOffline(false);
    }

    // ── Account-level ──────────────────────────────────────────────────────────

    @Test
    @Disabled("Needs AWS: the local S3 server does not report a bucket's region")
    void testGetBucketRegion() throws Exception {
        // Compares the region reported for the default bucket with the region configured on the
        // account.
        String region = s3Archiver.getBucketRegion(accountUnderTest.defaultBucketName);
        assertEquals(accountUnderTest.region, region);
    }

    @Test
    void testGetBucketRegionArchiverOffline() {
        // The offline flag is static. tearDown sets it back to false even when an assertion fails,
        // or every later test in the same JVM would see an offline archiver.
        S3Archiver.setSimulateOffline(true);
        // Confirms the static flag took effect before expecting the call to fail.
        assertTrue(S3Archiver.getSimulateOffline());
        assertThrows(ServiceException.class,
                () -> s3Archiver.getBucketRegion(accountUnderTest.defaultBucketName),
                "Correct exception thrown");
        S3Archiver.setSimulateOffline(false);
    }

    @Test
    void testGetBucketNames() throws Exception {
        // Needs valid credentials; the names are then logged through the config.
        List<String> bucketNames = s3Archiver.getBucketNames();
        assertFalse(bucketNames.isEmpty(), "At least one bucket name retrieved");
        s3Config.info(bucketNames.toString());
    }

    @Test
    void testGetBucketNamesArchiverOffline() {
        S3Archiver.setSimulateOffline(true);
        // Same offline pattern as testGetBucketRegionArchiverOffline, applied to bucket listing.
        assertTrue(S3Archiver.getSimulateOffline());
        assertThrows(ServiceException.class,
                () -> s3Archiver.getBucketNames(),
                "Correct exception thrown");
        S3Archiver.setSimulateOffline(false);
    }

    /**
     * Only account-level errors, including the two null-key cases that
     * accountContainerBlobErrorsDataProvider leaves out.
     */
    static private Stream<Arguments> accountErrorsDataProvider() {
        return Stream.of(Arguments.of(ErrorType.ACCESS_KEY_NULL),
                         Arguments.of(ErrorType.ACCESS_KEY_EMPTY),
                         Arguments.of(ErrorType.ACCESS_KEY_INVALID),
                         Arguments.of(ErrorType.SECRET_KEY_NULL),
                         Arguments.of(ErrorType.SECRET_KEY_EMPTY),
                         Arguments.of(ErrorType.SECRET_KEY_INVALID));
    }

    @ParameterizedTest
    @MethodSource("accountErrorsDataProvider")
    void testGetBucketNamesError(ErrorType errorType) {
        // This archiver is separate from s3Archiver, so tearDown does not close it and the test
        // closes it itself.
        S3Account invalidAccount = getAccountCopyWithError(errorType);
        S3Archiver brokenArchiver = new S3Archiver(invalidAccount, s3Config.getServiceLog());
        ServiceException thrown = assertThrows(ServiceException.class,
                () -> brokenArchiver.getBucketNames(),
                "Correct exception thrown");
        // The one-argument overload passes an empty method name, so no method-specific branch in
        // getErrorMsg applies. For example, ACCESS_KEY_NULL expects "Empty access key" straight
        // from ACCOUNT_ERRORS.
        assertEquals(getErrorMsg(errorType), thrown.getMessage(), "Exception has correct message");
        brokenArchiver.close();
    }

    // ── Bucket / Container-level ───────────────────────────────────────────────

    @Test
    void testGetBucketContents() throws Exception {
        // Lists under the test/foo/bar prefix of the default bucket, which must already hold
        // objects there.
        List<String> contents = s3Archiver.getBucketContents(accountUnderTest.defaultBucketName, "test/foo/bar");
        assertFalse(contents.isEmpty(), "At least one content retrieved");
    }

    @Test
    void testGetBucketContentsOverOnePage() throws Exception {
        // One listing page holds at most 1000 keys.
        ArchiverTestHelper.putEmptyObjects("many-objects", "page/", 1001);
        // The count must be exactly 1001, so the archiver has to fetch the second page and add its
        // single key to the first page's 1000.
        assertEquals(1001, s3Archiver.getBucketContents("many-objects", "page/").size(), "Keys of every page listed");
    }

    @Test
    void testGetBucketContentsFails() {
        // A missing bucket raises ServiceException here rather than returning an empty list.
        assertThrows(ServiceException.class,
                () -> s3Archiver.getBucketContents("no-such-bucket", "test/foo/bar"),
                "Correct exception thrown");
    }

    @Test
    void testGetBucketContentsArchiverOffline() {
        // Listing bucket contents must also fail while the offline flag is set.
        S3Archiver.setSimulateOffline(true);
        assertThrows(ServiceException.class,
                () -> s3Archiver.getBucketContents(accountUnderTest.defaultBucketName, "test/foo/bar"),
                "Correct exception thrown");
        S3Archiver.setSimulateOffline(false);
    }

    // ── Object/Blob-level ──────────────────────────────────────────────────────

    // Metadata keys: 1 = file size, 2 = file date, 3 = original file path, 4 = error message
    @Test
    void testGetMetadataNone() {
        // The asserts expect this object to carry no original path or date: keys 1 and 2 are
        // present, while the values for 2 and 3 are empty strings.
        Map<Integer, String> metadata = s3Archiver.getObjectMetadata(accountUnderTest.defaultBucketName, "test/foo/bar/snap 30.png");
        assertNotNull(metadata, "Metadata returned");
        assertTrue(metadata.containsKey(1), "Metadata contains content length");
        assertTrue(metadata.containsKey(2), "Metadata file date set");
        assertEquals("", metadata.get(3), "Metadata original file path is empty");
        assertEquals("", metadata.get(2), "Metadata file date is empty");
    }

    @Test
    void testGetMetadata() {
        ServiceMediaFile testSnap1 = getMediaFile("test snap 10.png", "test/foo/bar");
        Map<Integer, String> metadata = s3Archiver.getObjectMetadata(accountUnderTest.defaultBucketName, testSnap1.getIdentifier());
        assertNotNull(metadata, "Metadata returned");
        // Key 1 holds the size as a decimal string; parseLong throws, failing the test, if it is
        // not one.
        assertEquals(testSnap1.getFileSize(), Long.parseLong(metadata.get(1)), "Metadata file size correct");
        assertEquals(testSnap1.getMediaPath(), metadata.get(3), "Metadata original file path correct");
        assertTrue(metadata.containsKey(2), "Metadata file date set");
    }

    @Test
    void testGetStorageDetails() throws Exception {
        ServiceMediaFile testSnap1 = getMediaFile("test snap 10.png", "test/foo/bar");
        // The stored test object is expected in the STANDARD class with every cold-storage and
        // restore flag false.
        S3Archiver.S3ObjectDetails s3ObjectDetails = s3Archiver.getStorageDetails(accountUnderTest.defaultBucketName, testSnap1.getIdentifier());
        assertEquals(accountUnderTest.defaultBucketName, s3ObjectDetails.bucketName, "Bucket name correct");
        assertEquals(testSnap1.getIdentifier(), s3ObjectDetails.key, "Key correct");
        assertEquals("STANDARD", s3ObjectDetails.storageClass, "Storage class correct");
        assertFalse(s3ObjectDetails.inColdStorage, "Not in cold storage");
        assertFalse(s3ObjectDetails.inDeepArchive, "Not in deep archive");
        assertFalse(s3ObjectDetails.restoreOngoing, "Restore not ongoing");
        assertFalse(s3ObjectDetails.restoreComplete, "Restore not complete");
    }

    @Test
    void testGetStorageDetailsNoSuchKey() {
        ServiceException ex = assertThrows(ServiceException.class,
                () -> s3Archiver.getStorageDetails(accountUnderTest.defaultBucketName, "test/foo/bar/xxx"),
                "Correct exception thrown");
        // Same text as the ARCHIVE_KEY_NOT_FOUND template with this key and the default bucket
        // filled in.
        assertEquals("Not found on S3: Object 'test/foo/bar/xxx' not found in bucket '" + accountUnderTest.defaultBucketName + "'", ex.getMessage());
    }

    @ParameterizedTest
    @MethodSource("accountContainerBlobErrorsDataProvider")
    void testGetStorageDetailsError(ErrorType errorType) {
        ServiceMediaFile testSnap1 = getMediaFile("test snap 1.png", "test/foo/bar");
        S3Account invalidAccount = getAccountCopyWithError(errorType);
        // For the key error types the real identifier is replaced. For the other types it is kept,
        // so only the broken account field can cause the failure.
        String archiveKey = getArchiveKeyForError(errorType, testSnap1.getIdentifier());
        S3Archiver brokenArchiver = new S3Archiver(invalidAccount, s3Config.getServiceLog());
        Exception ex = assertThrows(ServiceException.class,
                () -> brokenArchiver.getStorageDetails(invalidAccount.defaultBucketName, archiveKey),
                "Correct exception thrown");
        // For example, SECRET_KEY_INVALID with "getStorageDetails" resolves to "Not found on S3:
        // Invalid bucket name / credentials?".
        String expectedError = getErrorMsg(errorType, invalidAccount.defaultBucketName, archiveKey, "getStorageDetails");
        assertEquals(expectedError, ex.getMessage(), "Exception has correct message");
        brokenArchiver.close();
    }

    @Test
    void testGetStorageDetailsInvalidRegionForBucket() {
        // Returning early makes the test pass rather than be reported skipped when the account has
        // no region.
        if (accountUnderTest.region.isEmpty()) {
            // skip when no region is configured
            return;
        }
        // Changes the region on the shared account after s3Archiver was built; the missing key
        // must still come back with the plain not-found message.
        accountUnderTest.region = "eu-west-1";
        ServiceException ex = assertThrows(ServiceException.class,
                () -> s3Archiver.getStorageDetails(accountUnderTest.defaultBucketName, "test/foo/bar/xxx"),
                "Correct exception thrown");
        assertEquals("Not found on S3: Object 'test/foo/bar/xxx' not found in bucket '" + accountUnderTest.defaultBucketName + "'", ex.getMessage());
    }

    @Test
    void testDoesObjectExist() throws ServiceException {
        // One key known to exist and one that does not; absence yields false rather than an
        // exception.
        assertTrue(s3Archiver.doesObjectExist(accountUnderTest.defaultBucketName, "test/foo/bar/test snap 10.png"));
        assertFalse(s3Archiver.doesObjectExist(accountUnderTest.defaultBucketName, "test/foo/bar/foobar.png"));
    }

    @Test
    void testDoesObjectExistFails() {
        accountUnderTest.accessKey = "nonsense"; // should fail due to invalid account
        // This relies on the archiver reading the access key from the account when the call is
        // made, since the archiver was built before the change.
        assertThrows(ServiceException.class,
                () -> s3Archiver.doesObjectExist(accountUnderTest.defaultBucketName, "test/foo/bar/test snap 10.png"),
                "Correct exception thrown");
    }

    /**
     * Eight cases covering account, bucket and key errors; the null-key variants are left out.
     */
    static private Stream<Arguments> accountContainerBlobErrorsDataProvider() {
        return Stream.of(Arguments.of(ErrorType.ACCESS_KEY_EMPTY),
                         Arguments.of(ErrorType.ACCESS_KEY_INVALID),
                         Arguments.of(ErrorType.SECRET_KEY_EMPTY),
                         Arguments.of(ErrorType.SECRET_KEY_INVALID),
                         Arguments.of(ErrorType.BUCKET_NAME_EMPTY),
                         Arguments.of(ErrorType.BUCKET_NAME_NOT_FOUND),
                         Arguments.of(ErrorType.ARCHIVE_KEY_EMPTY),
                         Arguments.of(ErrorType.ARCHIVE_KEY_NOT_FOUND));
    }

    @ParameterizedTest
    @MethodSource("accountContainerBlobErrorsDataProvider")
    void testGetMetadataError(ErrorType errorType) {
        ServiceMediaFile testSnap1 = getMediaFile("test snap 1.png", "test/foo/bar");
        String archiveKey = getArchiveKeyForError(errorType, testSnap1.getIdentifier());
        S3Account invalidAccount = getAccountCopyWithError(errorType);
        S3Archiver brokenArchiver = new S3Archiver(invalidAccount, s3Config.getServiceLog());
        // Unlike getStorageDetails, getObjectMetadata does not throw here; the error text is
        // returned under key 4 of the map.
        Map<Integer, String> metadata = brokenArchiver.getObjectMetadata(invalidAccount.defaultBucketName, archiveKey);
        assertTrue(metadata.containsKey(4), "Metadata contains error");
        // For example, ACCESS_KEY_INVALID with "getMetadata" becomes "Not found on S3: Invalid
        // bucket name / credentials?" on any account, because the IBM_CLOUD branch only handles a
        // missing bucket.
        String expectedMessage = getErrorMsg(errorType, invalidAccount.defaultBucketName, archiveKey, "getMetadata");
        assertEquals(expectedMessage, metadata.get(4), "Exception has correct message: ");
        brokenArchiver.close();
    }

    static private Stream<Arguments> getArchiveServiceFileDataProvider() {
        return Stream.of(Arguments.of("test snap 10.png", "test/foo/bar"),
                         Arguments.of("snap 30.png", "test/foo/bar"));
    }

    @ParameterizedTest
    @MethodSource("getArchiveServiceFileDataProvider")
    void testGetArchiveServiceFile(String filename, String archiveDir) throws Exception {
        // Uses the helper directly rather than getMediaFile, so only the identifier and the file
        // size are compared, not the bucket or restore settings.
        ServiceMediaFile serviceMediaFile = testHelper.getTestFileDetails(filename, archiveDir);
        ArchiveServiceFile archiveServiceFile = s3Archiver.getArchiveServiceFile(accountUnderTest.defaultBucketName, serviceMediaFile.getIdentifier());
        assertEquals(serviceMediaFile.getIdentifier(), archiveServiceFile.key);
        assertEquals(serviceMediaFile.getFileSize(), archiveServiceFile.fileSize, "File size as expected");
    }

    @ParameterizedTest
    @MethodSource("accountContainerBlobErrorsDataProvider")
    void testGetArchiveServiceFileError(ErrorType errorType) {
        ServiceMediaFile testSnap1 = getMediaFile("test snap 1.png", "test/foo/bar");
        S3Account invalidAccount = getAccountCopyWithError(errorType);
        String archiveKey = getArchiveKeyForError(errorType, testSnap1.getIdentifier());
        S3Archiver brokenArchiver = new S3Archiver(invalidAccount, s3Config.getServiceLog());
        Exception ex = assertThrows(ServiceException.class,
                () -> brokenArchiver.getArchiveServiceFile(invalidAccount.defaultBucketName, archiveKey),
                "Correct exception thrown");
        String expectedError = getErrorMsg(errorType, invalidAccount.defaultBucketName, archiveKey, "getArchiveServiceFile");
        assertEquals(expectedError, ex.getMessage(), "Exception has correct message");
        brokenArchiver.close();
    }

    @ParameterizedTest
    @MethodSource("accountContainerBlobErrorsDataProvider")
    void testDeleteError(ErrorType errorType) {
        // A missing key makes this case return at once, so it passes without calling deleteObject.
        if (errorType == ErrorType.ARCHIVE_KEY_NOT_FOUND) {
            return;
        }
        ServiceMediaFile testSnap1 = getMediaFile("test snap 1.png", "test/foo/bar");
        S3Account invalidAccount = getAccountCopyWithError(errorType);
        String archiveKey = getArchiveKeyForError(errorType, testSnap1.getIdentifier());
        S3Archiver brokenArchiver = new S3Archiver(invalidAccount, s3Config.getServiceLog());
        Exception ex = assertThrows(ServiceException.class,
                () -> brokenArchiver.deleteObject(invalidAccount.defaultBucketName, archiveKey),
                "Correct exception thrown");
        String expectedError = getErrorMsg(errorType, invalidAccount.defaultBucketName, archiveKey, "deleteObject");
        assertEquals(expectedError, ex.getMessage(), "Exception has correct message");
        brokenArchiver.close();
    }

    // ── Upload tests ───────────────────────────────────────────────────────────

    static private Stream<Arguments> putObjectDataProvider() {
        return Stream.of(Arguments.of("test snap 10.png", "test/foo/bar"),
                         Arguments.of("happyfire_house.mp4", "test/foo/bar"),
                         Arguments.of("someText.txt", "test/foo/bar"));
    }

    @ParameterizedTest
    @MethodSource("putObjectDataProvider")
    public void testPutObject(String filename, String archiveDir) throws Exception {
        ServiceMediaFile mediaFile = getMediaFile(filename, archiveDir);
        // Reinstates the local test file, then resets its modified time to the recorded original
        // date. testGetObject expects a restored file to carry that date when no archive date is
        // given.
        testHelper.reinstateOriginalTestFiles(Collections.singletonList(mediaFile));
        Files.setLastModifiedTime(mediaFile.getMediaFilePath(), FileTime.fromMillis(testHelper.getTestFileOriginalDate(mediaFile.getIdentifier())));
        // Removes any existing copy in the bucket so the upload writes the object anew.
        deleteOnArchiveIfExists(mediaFile.getIdentifier());
        TestBackupListener backupListener = new TestBackupListener(filename, s3Config.getServiceLog());
        s3Archiver.putObject(mediaFile, accountUnderTest.defaultBucketName, mediaFile.getIdentifier(), backupListener);
        // putObject returns before the transfer ends; the test blocks here until the listener
        // reports success.
        backupListener.waitForCompletion();
    }

    @Test
    public void testPutNonExistentObject() {
        // No such local file exists, so putObject reports through the listener instead of
        // throwing, and the failure text includes the media file path.
        ServiceMediaFile testMedia = getMediaFile("happyfire_house_xxx.mp4", "test/foo/bar");
        TestBackupListener listener = new TestBackupListener("happyfire_house_xxx.mp4", s3Config.getServiceLog());
        s3Archiver.putObject(testMedia, accountUnderTest.defaultBucketName, testMedia.getIdentifier(), listener);
        listener.waitForFailure("File not found: " + testMedia.getMediaFilePath());
    }

    @Test
    public void testPutObjectManuallyCreateDirs() throws Exception {
        // The millisecond timestamp yields a fresh prefix, so none of its directory markers exist
        // before the upload.
        long timestamp = System.currentTimeMillis();
        try {
            accountUnderTest.manuallyCreateDirs = true;
            ServiceMediaFile testMedia = getMediaFile("test snap 10.png", "test/" + timestamp + "/foo/bar");
            TestBackupListener listener = new TestBackupListener("test snap 10.png", s3Config.getServiceLog());
            // A Mockito spy records calls made through it, including calls putObject makes on the
            // same object, which lets createDirectoriesForPath be counted.
            S3Archiver s3ArchiverSpy = spy(s3Archiver);
            s3ArchiverSpy.putObject(testMedia, accountUnderTest.defaultBucketName, testMedia.getIdentifier(), listener);
            // The verify runs before waitForCompletion, so the test expects all five directory
            // calls to have happened by the time putObject returns.
            verify(s3ArchiverSpy, times(5)).createDirectoriesForPath(any(), any());
            listener.waitForCompletion();
        } finally {
            // The finally block deletes the uploaded object and the top timestamp key even when
            // the verify or the wait fails.
            s3Archiver.deleteObject(accountUnderTest.defaultBucketName, "test/" + timestamp + "/foo/bar/test snap 10.png");
            s3Archiver.deleteObject(accountUnderTest.defaultBucketName, "test/" + timestamp);
        }
    }

    @Disabled
    @Test
    public void testPutObjectNotReadable() {
        ServiceMediaFile testMedia = getMediaFile("useless.txt", "test/foo/bar");
        TestBackupListener listener = new TestBackupListener("useless.txt", s3Config.getServiceLog());
        s3Archiver.putObject(testMedia, accountUnderTest.defaultBucketName, testMedia.getIdentifier(), listener);
        listener.waitForFailure("File not readable: " + testMedia.getMediaFilePath());
    }

    @ParameterizedTest
    @MethodSource("accountContainerBlobErrorsDataProvider")
    void testPutObjectError(ErrorType errorType) {
        // Same early return for a missing key as in testDeleteError.
        if (errorType == ErrorType.ARCHIVE_KEY_NOT_FOUND) {
            return;
        }
        ServiceMediaFile testMedia = getMediaFile("test snap 1.png", "test/foo/bar");
        S3Account invalidAccount = getAccountCopyWithError(errorType);
        String archiveKey = getArchiveKeyForError(errorType, testMedia.getIdentifier());
        S3Archiver brokenArchiver = new S3Archiver(invalidAccount, s3Config.getServiceLog());
        TestBackupListener listener = new TestBackupListener("test snap 1.png", s3Config.getServiceLog());
        brokenArchiver.putObject(testMedia, invalidAccount.defaultBucketName, archiveKey, listener);
        // Upload errors arrive through the listener, so the expected text is built with the
        // "putObject" method name. For example, ACCESS_KEY_EMPTY keeps "Empty access key".
        String expectedError = getErrorMsg(errorType, invalidAccount.defaultBucketName, archiveKey, "putObject");
        listener.waitForFailure(expectedError);
        brokenArchiver.close();
    }

    @Test
    @Disabled("Cannot be timed reliably on loopback: the upload ends before it is cancelled")
    public void testCancelPutObject() throws Exception {
        ServiceMediaFile testMedia = getMediaFile("happyfire_house.mp4", "test/foo/bar");
        TestBackupListener listener = new TestBackupListener("happyfire_house.mp4", s3Config.getServiceLog());
        // putObject returns a Cancellable handle; the test cancels it after seven seconds and
        // expects the listener to report "Transfer aborted".
        Cancellable transfer = s3Archiver.putObject(testMedia, accountUnderTest.defaultBucketName, testMedia.getIdentifier(), listener);
        Thread.sleep(7000);
        transfer.cancel();
        listener.waitForFailure("Transfer aborted");
    }

    // ── Download tests ─────────────────────────────────────────────────────────

    protected static Stream<Arguments> getObjectDataProvider() {
        // The third value selects the expected restored file date. Empty keeps the params' own
        // date; a date string is set as the last archived date; "No dates" makes the object's
        // last-modified time the expectation.
        return Stream.of(Arguments.of("test snap 10.png", "test/foo/bar", ""),
                         Arguments.of("happyfire_house.mp4", "test/foo/bar", ""),
                         Arguments.of("someText.txt", "test/foo/bar", ""),
                         Arguments.of("snap 30.png", "test/foo/bar", "2022-09-05 11:55:29"),
                         Arguments.of("snap 30.png", "test/foo/bar", "No dates"));
    }

    @ParameterizedTest
    @MethodSource("getObjectDataProvider")
    public void testGetObject(String filename, String archiveDir, String lastArchivedDate) {
        ServiceMediaFile mediaFile = getMediaFile(filename, archiveDir);
        S3Parameters params = (S3Parameters) mediaFile.getParams();
        // "No dates" is not empty either, so it is also passed to setDateLastArchived.
        if (!lastArchivedDate.isEmpty()) {
            ((S3Parameters) mediaFile.getParams()).setDateLastArchived(lastArchivedDate);
        }
        // The listener watches a temp file named after the restore location plus ".$$$". With
        // getMediaFile's restore location, that is the media path followed by ".restored.$$$".
        File tempRestoreFile = new File(params.getRestoreLocation() + ".$$$");
        try {
            TestRestoreListener restoreListener = new TestRestoreListener(filename, tempRestoreFile, s3Config.getServiceLog());
            s3Archiver.getObject(mediaFile, params.getBucketName(), mediaFile.getIdentifier(), "Standard", restoreListener);
            restoreListener.waitForCompletion();
            // Three cases. Empty expects the helper's recorded original date. A date string
            // expects that date in milliseconds from params. "No dates" expects the last-modified
            // time read back from the bucket.
            long expectedFileDate = lastArchivedDate.isEmpty() ? testHelper.getTestFileOriginalDate(mediaFile.getIdentifier()) :
                    ((!lastArchivedDate.equals("No dates")) ? params.getDateLastArchivedInMillis() : s3Archiver.getLastModifiedDate(params.getBucketName(), mediaFile.getIdentifier()));
            // Reads the final restore location, not the temp file, so the temp file must have been
            // moved onto it by the time the listener reports completion.
            long restoredFileDate = new File(params.getRestoreLocation()).lastModified();
            assertEquals(expectedFileDate, restoredFileDate, "Restored file date as expected");
        } finally {
            // Removes the restored file even when the download or the date assertion fails.
            testHelper.deleteRestoredFiles(Collections.singletonList(mediaFile));
        }
    }

    protected static Stream<Arguments> getObjectRestoreFromColdStorageDataProvider() {
        // Only "Standard" is supplied, so the Expedited polling block in
        // testGetObjectRestoreFromColdStorage does not run with this provider.
        return Stream.of(Arguments.of("Standard"));
    }

    @ParameterizedTest
    @Disabled("Needs AWS: the local S3 server has no cold storage classes or restore requests")
    @MethodSource("getObjectRestoreFromColdStorageDataProvider")
    public void testGetObjectRestoreFromColdStorage(String restorePriority) throws Exception {
        if (accountUnderTest.isThirdParty(S3Account.ThirdParty.IBM_CLOUD)) {
            // IBM_CLOUD accounts use a separate cold bucket read from a property keyed by the
            // account identifier. This must happen before getMediaFile, which copies
            // defaultBucketName into the params.
            accountUnderTest.defaultBucketName = System.getProperty("aws.bucket_name_cold." + accountUnderTest.identifier);
        }
        ServiceMediaFile testMedia = getMediaFile("test snap 10.png", "test/cold/storage");
        deleteOnArchiveIfExists(testMedia.getIdentifier());
        S3Parameters params = (S3Parameters) testMedia.getParams();
        TestBackupListener putListener = new TestBackupListener("test snap 10.png", s3Config.getServiceLog());
        // Uploads directly into the GLACIER storage class.
        s3Archiver.putObject(testMedia, params.getBucketName(), testMedia.getIdentifier(), "GLACIER", putListener);
        putListener.waitForCompletion();
        final File tempRestoreFile = new File(params.getRestoreLocation() + ".$$$");
        TestRestoreListener listener = new TestRestoreListener("test snap 10.png", tempRestoreFile, s3Config.getServiceLog());
        s3Archiver.getObject(testMedia, params.getBucketName(), testMedia.getIdentifier(), restorePriority, listener);
        // The first download is expected to fail with this message while the restore stays
        // pending, which the storage details below confirm.
        listener.waitForFailure("Restore from cold storage in progress");

        S3Archiver.S3ObjectDetails s3ObjectDetails = s3Archiver.getStorageDetails(params.getBucketName(), testMedia.getIdentifier());
        assertTrue(s3ObjectDetails.inColdStorage, "Object is in cold storage");
        assertFalse(s3ObjectDetails.inDeepArchive, "Object is not in deep archive");
        assertTrue(s3ObjectDetails.restoreOngoing, "Restore from cold storage is ongoing");
        assertFalse(s3ObjectDetails.restoreComplete, "Restore from cold storage is not complete");

        // Each pass sleeps 20 seconds, requests the object again and waits for either outcome,
        // repeating until the listener reports the restore complete.
        if (restorePriority.equals("Expedited")) {
            do {
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException ex) {
                    // Sets the interrupt flag again after sleep cleared it, so the interrupt is
                    // not lost; the loop then continues.
                    Thread.currentThread().interrupt();
                }
                s3Archiver.getObject(testMedia, params.getBucketName(), testMedia.getIdentifier(), restorePriority, listener);
                listener.waitForTermination();

            } while (!listener.isRestoreComplete());
            // Once restored, the object is expected to remain in cold storage but be flagged
            // complete rather than ongoing.
            s3ObjectDetails = s3Archiver.getStorageDetails(params.getBucketName(), testMedia.getIdentifier());
            assertTrue(s3ObjectDetails.inColdStorage, "Object is in cold storage");
            assertFalse(s3ObjectDetails.inDeepArchive, "Object is not in deep archive");
            assertFalse(s3ObjectDetails.restoreOngoing, "Restore from cold storage is not ongoing");
            assertTrue(s3ObjectDetails.restoreComplete, "Restore from cold storage is complete");
        }
    }

    @Test
    @Disabled("Needs AWS: the local S3 server has no deep archive storage class or restore requests")
    public void testGetObjectExpeditedRestoreFromDeepStorage() throws Exception {
        ServiceMediaFile testMedia = getMediaFile("someText.txt", "test/cold/storage");
        deleteOnArchiveIfExists(testMedia.getIdentifier());
        S3Parameters params = (S3Parameters) testMedia.getParams();
        TestBackupListener putListener = new TestBackupListener("someText.txt", s3Config.getServiceLog());
        // Uploads into DEEP_ARCHIVE; an Expedited request must be refused with the message below
        // and leave no restore pending.
        s3Archiver.putObject(testMedia, params.getBucketName(), testMedia.getIdentifier(), "DEEP_ARCHIVE", putListener);
        putListener.waitForCompletion();
        final File tempRestoreFile = new File(params.getRestoreLocation() + ".$$$");
        TestRestoreListener listener = new TestRestoreListener("someText.txt", tempRestoreFile, s3Config.getServiceLog());
        s3Archiver.getObject(testMedia, params.getBucketName(), testMedia.getIdentifier(), "Expedited", listener);
        listener.waitForFailure("Restore from deep archive cannot be expedited");

        S3Archiver.S3ObjectDetails s3ObjectDetails = s3Archiver.getStorageDetails(params.getBucketName(), testMedia.getIdentifier());
        assertTrue(s3ObjectDetails.inColdStorage, "Object is in cold storage");
        assertTrue(s3ObjectDetails.inDeepArchive, "Object is in deep archive");
        assertFalse(s3ObjectDetails.restoreOngoing, "Restore from cold storage is not ongoing");
        assertFalse(s3ObjectDetails.restoreComplete, "Restore from cold storage is not complete");
    }

    @Test
    public void testGetNonExistentObject() {
        ServiceMediaFile testMedia = getMediaFile("happyfire_house_xxx.mp4", "test/foo/bar");
        S3Parameters params = (S3Parameters) testMedia.getParams();
        final File tempRestoreFile = new File(params.getRestoreLocation() + ".$$$");
        TestRestoreListener listener = new TestRestoreListener("happyfire_house_xxx.mp4", tempRestoreFile, s3Config.getServiceLog());
        s3Archiver.getObject(testMedia, params.getBucketName(), testMedia.getIdentifier(), "Standard", listener);
        // Built from the media identifier and the params' bucket, matching the
        // ARCHIVE_KEY_NOT_FOUND template.
        listener.waitForFailure("Not found on S3: Object '" + testMedia.getIdentifier() + "' not found in bucket '" + params.getBucketName() + "'");
    }

    @Test
    public void testGetObjectSequentialAgainAfterClose() {
        // Without a region and with parallel downloads disabled, a download takes the sequential
        // transfer manager; close() must leave the archiver able to build it again.
        accountUnderTest.region = "";
        accountUnderTest.disableParallelDownloads = true;
        ServiceMediaFile testMedia = getMediaFile("test snap 10.png", "test/foo/bar");
        S3Parameters params = (S3Parameters) testMedia.getParams();
        File tempRestoreFile = new File(params.getRestoreLocation() + ".$$$");
        TestRestoreListener listener = new TestRestoreListener("test snap 10.png", tempRestoreFile, s3Config.getServiceLog());
        // Two rounds with close() after each, so the second download runs on an archiver that has
        // already been closed once.
        for (int download = 0; download < 2; download++) {
            s3Archiver.getObject(testMedia, params.getBucketName(), testMedia.getIdentifier(), "Standard", listener);
            listener.waitForCompletion();
            s3Archiver.close();
        }
        // Removes the restored file; this line is not reached if a download fails, and the boolean
        // result is ignored.
        new File(params.getRestoreLocation()).delete();
    }

    @Test
    void testUpdateFromArchiveStatusElements() {
        S3Parameters params = (S3Parameters) getMediaFile("test snap 10.png", "test/foo/bar").getParams();
        String location = "https://s3-eu-west-1.amazonaws.com/other-bucket/dir/snap.png";
        // The asserts expect the region to come from the location's host with its leading "s3-"
        // removed, the bucket from the first path segment, and the key from the rest of the path.
        params.updateFromArchiveStatusElements(params.getServiceName(), "", location, "2024-01-02 03:04:05");
        assertEquals("eu-west-1", params.getRegionName(), "Region without the host prefix");
        assertEquals("other-bucket", params.getBucketName(), "Bucket from the location");
        assertEquals("dir/snap.png", params.getObjectId(), "Key from the location");
    }

    @Disabled
    @Test
    public void testGetObjectFailedToRenameTempFile() {
        ServiceMediaFile testMedia = getMediaFile("someText.txt", "test/foo/bar");
        S3Parameters params = (S3Parameters) testMedia.getParams();
        // Restore over the existing media file, so renaming the temp file onto it should fail
        params.setRestoreLocation(testMedia.getMediaPath());
        final File tempRestoreFile = new File(params.getRestoreLocation() + ".$$$");
        TestRestoreListener listener = new TestRestoreListener("someText.txt", tempRestoreFile, s3Config.getServiceLog());
        s3Archiver.getObject(testMedia, params.getBucketName(), testMedia.getIdentifier(), "Standard", listener);
        // The expected text joins the temp path, the target path and the file system exception's
        // message and class.
        listener.waitForFailure("Failed to rename restored temporary file " + tempRestoreFile + ": " + testMedia.getMediaPath() + ": Operation not permitted [FileSystemException]");
        tempRestoreFile.delete();
    }

    @ParameterizedTest
    @MethodSource("accountContainerBlobErrorsDataProvider")
    void testGetObjectError(ErrorType errorType) {
        ServiceMediaFile testMedia = getMediaFile("test snap 10.png", "test/foo/bar");
        S3Parameters params = (S3Parameters) testMedia.getParams();
        final File tempRestoreFile = new File(params.getRestoreLocation() + ".$$$");
        S3Account invalidAccount = getAccountCopyWithError(errorType);
        String archiveKey = getArchiveKeyForError(errorType, testMedia.getIdentifier());
        S3Archiver brokenArchiver = new S3Archiver(invalidAccount, s3Config.getServiceLog());
        TestRestoreListener listener = new TestRestoreListener("test snap 10.png", tempRestoreFile, s3Config.getServiceLog());
        brokenArchiver.getObject(testMedia, invalidAccount.defaultBucketName, archiveKey, "Standard", listener);
        // Download errors arrive through the listener; for example, ACCESS_KEY_INVALID with
        // "getObject" expects "Not found on S3: Invalid bucket name / credentials?".
        String expectedError = getErrorMsg(errorType, invalidAccount.defaultBucketName, archiveKey, "getObject");
        listener.waitForFailure(expectedError);
        brokenArchiver.close();
    }

    @Test
    @Disabled("Cannot be timed reliably on loopback: the download ends before it is cancelled")
    public void testCancelGetObject() throws Exception {
        ServiceMediaFile testMedia = getMediaFile("happyfire_house.mp4", "test/foo/bar");
        S3Parameters params = (S3Parameters) testMedia.getParams();
        final File tempRestoreFile = new File(params.getRestoreLocation() + ".$$$");
        TestRestoreListener listener = new TestRestoreListener("happyfire_house.mp4", tempRestoreFile, s3Config.getServiceLog());
        // Cancels the download after three seconds and expects the listener to report "Transfer
        // aborted".
        Cancellable transfer = s3Archiver.getObject(testMedia, accountUnderTest.defaultBucketName, testMedia.getIdentifier(), "Standard", listener);
        Thread.sleep(3000);
        transfer.cancel();
        listener.waitForFailure("Transfer aborted");
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private void deleteOnArchiveIfExists(String objectId) throws Exception {
        // Deletes only when present, then confirms the key is gone, so the following upload starts
        // from an empty slot.
        if (s3Archiver.doesObjectExist(accountUnderTest.defaultBucketName, objectId)) {
            s3Archiver.deleteObject(accountUnderTest.defaultBucketName, objectId);
            assertFalse(s3Archiver.doesObjectExist(accountUnderTest.defaultBucketName, objectId));
        }
    }

    /**
     * Points the file's params at the account under test and its default bucket. The restore
     * location is set to the media path plus ".restored", so downloads never overwrite the
     * original test file.
     */
    private ServiceMediaFile getMediaFile(String filename, String archiveDir) {
        ServiceMediaFile mediaFile = testHelper.getTestFileDetails(filename, archiveDir);
        S3Parameters params = (S3Parameters) mediaFile.getParams();
        params.setAccountIdentifier(accountUnderTest.identifier);
        params.setBucketName(accountUnderTest.defaultBucketName);
        params.setRestoreLocation(mediaFile.getMediaPath() + ".restored");
        return mediaFile;
    }

    private S3Account getAccountCopyWithError(ErrorType errorType) {
        // Works on a copy, so accountUnderTest stays intact; each account or bucket case changes
        // exactly one field.
        S3Account accountCopy = new S3Account(accountUnderTest);
        switch (errorType) {
            case ACCESS_KEY_NULL:
                accountCopy.accessKey = null;
                break;
            case ACCESS_KEY_EMPTY:
                accountCopy.accessKey = "";
                break;
            case ACCESS_KEY_INVALID:
                accountCopy.accessKey = "invalidAccessKey";
                break;
            case SECRET_KEY_NULL:
                accountCopy.secretKey = null;
                break;
            case SECRET_KEY_EMPTY:
                accountCopy.secretKey = "";
                break;
            case SECRET_KEY_INVALID:
                accountCopy.secretKey = "invalidSecretKey";
                break;
            case BUCKET_NAME_EMPTY:
                accountCopy.defaultBucketName = "";
                break;
            case BUCKET_NAME_NOT_FOUND:
                // abort throws, so any test reaching this case is reported aborted rather than
                // passed or failed.
                abort("Needs AWS: 'no-such-bucket' is someone else's bucket there (403); a local server answers 404");
                accountCopy.defaultBucketName = "no-such-bucket";
                break;
            // Key errors leave the account valid; getArchiveKeyForError supplies the bad key
            // instead.
            case ARCHIVE_KEY_EMPTY:
            case ARCHIVE_KEY_NOT_FOUND:
                break;
            default:
                // Reached only by a constant that has no case above.
                throw new RuntimeException("Error type not found:" + errorType);
        }
        return accountCopy;
    }

    /**
     * Returns an empty string or a fixed key absent from the bucket for the two key errors, and
     * the real identifier otherwise.
     */
    private String getArchiveKeyForError(ErrorType errorType, String identifier) {
        switch (errorType) {
            case ARCHIVE_KEY_EMPTY:
                return "";
            case ARCHIVE_KEY_NOT_FOUND:
                return "no/such/key";
            default:
                return identifier;
        }
    }

    private String getErrorMsg(ErrorType errorType) {
        return getErrorMsg(errorType, "", "", "");
    }

    private String getErrorMsg(ErrorType errorType, String bucket, String key, String method) {
        // Starts from the raw table text; only the two not-found templates have placeholders to
        // fill.
        String errorMsg = ERRORS.get(errorType);
        switch (errorType) {
            case BUCKET_NAME_NOT_FOUND:
                // For example, bucket "b" gives "Not found on S3: Bucket 'b' not found".
                errorMsg = String.format(errorMsg, bucket);
                break;
            case ARCHIVE_KEY_NOT_FOUND:
                // For example, key "no/such/key" in bucket "b" gives "Not found on S3: Object
                // 'no/such/key' not found in bucket 'b'".
                errorMsg = String.format(errorMsg, key, bucket);
                break;
            default:
                break;
        }
        // Matches any IBM_CLOUD missing-bucket case whatever the method, so the later branches are
        // never tried for it. On read calls the text becomes the object-not-found message; on
        // putObject or deleteObject the bucket template stays.
        if (accountUnderTest.isThirdParty(S3Account.ThirdParty.IBM_CLOUD) &&
                errorType.equals(ErrorType.BUCKET_NAME_NOT_FOUND)) {
            if (method.equals("getMetadata") || method.equals("getStorageDetails") ||
                    method.equals("getArchiveServiceFile") || method.equals("getObject")) {
                // use error for ARCHIVE_KEY_NOT_FOUND, as above
                errorMsg = String.format(BLOB_ERRORS.get(ErrorType.ARCHIVE_KEY_NOT_FOUND), key, bucket);
            }
        } else if ((method.equals("getMetadata") || method.equals("getStorageDetails") ||
                method.equals("getArchiveServiceFile") || method.equals("getObject")) &&
                (errorType.equals(ErrorType.ACCESS_KEY_INVALID) || errorType.equals(ErrorType.SECRET_KEY_INVALID) ||
                        errorType.equals(ErrorType.BUCKET_NAME_NOT_FOUND))) {
            // On read calls, a wrong access or secret key or a missing bucket collapses into this
            // one generic message; the IBM_CLOUD missing-bucket case was already handled above.
            errorMsg = "Not found on S3: Invalid bucket name / credentials?";
        } else if (((method.equals("putObject") || method.equals("getObject")) &&
                    !accountUnderTest.isThirdParty(S3Account.ThirdParty.IBM_CLOUD) &&
                    errorType.equals(ErrorType.BUCKET_NAME_NOT_FOUND))) {
            // A missing bucket on a non-IBM_CLOUD upload expects "Access denied".
            errorMsg = "Access denied";
        } else if (method.equals("deleteObject") && (errorType.equals(ErrorType.BUCKET_NAME_NOT_FOUND) || errorType.equals(ErrorType.ARCHIVE_KEY_NOT_FOUND))) {
            // deleteObject with a missing bucket or a missing key also expects "Access denied"
            // rather than a not-found text.
            errorMsg = "Access denied";
        }
        // All other combinations, such as the empty-key or empty-bucket cases, return the table
        // text unchanged.
        return errorMsg;
    }
}
