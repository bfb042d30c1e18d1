/*
 * Command-line tool that uploads a local file to an S3 bucket, or downloads one from it, through
 * the AWS SDK transfer manager and prints the file size, start and end times and elapsed time.
 * main reads the positional arguments into an S3Account, builds a CRT-based async client from it
 * and stores a transfer manager in a static field before calling uploadFile or downloadFile. Each
 * transfer method uses the file's bare name as the object key, wraps the blocking join with
 * logTransferStart and logTransferEnd, and returns to main, which then exits.
 */
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.DownloadFileRequest;
import software.amazon.awssdk.transfer.s3.model.FileDownload;
import software.amazon.awssdk.transfer.s3.model.FileUpload;
import software.amazon.awssdk.transfer.s3.model.UploadFileRequest;
import software.amazon.awssdk.transfer.s3.progress.LoggingTransferListener;

public class S3BasicTransferSDK2 {
    private static final int MB = 1024*1024;

    private static class S3Account {
        public String regionName;
        /**
         * main assigns all three fields on every path, so these initialisers are overwritten; with
         * four arguments the throughput becomes 10.0 and both sizes 8.
         */
        public double targetThroughput = 20.0;
        public int multipartUploadThreshold = 8;
        public int minimumUploadPartSize = 8;
    }

    /**
     * Set in main before any transfer starts; uploadFile and downloadFile read it, so they must
     * only run after main has built it.
     */
    private static S3TransferManager transferManager;

    public static void main(String[] args) {
        // Only four or seven arguments are accepted, so the three tuning values are all or
        // nothing; any other count prints usage and exits with status 1.
        if (args.length != 4 && args.length != 7) {
            System.out.println("Usage: upload|download region bucket file_path [target_throughput multipart_upload_threshold min_upload_part_size]");
            System.exit(1);
        }

        String transferType = args[0];
        String bucketName = args[2];
        String filePath = args[3];

        S3Account s3Account = new S3Account();
        s3Account.regionName = args[1];
        s3Account.targetThroughput = (args.length == 7) ? Double.parseDouble(args[4]) : 10.0;
        s3Account.multipartUploadThreshold = (args.length == 7) ? Integer.parseInt(args[5]) : 8;
        s3Account.minimumUploadPartSize = (args.length == 7) ? Integer.parseInt(args[6]) : 8;

        S3AsyncClient s3Client = S3BasicTransferSDK2.createS3Client(s3Account);
        transferManager = S3TransferManager.builder().s3Client(s3Client).build();

        // The comparison is exact and case-sensitive, so any first argument other than "download",
        // such as "Download", performs an upload.
        if (transferType.equals("download")) {
            downloadFile(bucketName, filePath);
        } else {
            uploadFile(bucketName, filePath);
        }

        System.exit(0);
    }

    /**
     * The object key is only the last path element, so "/data/clips/a.mov" is stored under key
     * "a.mov" and same-named files from different directories map to the same key.
     */
    private static void uploadFile(String bucketName, String filePath) {
        // Get a path to the file
        Path path = Paths.get(filePath);
        // Create an UploadFileRequest
        UploadFileRequest uploadFileRequest = UploadFileRequest
                .builder()
                .putObjectRequest(r -> r
                        .bucket(bucketName)
                        .key(path.getFileName().toString()))
                .addTransferListener(LoggingTransferListener.create())
                .source(path)
                .build();
        long startTime = logTransferStart("upload", filePath);
        FileUpload upload = transferManager.uploadFile(uploadFileRequest);
        // Wait for the transfer to complete
        upload.completionFuture().join();
        logTransferEnd("upload", startTime);
    }

    private static void downloadFile(String bucketName, String filePath) {
        // Get a path to the file
        Path path = Paths.get(filePath);
        // The file name serves both as the object key and, with its directory, as the destination,
        // so downloading to "/tmp/a.mov" fetches key "a.mov".
        DownloadFileRequest downloadFileRequest = DownloadFileRequest.builder()
                .getObjectRequest(req -> req
                        .bucket(bucketName)
                        .key(path.getFileName().toString()))
                .destination(path)
                .addTransferListener(LoggingTransferListener.create())
                .build();
        // If the destination does not exist yet, File.length returns 0 and the logged size is "0".
        long startTime = logTransferStart("download", filePath);
        FileDownload download = transferManager.downloadFile(downloadFileRequest);
        // Wait for the transfer to complete
        download.completionFuture().join();
        logTransferEnd("download", startTime);
    }

    private static S3AsyncClient createS3Client(S3Account s3Account) {
        return S3AsyncClient.crtBuilder()
                .credentialsProvider(ProfileCredentialsProvider.create())
                .region(Region.of(s3Account.regionName))
                .targetThroughputInGbps(s3Account.targetThroughput)
                .thresholdInBytes(s3Account.multipartUploadThreshold * (long) MB)
                .minimumPartSizeInBytes(s3Account.minimumUploadPartSize * (long) MB)
                .build();
    }

    public static String formatFileSize(double fileSize) {
        if (fileSize == 0)
            return "0";
        String[] sizes = {"B", "KB", "MB", "GB", "TB"};
        int order = 0;
        // Divides by 1024 until the value is below 1024 or the TB unit is reached, so 5242880
        // becomes 5.0 at order 2 and prints "5.00MB".
        while (fileSize >= 1024 && order < sizes.length - 1) {
            order++;
            fileSize = fileSize / 1024;
        }
        // Bytes and kilobytes print without decimals, rounding half up: 1536 becomes 1.5 at order
        // 1 and prints "2KB".
        return order < 2 ?
                String.format("%.0f", fileSize) + sizes[order]
                : String.format("%.2f", fileSize) + sizes[order];
    }

    private static long logTransferStart(String transferType, String filePath) {
        File fileToTransfer = new File(filePath);
        String fileSize = formatFileSize(fileToTransfer.length());
        System.out.println(transferType + " '" + fileToTransfer.getPath() + "' (" + fileSize + ")" );
        long startTime = System.currentTimeMillis();
        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        System.out.println(transferType + " started at: " +
                timeFormat.format(new Date(startTime)));
        return startTime;
    }

    private static void logTransferEnd(String transferType, long startTime) {
        long endTime = System.currentTimeMillis();
        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        System.out.println(transferType + " ended at: " +
                timeFormat.format(new Date(endTime)));
        System.out.println("Elapsed time: " +
                java.time.Duration.ofMillis(endTime - startTime).toString());
    }
}
