/*
 * Archives local media files to S3 buckets and restores them, using AWS SDK v2 async clients that
 * are built lazily on first use. One CRT client handles multipart transfers, one non-multipart
 * client serves sequential downloads, and a third non-multipart client serves HEAD, list, delete
 * and restore calls; each getter checks the account credentials before returning. Uploads and
 * downloads start through an S3TransferManager and return a Cancellable at once. A
 * TransferProgressListener then reports progress, completion or failure to the caller's
 * ArchiveTransferListener, and a finished download is renamed into place and has its date reset.
 * handleException maps errors to ServiceException or FatalServiceException, and close() releases
 * everything so that later calls rebuild it.
 */
package telvabex.plugins.archive.s3;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.services.s3.S3CrtAsyncClientBuilder;
import software.amazon.awssdk.services.s3.crt.S3CrtHttpConfiguration;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GlacierJobParameters;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadBucketResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListBucketsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.RestoreObjectRequest;
import software.amazon.awssdk.services.s3.model.RestoreObjectResponse;
import software.amazon.awssdk.services.s3.model.RestoreRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.model.StorageClass;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.DownloadFileRequest;
import software.amazon.awssdk.transfer.s3.model.FileDownload;
import software.amazon.awssdk.transfer.s3.model.FileUpload;
import software.amazon.awssdk.transfer.s3.model.UploadFileRequest;
import software.amazon.awssdk.transfer.s3.progress.TransferListener;
import software.amazon.awssdk.transfer.s3.progress.TransferProgressSnapshot;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceFile;
import telvabex.plugins.archive.ArchiveTransferListener;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.service.FatalServiceException;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.util.Cancellable;
import telvabex.plugins.shared.util.Util;

/**
 *
 * S3 Archive client
 */
@java.lang.SuppressWarnings({"java:S1192"})
public class S3Archiver {
    // Downloads are written to the restore path plus this suffix and renamed to the real path only
    // after the transfer completes, so an unfinished download never sits at the restore location.
    private static final String TEMP_SUFFIX = ".$$$";
    // User-metadata key under which putObject stores the source file's last-modified time in epoch
    // millis; getObjectMetadata, getArchiveServiceFile and reinstateLastModifiedDate read it back.
    private static final String S3_METADATA_FILE_DATE = "file-date";
    // User-metadata key for the source path, stored URL-encoded as UTF-8 and decoded with the same
    // charset in getObjectMetadata, so the encode and decode calls must change together.
    private static final String S3_METADATA_FILE_ORIG_PATH = "file-orig-path";
    // System property read once, in the static block at class load.
    private static final String PROPERTY_TRUST_ALL_CERTIFICATES = "software.amazon.awssdk.services.s3.trust_all_certificates";

    // Chooses the transfer manager in getTransferManager and the completion handler that
    // TransferProgressListener runs.
    private static enum TransferType {
        PUT,
        GET
    }

    // Static, so the flag covers every instance; while it is true, every client getter fails in
    // validateClient.
    private static boolean simulateOffline = false;
    // Static and set only at class load. Only createParallelTransferClient reads it; the clients
    // built by createSequentialClient do not apply it.
    private static boolean trustAllCertificates = false;
    private final S3Account s3Account;
    private final ServiceLog serviceLog;
    private S3AsyncClient parallelTransferClient = null;  // multipart upload/download enabled, no Accelerate
    private S3AsyncClient sequentialTransferClient = null;  // multipart upload/download disabled, no Accelerate
    // Built by the same method as sequentialTransferClient but kept as a separate instance; every
    // single-request call (head, list, delete, restore) goes through it.
    private S3AsyncClient nonTransferClient = null;
    // Lazily wraps parallelTransferClient; used for every upload and for most downloads.
    private S3TransferManager transferManager;
    // Lazily wraps sequentialTransferClient together with the executor in the next field.
    private S3TransferManager transferManagerSequential;
    // Kept so that close() can shut down the fixed thread pool handed to
    // transferManagerSequential.
    private ExecutorService transferManagerSequentialExecutor;

    static {
        // The property is applied only when it is set; Boolean.parseBoolean yields false for any
        // value other than "true" in any case.
        if (System.getProperty(PROPERTY_TRUST_ALL_CERTIFICATES) != null) {
            trustAllCertificates = Boolean.parseBoolean(System.getProperty(PROPERTY_TRUST_ALL_CERTIFICATES));
        }
    }


    // Builds no client here, so missing keys or a bad endpoint show up only on the first S3 call.
    public S3Archiver(S3Account s3account, ServiceLog serviceLog) {
        this.s3Account = s3account;
        this.serviceLog = serviceLog;
    }

    // Because validateClient runs on every getter call, setting this to true also blocks clients
    // that were already built.
    public static void setSimulateOffline(boolean flag) {
        simulateOffline = flag;
    }

    public static boolean getSimulateOffline() {
        return simulateOffline;
    }

    // Runs before a cached client is returned. The offline case throws an unchecked
    // RuntimeException rather than a ServiceException, so methods that catch Throwable convert it
    // through handleException into a ServiceException that carries this message.
    private void validateClient() throws ServiceException {
        if (simulateOffline) {
            throw new RuntimeException("Failed to connect to " + s3Account.serviceName + " archive");
        }

        if (s3Account.accessKey == null || s3Account.accessKey.isEmpty()) {
            throw new ServiceException("Empty access key");
        }
        if (s3Account.secretKey == null || s3Account.secretKey.isEmpty()) {
            throw new ServiceException("Empty secret key");
        }
    }

    /**
     * Client enabled for multipart operations.
     *
     * @return An S3AsyncClient configured for multipart transfers
     * @throws ServiceException on error
     */
    private S3AsyncClient getParallelTransferClient() throws ServiceException {
        // Validation runs outside the lock and on every call, not just when the client is first
        // created.
        validateClient();

        // Locking on this ensures that concurrent first callers create only one client; the same
        // monitor guards the other lazily built fields.
        synchronized (this) {
            if (parallelTransferClient == null) {
                parallelTransferClient = createParallelTransferClient(s3Account);
                debug("getS3Client", "Created parallel transfer client (multipart enabled)");
            }
        }
        return parallelTransferClient;
    }

    /**
     * Create an async (CRT based) client configured for multipart operations.
     *
     * @param s3Account The account details
     * @return An S3AsyncClient configured for multipart transfers
     */
    private S3AsyncClient createParallelTransferClient(S3Account s3Account) {
        serviceLog.info("Creating parallel transfer client for account '" + s3Account.identifier
                + "' with max concurrency " + s3Account.threadPoolSize
                + ", target throughput " + (s3Account.targetThroughput > 0 ? s3Account.targetThroughput + "Gbps" : "n/a")
                + ", multipart upload threshold " + s3Account.multipartUploadThreshold + "MB"
                + ", minimum upload part size " + s3Account.minUploadPartSize + "MB"
                + ", native memory limit " + (s3Account.nativeMemoryLimit > 0 ? s3Account.nativeMemoryLimit + "GB" : "n/a"));

        AwsBasicCredentials credentials = AwsBasicCredentials.builder()
                .accessKeyId(s3Account.accessKey).secretAccessKey(s3Account.secretKey).build();

        // A null or blank region falls back to AWS_GLOBAL.
        Region region = s3Account.region != null && !s3Account.region.isEmpty() ? Region.of(s3Account.region) : Region.AWS_GLOBAL;

        // The account's MB values are converted to bytes in long arithmetic; for example, a
        // threshold of 16 becomes 16 × 1,048,576 = 16,777,216 bytes. Because of the 1024L factor,
        // values above 2047 MB do not overflow int.
        S3CrtAsyncClientBuilder clientBuilder = S3AsyncClient.crtBuilder()
                .credentialsProvider(StaticCredentialsProvider.create(credentials))
                .region(region)
                .thresholdInBytes(s3Account.multipartUploadThreshold * 1024L * 1024)
                .minimumPartSizeInBytes(s3Account.minUploadPartSize * 1024L * 1024);

        if (trustAllCertificates) {
            debug("createClient", "Enabling trust all certificates");
            clientBuilder.httpConfiguration(S3CrtHttpConfiguration.builder().trustAllCertificatesEnabled(true).build());
        }

        // For example, a pool size of 64 gives 48 and 8 gives 8. A result of zero or less skips
        // maxConcurrency, which leaves the builder's default in place.
        int maxConcurrency = Math.min(s3Account.threadPoolSize, 48);  // max concurrency is capped at 48
        if (s3Account.targetThroughput > 0)
            clientBuilder.targetThroughputInGbps(s3Account.targetThroughput);
        if (maxConcurrency > 0)
            clientBuilder.maxConcurrency(maxConcurrency);
        // Converts GB to bytes, so 2 gives 2,147,483,648; zero or less leaves the SDK default.
        if (s3Account.nativeMemoryLimit > 0)
            clientBuilder.maxNativeMemoryLimitInBytes(s3Account.nativeMemoryLimit * 1024L * 1024 * 1024);

        // An explicit endpoint takes priority over vpcEndpoint, and only with an explicit endpoint
        // is path-style addressing applied here. vpcEndpoint must be non-null, because isEmpty is
        // called on it directly.
        if (s3Account.endpoint != null && !s3Account.endpoint.isEmpty()) {
            debug("createClient", "Non-S3 endpoint configuration, host addressing = " + s3Account.hostAddressing);
            clientBuilder
                    .endpointOverride(URI.create(s3Account.endpoint))
                    .forcePathStyle(s3Account.isHostAddressingPathStyle());
        } else if (!s3Account.vpcEndpoint.isEmpty()) {
            debug("createClient", "Creating client with VPC endpoint");
            clientBuilder.endpointOverride(URI.create(s3Account.vpcEndpoint));
        }

        return clientBuilder.build();
    }

    /**
     * Gets a client configured not to perform any multipart operations
     * (for the underlying transfer utilities) nor any accelerated connections.
     *
     * @return An S3AsyncClient configured for non-multipart transfers only
     * @throws ServiceException on error
     */
    private S3AsyncClient getSequentialTransferClient() throws ServiceException {
        validateClient();

        synchronized (this) {
            if (sequentialTransferClient == null) {
                sequentialTransferClient = createSequentialClient(s3Account);
                debug("getS3ClientSequential", "Created sequential transfer client (multipart disabled)");
            }
        }
        return sequentialTransferClient;
    }

    private S3AsyncClient createSequentialClient(S3Account s3Account) {
        // Uses the standard, non-CRT builder with multipart turned off. The region is always
        // AWS_GLOBAL, whatever the account's region is; vpcEndpoint and the trust-all property are
        // not applied, and path-style addressing is set even when no endpoint is given.
        serviceLog.info("Creating sequential transfer client for account '" + s3Account.identifier);

        AwsBasicCredentials credentials = AwsBasicCredentials.builder()
                .accessKeyId(s3Account.accessKey).secretAccessKey(s3Account.secretKey).build();

        S3AsyncClientBuilder clientBuilder = S3AsyncClient.builder()
                .credentialsProvider(StaticCredentialsProvider.create(credentials))
                .region(Region.AWS_GLOBAL)
                .forcePathStyle(s3Account.isHostAddressingPathStyle())
                .multipartEnabled(false);

        if (s3Account.endpoint != null && !s3Account.endpoint.isEmpty())
            clientBuilder.endpointOverride(URI.create(s3Account.endpoint));

        return clientBuilder.build();
    }

    // Serves every call that is not a file transfer; it validates and builds lazily in the same
    // way as the other getters.
    private S3AsyncClient getNonTransferClient() throws ServiceException {
        validateClient();

        synchronized (this) {
            if (nonTransferClient == null) {
                nonTransferClient = createSequentialClient(s3Account);
                debug("getS3ClientSequential", "Created non-transfer client (multipart disabled)");
            }
        }
        return nonTransferClient;
    }

    private S3TransferManager getTransferManager(TransferType transferType) throws ServiceException {
        // GET transfers use the sequential (non-multipart) manager only when parallel downloads
        // are disabled and the account has no region, as the sequential client always uses
        // AWS_GLOBAL. Every PUT and every other GET goes through the
        // multipart manager. The sequential manager gets its own fixed pool of threadPoolSize
        // threads, so threadPoolSize must be positive here or newFixedThreadPool throws
        // IllegalArgumentException.
        if (transferType == TransferType.GET && s3Account.disableParallelDownloads && (s3Account.region == null || s3Account.region.isEmpty())) {
            synchronized (this) {
                if (transferManagerSequential == null) {
                    debug("getTransferManager", "Building TransferManager (multipart disabled, no parallel transfers) for account: " + s3Account.identifier);
                    transferManagerSequential = S3TransferManager.builder()
                            .s3Client(getSequentialTransferClient())
                            .executor(transferManagerSequentialExecutor = Executors.newFixedThreadPool(s3Account.threadPoolSize))
                            .build();
                }
            }
            return transferManagerSequential;
        }

        synchronized (this) {
            if (transferManager == null) {
                debug("getTransferManager", "Building TransferManager (multipart enabled, parallel transfers) for account: " + s3Account.identifier);
                transferManager = S3TransferManager.builder()
                        .s3Client(getParallelTransferClient())
                        .build();
            }
        }
        return transferManager;
    }

    /**
     * @param bucketName The name of the S3 bucket
     * @return Bucket region or empty if no region found
     * @throws ServiceException on error
     */
    public String getBucketRegion(String bucketName) throws ServiceException {
        try {
            HeadBucketRequest request = HeadBucketRequest.builder()
                    .bucket(bucketName)
                    .build();
            // join() blocks until the HEAD completes and wraps failures in CompletionException,
            // which handleException unwraps.
            HeadBucketResponse response = getNonTransferClient().headBucket(request).join();
            // A null region in the response is returned as an empty string, so callers never
            // receive null.
            return response.bucketRegion() != null ? response.bucketRegion() : "";

        } catch (Throwable thr) {
            debug("getBucketRegion", "Error: " + thr.getMessage());
            throw handleException(thr, bucketName, "");
        }
    }

    /**
     * @return List of available buckets
     * @throws ServiceException on error
     */
    public List<String> getBucketNames() throws ServiceException {
        try {
            // The list call is made once with no pagination, and the names are returned in
            // response order.
            ListBucketsResponse response = getNonTransferClient().listBuckets().join();
            List<Bucket> buckets = response.buckets();
            List<String> bucketNames = new ArrayList<>();
            for (Bucket bucket : buckets)
                bucketNames.add(bucket.name());
            return bucketNames;

        } catch (Throwable thr) {
            debug("getBucketNames", "Error: " + thr.getMessage());
            throw handleException(thr, "", "");
        }
    }

    /**
     * @param bucketName The S3 bucket name
     * @param prefix     The bucket prefix (or empty)
     * @return List of objects in the given bucket
     * @throws ServiceException on error
     */
    public List<String> getBucketContents(String bucketName, String prefix) throws ServiceException {
        try {
            // The same request is rebuilt for each page; only its marker changes.
            ListObjectsRequest request = ListObjectsRequest.builder()
                    .bucket(bucketName)
                    .prefix(prefix)
                    .build();

            List<String> bucketContents = new ArrayList<>();
            ListObjectsResponse response;
            // A truncated page is followed by the next one, which starts after its last key.
            do {
                response = getNonTransferClient().listObjects(request).join();
                for (S3Object s3Object : response.contents())
                    bucketContents.add(s3Object.key());
                // The marker is the last key collected so far, which is the last key of the
                // current page. For example, if a truncated page ends at "clips/0999", the next
                // page starts after it. When nothing has been collected, the marker is cleared to
                // null.
                request = request.toBuilder().marker(bucketContents.isEmpty() ? null : bucketContents.get(bucketContents.size() - 1)).build();
            } while (Boolean.TRUE.equals(response.isTruncated()));

            return bucketContents;

        } catch (Throwable thr) {
            debug("getBucketContents", "Error: " + thr.getMessage());
            throw handleException(thr, bucketName, "");
        }
    }

    // A missing key gives false. Any other S3 error, including a missing bucket, is thrown as a
    // ServiceException. Only CompletionException is caught, so exceptions from validateClient
    // reach the caller unwrapped.
    public boolean doesObjectExist(String bucketName, String key) throws ServiceException {
        try {
            HeadObjectRequest request = HeadObjectRequest.builder()
                    .bucket(bucketName)
                    .key(key)
                    .build();
            getNonTransferClient().headObject(request).join();
            return true;

        } catch (CompletionException cex) {
            // Only a missing key gives false. A missing bucket arrives as another S3Exception and
            // is thrown; handleException receives empty bucket and key names here, so any message
            // it builds leaves those names blank.
            if (cex.getCause() instanceof NoSuchKeyException)
                return false;
            throw handleException(cex, "", "");
        }
    }

    /**
     * @param bucketName The S3 bucket name
     * @param key        The S3 object key
     * @return Map of metadata retrieved from S3
     */
    public Map<Integer, String> getObjectMetadata(String bucketName, String key) {
        // Never throws for S3 failures; errors, including these blank-argument checks, are
        // returned as text under key 4, and the caller has to check that key.
        if (bucketName.trim().isEmpty()) return Collections.singletonMap(4, "Empty bucket name");
        if (key.trim().isEmpty()) return Collections.singletonMap(4, "Empty object key");

        // Keys 2 and 3 are preset to empty so that callers find them even when the HEAD fails or
        // the object has no user metadata. Keys 1 and 6 are present only after a successful HEAD.
        Map<Integer, String> objectMetadata = new HashMap<>();
        objectMetadata.put(2, "");
        objectMetadata.put(3, "");
        try {
            HeadObjectRequest request = HeadObjectRequest.builder()
                    .bucket(bucketName)
                    .key(key)
                    .build();
            HeadObjectResponse headObject = getNonTransferClient().headObject(request).join();

            // Key 1 is the object size in bytes, and key 6 is S3's last-modified time in epoch
            // millis.
            objectMetadata.put(1, Long.toString(headObject.contentLength()));
            objectMetadata.put(6, Long.toString(headObject.lastModified().toEpochMilli()));

            // Object metadata list will contain details of the original file
            if (headObject.hasMetadata()) {
                objectMetadata.put(2, headObject.metadata().getOrDefault(S3_METADATA_FILE_DATE, ""));
                // Key 2 holds the stored file-date string unchanged; key 3 holds the original
                // path, decoded from the form putObject encoded it in.
                objectMetadata.put(3, URLDecoder.decode(headObject.metadata().getOrDefault(S3_METADATA_FILE_ORIG_PATH, ""), StandardCharsets.UTF_8));
            }

            debug("getObjectMetadata", "Retrieved metadata = " + objectMetadata);

        } catch (Throwable thr) {
            debug("getObjectMetadata", "Error: " + thr.getMessage());
            // handleException is used here only to build the message text; its exception is stored
            // under key 4, not thrown.
            ServiceException exception = handleException(thr, bucketName, key);
            objectMetadata.put(4, exception.getMessage());
        }

        return objectMetadata;
    }

    /**
     * @param bucketName The S3 bucket name
     * @param key        The S3 object key
     * @return Last modified date for an object
     */
    public long getLastModifiedDate(String bucketName, String key) {
        // Yields 0 whenever key 6 is absent, that is, on blank arguments or a failed HEAD. The
        // value is S3's upload time, not the stored file-date.
        Map<Integer, String> objectMetadata = getObjectMetadata(bucketName, key);

        String lastModDate = objectMetadata.getOrDefault(6, "");
        return !lastModDate.trim().isEmpty() ? Long.parseLong(lastModDate.trim()) : 0;
    }

    // Filled only by getStorageDetails; getObject reads the cold-storage and restore flags to
    // choose between downloading and requesting a restore.
    public static class S3ObjectDetails {
        String bucketName;
        String key;
        String storageClass;
        boolean inColdStorage;
        boolean inDeepArchive;
        boolean restoreOngoing;
        boolean restoreComplete;
    }

    public S3ObjectDetails getStorageDetails(String bucketName, String key) throws ServiceException {
        HeadObjectResponse headObject;
        try {
            // These checks sit inside the try so that their FatalServiceException goes through
            // handleException, which returns an existing ServiceException unchanged, so the fatal
            // type survives.
            if (bucketName.trim().isEmpty()) throw new FatalServiceException("Empty bucket name");
            if (key.trim().isEmpty()) throw new FatalServiceException("Empty object key");

            HeadObjectRequest request = HeadObjectRequest.builder()
                    .bucket(bucketName)
                    .key(key)
                    .build();
            headObject = getNonTransferClient().headObject(request).join();
        } catch (Throwable thr) {
            throw handleException(thr, bucketName, key);
        }

        S3ObjectDetails s3ObjectDetails = new S3ObjectDetails();
        s3ObjectDetails.bucketName = bucketName;
        s3ObjectDetails.key = key;
        // A null storage class is reported as STANDARD. Only GLACIER and DEEP_ARCHIVE count as
        // cold storage, so every other class is downloaded directly.
        s3ObjectDetails.storageClass = headObject.storageClass() == null ? StorageClass.STANDARD.name() : headObject.storageClass().name();
        s3ObjectDetails.inColdStorage = headObject.storageClass() != null && (headObject.storageClass().equals(StorageClass.GLACIER) || headObject.storageClass().equals(StorageClass.DEEP_ARCHIVE));
        s3ObjectDetails.inDeepArchive = headObject.storageClass() != null && headObject.storageClass().equals(StorageClass.DEEP_ARCHIVE);
        // An ongoing restore must match the restore header exactly as ongoing-request="true". A
        // finished restore is recognised by the expiry-date that S3 adds to the same header.
        s3ObjectDetails.restoreOngoing = headObject.restore() != null && headObject.restore().equals("ongoing-request=\"true\"");
        s3ObjectDetails.restoreComplete = headObject.restore() != null && headObject.restore().contains("expiry-date");

        return s3ObjectDetails;
    }

    /**
     * Creates a ArchiveServiceFile instance with required details of an object in S3
     *
     * @param bucketName The S3 bucket name
     * @param key        The S3 object key
     * @return An ArchiveServiceFile instance containing details of the S3 object
     * @throws ServiceException on error
     */
    public ArchiveServiceFile getArchiveServiceFile(String bucketName, String key) throws ServiceException {
        // The object is built before the try, but it is returned only on success.
        ArchiveServiceFile archiveServiceFile = new ArchiveServiceFile();
        try {
            if (bucketName.trim().isEmpty()) throw new FatalServiceException("Empty bucket name");
            if (key.trim().isEmpty()) throw new FatalServiceException("Empty object key");

            HeadObjectRequest request = HeadObjectRequest.builder()
                    .bucket(bucketName)
                    .key(key)
                    .build();
            HeadObjectResponse headObject = getNonTransferClient().headObject(request).join();

            archiveServiceFile.key = key;
            archiveServiceFile.fileSize = headObject.contentLength();
            // lastModified stays unset when the stored file-date is absent. A non-numeric value
            // throws NumberFormatException, which the catch converts into a ServiceException.
            if (headObject.hasMetadata() && headObject.metadata().containsKey(S3_METADATA_FILE_DATE)) {
                archiveServiceFile.lastModified = new Date(Long.parseLong(headObject.metadata().get(S3_METADATA_FILE_DATE)));
            }

        } catch (Throwable thr) {
            debug("getArchiveServiceFile", "Error: " + thr.getMessage());
            throw handleException(thr, bucketName, key);
        }

        return archiveServiceFile;
    }

    public void deleteObject(String bucketName, String key) throws ServiceException {
        debug("deleteObject", "'" + key + "' from bucket " + bucketName);
        try {
            if (bucketName.trim().isEmpty()) throw new FatalServiceException("Empty bucket name");
            if (key.trim().isEmpty()) throw new FatalServiceException("Empty object key");

            DeleteObjectRequest delReq = DeleteObjectRequest.builder()
                    .bucket(bucketName)
                    .key(key)
                    .build();
            // join() makes the delete synchronous; a failure arrives wrapped in
            // CompletionException and is unwrapped by handleException.
            getNonTransferClient().deleteObject(delReq).join();

        } catch (Throwable thr) {
            debug("deleteObject", "Error: " + thr.getMessage());
            throw handleException(thr, bucketName, key);
        }
    }


    /**
     * Uploads a media file to S3 asynchronously.
     * Returns a Cancellable.
     *
     * @param serviceMediaFile The file to upload
     * @param bucketName       The S3 bucket name
     * @param key              The S3 object key
     * @param listener         Transfer listener
     * @return Cancellable
     */
    public Cancellable putObject(ServiceMediaFile serviceMediaFile, String bucketName, String key, ArchiveTransferListener listener) {
        // Uses the STANDARD storage class.
        return putObject(serviceMediaFile, bucketName, key, "STANDARD", listener);
    }

    /**
     * Uploads a media file to S3 asynchronously.
     * Returns a Cancellable.
     *
     * @param serviceMediaFile The file to upload
     * @param bucketName       The S3 bucket name
     * @param key              The S3 object key
     * @param storageClass     The storage class to use
     * @param listener         Transfer listener
     * @return Cancellable
     */
    public Cancellable putObject(ServiceMediaFile serviceMediaFile, String bucketName, String key, String storageClass, ArchiveTransferListener listener) {
        // Never throws. On any failure the error goes to the listener as a JobError event, and the
        // method returns null, so callers must allow for a null Cancellable.
        try {
            verifyTransferCanProceed(serviceMediaFile, bucketName, key);

            Path pathToUpload = serviceMediaFile.getMediaFilePath();

            debug("putObject", "'" + pathToUpload + "' to '" + key + "' in bucket " + bucketName + " [" + storageClass + "]");
            // Checked before any directory objects are created, so a missing source file leaves
            // the bucket untouched.
            if (!Files.exists(pathToUpload)) throw new ServiceException("File not found: " + pathToUpload);

            // For the key "a/b/c.mxf", this ensures that "a/" and then "a/b/" exist before the
            // upload starts.
            if (s3Account.manuallyCreateDirs)
                createDirectoriesForPath(bucketName, Paths.get(key));

            Map<String, String> metadata = new HashMap<>();
            // java.io.File.lastModified returns 0 when the time cannot be read;
            // reinstateLastModifiedDate treats a stored 0 as absent.
            metadata.put(S3_METADATA_FILE_DATE, Long.toString(pathToUpload.toFile().lastModified()));
            // URLEncoder uses form encoding, for example a space becomes '+', and URLDecoder in
            // getObjectMetadata reverses it.
            metadata.put(S3_METADATA_FILE_ORIG_PATH, URLEncoder.encode(pathToUpload.toString(), StandardCharsets.UTF_8));
            debug("putObject", "metadata = " + metadata);

            debug("putObject", "uploading via TransferManager...");

            PutObjectRequest request = PutObjectRequest.builder()
                    .bucket(bucketName)
                    .key(key)
                    .metadata(metadata)
                    .storageClass(StorageClass.fromValue(storageClass))
                    .build();
            UploadFileRequest uploadFileRequest = UploadFileRequest.builder()
                    .putObjectRequest(request)
                    .addTransferListener(new TransferProgressListener(TransferType.PUT,
                            bucketName, key, serviceMediaFile, listener))
                    .source(pathToUpload)
                    .build();
            // Uploads always go through the multipart manager; uploadFile returns at once, and the
            // result arrives through TransferProgressListener.
            FileUpload upload = getTransferManager(TransferType.PUT).uploadFile(uploadFileRequest);
            // Cancelling the completion future with interruption ends the transfer; the resulting
            // CancellationException is reported as "Transfer aborted" by handleException.
            return () -> upload.completionFuture().cancel(true);

        } catch (Throwable thr) {
            debug("putObject", "Error: " + thr.getMessage());
            ServiceException ex = handleException(thr, bucketName, key);
            listener.progressChanged(serviceMediaFile, new JobEvent(new JobError(ex)));
        }
        return null;
    }

    /**
     * Some basic checks to confirm a transfer can proceed
     *
     * @param serviceMediaFile The file to upload
     * @param bucketName       The S3 bucket name
     * @param key              The S3 object key
     * @throws FatalServiceException If bucket name or object key is empty, or clip is not found or has no media path
     */
    private void verifyTransferCanProceed(ServiceMediaFile serviceMediaFile, String bucketName, String key) throws FatalServiceException {
        // The checks run in order, and the first one that fails decides the message; each one is
        // fatal.
        if (bucketName.trim().isEmpty()) throw new FatalServiceException("Empty bucket name");
        if (key.trim().isEmpty()) throw new FatalServiceException("Empty object key");
        if (serviceMediaFile.isClipNotFound()) throw new FatalServiceException("Clip not found (deleted?)");
        if (serviceMediaFile.isMissingMediaPath()) throw new FatalServiceException("Clip missing media path");
    }

    /**
     * Creates an empty directory object for each parent of the given key that does not yet exist
     *
     * @param bucketName The name of the bucket
     * @param keyPath    The path to create in the bucket
     * @throws ServiceException on error
     */
    void createDirectoriesForPath(String bucketName, Path keyPath) throws ServiceException {
        // Recursion creates parents from the shallowest down. For "x/y/z.mov", the call on "x/y"
        // first recurses to "x", which has no parent and stops. It then ensures "x/", and the
        // outer call ensures "x/y/". Each level costs one HEAD request, and levels that already
        // exist are skipped.
        if (keyPath.getParent() != null) {
            createDirectoriesForPath(bucketName, keyPath.getParent());

            String parentArchiveKey = keyPath.getParent().toString() + "/";

            // doesObjectExist sits outside the try, so its ServiceException propagates unwrapped
            // rather than as a directory-creation error.
            if (!doesObjectExist(bucketName, parentArchiveKey)) {
                Path tempFile = null;
                try {
                    // The empty temp file supplies a zero-length body for the directory marker; it
                    // is sent directly through the parallel client, not the transfer manager, and
                    // is deleted on both success and failure.
                    tempFile = Files.createTempFile("ARCS3", null);

                    PutObjectRequest request = PutObjectRequest.builder()
                            .bucket(bucketName)
                            .key(parentArchiveKey)
                            .build();
                    getParallelTransferClient().putObject(request, tempFile).join();

                    Files.delete(tempFile);
                } catch (Throwable thr) {
                    if (tempFile != null) {
                        tempFile.toFile().delete();
                    }
                    throw new ServiceException("Error creating directories on archive for path: " + thr.getMessage(), thr);
                }
            }
        }
    }

    // Sends 100% and then the completion message, in that order; the explicit 100 is needed
    // because throttled progress can skip the final percentage.
    private void processUploadComplete(ServiceMediaFile serviceMediaFile, ArchiveTransferListener listener) {
        listener.progressChanged(serviceMediaFile, new JobEvent(100));
        listener.progressChanged(serviceMediaFile, new JobEvent("Job complete"));
    }

    /**
     * Asynchronously retrieves an object from S3
     *
     * @param serviceMediaFile The file to upload
     * @param bucketName       The S3 bucket name
     * @param key              The S3 object key
     * @param glacierTier      The Glacier priority to use for restore, if required
     * @param listener         Transfer listener
     * @return Cancellable
     */
    Cancellable getObject(ServiceMediaFile serviceMediaFile, String bucketName, String key, String glacierTier, ArchiveTransferListener listener) {
        // Reports only through the listener and returns null in two cases: on error, and when a
        // cold-storage restore is still needed. The caller must call again once the restore has
        // finished.
        debug("getObject", "Getting object '" + key + "' from bucket " + bucketName + ", priority " + glacierTier);
        try {
            verifyTransferCanProceed(serviceMediaFile, bucketName, key);

            S3ObjectDetails s3ObjectDetails = getStorageDetails(bucketName, key);
            // A cold object with no finished restore is not downloaded. A restore is requested
            // only if none is already running, and in either case the caller receives a "restore
            // in progress" error event.
            if (s3ObjectDetails.inColdStorage && !s3ObjectDetails.restoreComplete) {
                if (!s3ObjectDetails.restoreOngoing) {
                    requestRestoreFromColdStorage(s3ObjectDetails, glacierTier);
                }
                listener.progressChanged(serviceMediaFile, new JobEvent(new JobError("Restore from cold storage in progress")));
                return null;
            }

            // The params must be an ArchiveParameters; the restore location is the final path, and
            // the download goes to that path plus TEMP_SUFFIX.
            String restorePath = ((ArchiveParameters) serviceMediaFile.getParams()).getRestoreLocation();
            Path tempRestorePath = Paths.get(restorePath + TEMP_SUFFIX);

            debug("getObject", "Restore location = " + restorePath);
            debug("getObject", "Restoring to temporary file " + tempRestorePath);

            // Checks writability before the download starts, so an unwritable location fails at
            // once instead of after the transfer.
            checkFileIsWritableForGet(tempRestorePath);

            GetObjectRequest request = GetObjectRequest.builder()
                    .bucket(bucketName)
                    .key(key)
                    .build();
            DownloadFileRequest downloadFileRequest = DownloadFileRequest.builder()
                    .getObjectRequest(request)
                    .addTransferListener(new TransferProgressListener(TransferType.GET,
                            bucketName, key, serviceMediaFile, listener))
                    .destination(tempRestorePath)
                    .build();
            // downloadFile returns at once; on completion the listener renames the temporary file
            // and resets its date.
            FileDownload download = getTransferManager(TransferType.GET).downloadFile(downloadFileRequest);
            return () -> download.completionFuture().cancel(true);

        } catch (Throwable thr) {
            debug("getObject", "Error: " + thr.getMessage());
            ServiceException ex = handleException(thr, bucketName, key);
            listener.progressChanged(serviceMediaFile, new JobEvent(new JobError(ex)));
        }
        return null;
    }

    public void checkFileIsWritableForGet(Path restorePath) throws ServiceException {
        try {
            // Writability is then tested on the parent directory of the given file path.
            Util.makeDirectory(restorePath.toString());

            boolean writable = Files.isWritable(restorePath.getParent());
            if (!writable) throw new ServiceException("Restore path is not writable");

        } catch (SecurityException ex) {
            throw new ServiceException("Restore path is not writable [" + ex.getClass().getSimpleName() + "]: ", ex);
        }
    }

    private void requestRestoreFromColdStorage(S3ObjectDetails s3ObjectDetails, String glacierTier) throws ServiceException {
        serviceLog.info("S3Archiver Requesting restore from cold storage for '" + s3ObjectDetails.bucketName + " / " + s3ObjectDetails.key
                + "', storage class: " + s3ObjectDetails.storageClass + ", restore priority: " + glacierTier);
        // Rejected before any request is sent; every other tier string is passed to S3 unchanged.
        if (s3ObjectDetails.inDeepArchive && glacierTier.equals("Expedited"))
            throw new FatalServiceException("Restore from deep archive cannot be expedited");

        // The restored copy stays readable for the account's configured number of days.
        RestoreRequest restoreRequest = RestoreRequest.builder()
                .days(s3Account.glacierRestoreExpirationInDays)
                .glacierJobParameters(GlacierJobParameters.builder().tier(glacierTier).build())
                .build();

        RestoreObjectRequest objectRequest = RestoreObjectRequest.builder()
                .bucket(s3ObjectDetails.bucketName)
                .key(s3ObjectDetails.key)
                .restoreRequest(restoreRequest)
                .build();

        // Blocks until S3 accepts the request, which says nothing about when the restore itself
        // completes.
        RestoreObjectResponse response = getNonTransferClient().restoreObject(objectRequest).join();
        debug("requestRestoreFromColdStorage", "Restore requested for '" + s3ObjectDetails.bucketName + " / " + s3ObjectDetails.key + "', output path = " + response.restoreOutputPath());
    }

    // Runs on the transfer thread when a GET finishes. The rename must succeed first, because the
    // date is applied to the final path, not to the temporary file.
    private void processDownloadComplete(ServiceMediaFile serviceMediaFile, ArchiveTransferListener listener, String bucketName) {
        String restorePath = ((ArchiveParameters) serviceMediaFile.getParams()).getRestoreLocation();

        String renameError = renameTempRestoredFile(restorePath);
        if (renameError.isEmpty()) {
            debug("processDownloadComplete", "Re-instating last modified date...");
            reinstateLastModifiedDate(serviceMediaFile, restorePath, bucketName);
            debug("processDownloadComplete", "...done");

            listener.progressChanged(serviceMediaFile, new JobEvent(100));
            listener.progressChanged(serviceMediaFile, new JobEvent("Job complete"));
        } else {
            listener.progressChanged(serviceMediaFile,
                    new JobEvent(new JobError("Failed to rename restored temporary file " + restorePath + TEMP_SUFFIX + ": " + renameError)));
        }
    }

    /**
     * @param restorePath The actual restored filename
     * @return An empty string on success, an error message on failure
     */
    private String renameTempRestoredFile(String restorePath) {
        try {
            Path tempRestoredFilePath = Paths.get(restorePath + TEMP_SUFFIX);
            Path restoredFilePath = Paths.get(restorePath);

            debug("renameTempRestoredFile", "Moving temp restore file to actual file...");
            // REPLACE_EXISTING lets a restore overwrite an earlier file at the same location.
            Files.move(tempRestoredFilePath, restoredFilePath, StandardCopyOption.REPLACE_EXISTING);
            debug("renameTempRestoredFile", "...done");
            return "";

        } catch (IOException ex) {
            ex.printStackTrace();
            // Strips a leading ": " from the message; for example, ": denied" becomes "denied
            // [AccessDeniedException]".
            String msg = ex.getMessage().startsWith(": ") ? ex.getMessage().substring(2) : ex.getMessage();
            return msg + " [" + ex.getClass().getSimpleName() + "]";
        }
    }

    /**
     * @param serviceMediaFile The service media file
     * @param restorePath      The path of the restored file
     * @param bucketName       The S3 bucket name
     */
    private void reinstateLastModifiedDate(ServiceMediaFile serviceMediaFile, String restorePath, String bucketName) {
        // Errors here are only logged, so a download that has already completed is still reported
        // as complete.
        try {
            HeadObjectRequest request = HeadObjectRequest.builder()
                    .bucket(bucketName)
                    .key(serviceMediaFile.getIdentifier())
                    .build();
            HeadObjectResponse headObject = getNonTransferClient().headObject(request).join();

            String s3FileDateStr = headObject.metadata().getOrDefault(S3_METADATA_FILE_DATE, "");
            long s3FileDate = s3FileDateStr != null && !s3FileDateStr.isEmpty() ? Long.parseLong(s3FileDateStr) : 0L;  // may be > 0 if present in object metadata (set by putObject)

            long s3UploadedDate = headObject.lastModified().toEpochMilli();
            // The params must also be an S3Parameters for this cast to succeed.
            long dateLastArchived = ((S3Parameters) serviceMediaFile.getParams()).getDateLastArchivedInMillis();

            // Only use s3UploadedDate if all else fails
            long lastModifiedDate = s3FileDate > 0 ? s3FileDate : (dateLastArchived > 0 ? dateLastArchived : s3UploadedDate);
            File restoredFile = new File(restorePath);
            // For example, a stored file-date of 1600000000000 is used as it is. With no stored
            // date and no archive date, S3's upload time is used. A date of 0 or a failed
            // setLastModified only leads to a debug message.
            boolean result = lastModifiedDate > 0L && restoredFile.setLastModified(lastModifiedDate);
            if (!result)
                debug("reinstateLastModifiedDate", "Failed to restore original file date for " + restoredFile.getPath());

        } catch (Throwable thr) {
            thr.printStackTrace();
            debug("DownloadProgressListener.reinstateLastModifiedDate", "Failed to reinstate original file date for " + restorePath + ": " + thr.getMessage());
        }
    }

    // One CompletionException layer is unwrapped. Only the S3 status codes below that produce a
    // message return a FatalServiceException. For example, a 403 with AccessDenied gives a fatal
    // "Access denied", while a 404 with some other code falls through to a non-fatal error that
    // carries S3's own message.
    private ServiceException handleException(Throwable thr, String bucketName, String key) {
        String message = "";
        boolean isFatal = false;

        if (thr instanceof CompletionException) {
            thr = thr.getCause();
        }

        if (thr instanceof S3Exception) {
            S3Exception s3Exception = (S3Exception) thr;
            debug("handleException", "AWS error details: " + s3Exception.awsErrorDetails());

            // A 404 with no error code cannot be told apart further, so it gets a generic
            // bucket-or-credentials message.
            if (s3Exception.statusCode() == 404) {
                if (s3Exception.awsErrorDetails().errorCode() != null) {
                    switch (s3Exception.awsErrorDetails().errorCode()) {
                        case "NoSuchBucket":
                            message = "Not found on S3: Bucket '" + bucketName + "' not found";
                            break;
                        case "NoSuchKey":
                            message = "Not found on S3: Object '" + key + "' not found in bucket '" + bucketName + "'";
                            break;
                    }
                }
                else {
                    message = "Not found on S3: Invalid bucket name / credentials?";
                }
            }

            else if (s3Exception.statusCode() == 403) {
                if (s3Exception.awsErrorDetails().errorCode() != null) {
                    switch (s3Exception.awsErrorDetails().errorCode()) {
                        case "InvalidAccessKeyId":
                            message = "Invalid access key";
                            break;
                        case "InvalidSignature":
                        case "SignatureDoesNotMatch":
                            message = "Signature mismatch";
                            break;
                        case "AccessDenied":
                            message = "Access denied";
                            break;
                    }
                }
                else {
                    message = "Not found on S3: Invalid bucket name / credentials?";
                }
            }

            else if (s3Exception.statusCode() == 301) {
                // Every 301 is fatal; the wording depends only on whether a bucket name was given.
                message = !bucketName.isEmpty() ? "S3 redirect: Bucket not in this region?" : "S3 redirect: No S3 error code";
            }

            isFatal = !message.isEmpty();
        }

        // An existing ServiceException keeps its own message and type. Other errors take, in this
        // order, S3's error message, "Transfer aborted" for a cancellation, or the exception's
        // message.
        if (message.isEmpty() && !(thr instanceof ServiceException)) {
            thr.printStackTrace();
            message = thr instanceof S3Exception ? ((S3Exception) thr).awsErrorDetails().errorMessage()
                    : thr instanceof CancellationException ? "Transfer aborted"
                    : thr.getMessage();
            // Guarantees a non-null message, for example for exceptions built without a detail
            // message.
            if (message == null) {
                message = thr.toString();
            }
        }

        debug("handleException", message.isEmpty() ? thr.getMessage() : message);

        return isFatal ? new FatalServiceException(message, thr)
                : (thr instanceof ServiceException ? (ServiceException) thr : new ServiceException(message, thr));
    }

    // Fields are set to null so the next getter builds fresh clients. Each transfer manager is
    // closed before the client it wraps; the sequential manager's own thread pool is shut down
    // with it, because the manager does not shut down a pool it was given.
    void close() {
        // Not synchronized with the lazy getters, so it must not run while other threads are still
        // using this instance.
        if (transferManager != null) {
            transferManager.close();
            transferManager = null;
        }
        if (transferManagerSequential != null) {
            transferManagerSequential.close();
            transferManagerSequential = null;
            // The pool is shut down after its manager is closed.
            transferManagerSequentialExecutor.shutdown();
        }
        if (parallelTransferClient != null) {
            parallelTransferClient.close();
            parallelTransferClient = null;
        }
        if (sequentialTransferClient != null) {
            sequentialTransferClient.close();
            sequentialTransferClient = null;
        }
        if (nonTransferClient != null) {
            nonTransferClient.close();
            nonTransferClient = null;
        }
    }

    // Logging is skipped entirely when no ServiceLog was supplied.
    protected void debug(String methodName, String message) {
        if (serviceLog != null)
            serviceLog.debug("S3Archiver", methodName, message);
    }

    // One listener is created per transfer and holds what its callbacks need to report for that
    // job. Completion and failure are passed to the enclosing archiver's handlers according to the
    // transfer type.
    private class TransferProgressListener implements TransferListener {
        private final TransferType type;
        private final String bucketName;
        private final String key;
        private final ServiceMediaFile serviceMediaFile;
        private final ArchiveTransferListener listener;
        /**
         * Ensures the first-bytes debug message is logged only once per transfer.
         */
        private boolean bytesTransferred = false;
        /**
         * Together with the next field, this throttles progress events; both are read and written
         * only under the lock below.
         */
        private int lastPercentComplete = 0;
        private long lastPercentCompleteTime = 0L;

        public TransferProgressListener(TransferType type, String bucketName, String key, ServiceMediaFile serviceMediaFile, ArchiveTransferListener listener) {
            this.type = type;
            this.bucketName = bucketName;
            this.key = key;
            this.serviceMediaFile = serviceMediaFile;
            this.listener = listener;
        }

        @Override
        public void transferInitiated(Context.TransferInitiated context) {
            debug("TransferListener::transferInitiated", getTypeDesc() + " transfer initiated for job [" + serviceMediaFile.getParams().getJobId() + "] " + serviceMediaFile.getClipName() + ", file size in bytes: " + serviceMediaFile.getFileSize());
        }

        @Override
        public void bytesTransferred(Context.BytesTransferred context) {
            TransferProgressSnapshot progress = context.progressSnapshot();

            int percentComplete = 0;
            if (!bytesTransferred && progress.transferredBytes() > 0) {
                debug("TransferListener::bytesTransferred", getTypeDesc() + " first bytes transferred for job [" + serviceMediaFile.getParams().getJobId() + "] " + serviceMediaFile.getClipName());
                bytesTransferred = true;
            }
            // The SDK ratio is preferred. Without it, the percentage comes from the media file's
            // size; for example, 50 MB of 200 MB gives 25.
            if (progress.ratioTransferred().isPresent())
                percentComplete = (int) Math.round(progress.ratioTransferred().getAsDouble() * 100);
            else if (progress.transferredBytes() > 0) {
                percentComplete = (int) Math.round((double) progress.transferredBytes() / serviceMediaFile.getFileSize() * 100);
            }

            long now = System.currentTimeMillis();
            boolean updatePercentComplete = false;
            synchronized (this) {
                // A report needs a higher percentage and more than 250 ms since the last one. For
                // example, 10% is reported, 12% arriving 100 ms later is skipped, and 15% at 300
                // ms is reported. The completion handlers send 100 separately.
                if (percentComplete > lastPercentComplete && now > lastPercentCompleteTime + 250L) {  // report progress at most every 250ms
                    lastPercentComplete = percentComplete;
                    lastPercentCompleteTime = now;
                    updatePercentComplete = true;
                }
            }
            // The listener is called outside the lock, so a slow listener does not block other
            // progress callbacks.
            if (updatePercentComplete)
                listener.progressChanged(serviceMediaFile, new JobEvent(percentComplete));
        }

        @Override
        public void transferComplete(Context.TransferComplete context) {
            debug("TransferListener::transferComplete", getTypeDesc() + " transfer complete for job [" + serviceMediaFile.getParams().getJobId() + "] " + serviceMediaFile.getClipName());
            // PUT completion only reports; GET completion also renames the temporary file and
            // resets the date before reporting.
            if (type == TransferType.PUT)
                processUploadComplete(serviceMediaFile, listener);
            else
                processDownloadComplete(serviceMediaFile, listener, bucketName);
        }

        @Override
        public void transferFailed(Context.TransferFailed context) {
            Throwable thr = context.exception();
            debug("TransferListener::transferFailed", getTypeDesc() + " transfer failed for job [" + serviceMediaFile.getParams().getJobId() + "] " + serviceMediaFile.getClipName() + ": " + thr.getMessage());
            // Every failure, including a cancellation from the returned Cancellable, goes through
            // the same mapping as the synchronous errors and reaches the listener as a JobError.
            ServiceException ex = handleException(thr, bucketName, key);
            listener.progressChanged(serviceMediaFile, new JobEvent(new JobError(ex)));
        }

        private String getTypeDesc() {
            return type == TransferType.PUT ? "Upload" : "Download";
        }
    }
}
