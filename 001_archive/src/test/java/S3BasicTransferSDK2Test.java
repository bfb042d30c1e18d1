/*
 * Checks the transfer tool end to end by writing a shared-credentials file from the test account's
 * system properties, uploading a seeded random file, downloading it to a second directory under
 * the same file name, and comparing the bytes. Each tool run is a separate JVM on the test's own
 * class path, pointed at the account's endpoint and the written credentials through environment
 * variables. Its combined output is saved to a log named after the action and echoed to the test
 * output.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telvabex.plugins.archive.plugin.test.ArchiverTestHelper;

/**
 * Runs the command-line tool as a user does, in its own process (it calls System.exit), against
 * the local S3 server.
 */
public class S3BasicTransferSDK2Test {

    @Test
    public void testUploadThenDownloadGivesTheSameBytes(@TempDir Path dir) throws Exception {
        ArchiverTestHelper.init("AmazonS3");
        String account = System.getProperty("catdv.test.s3_account.AmazonS3");
        Path credentials = dir.resolve("credentials");
        Files.writeString(credentials, "[default]\naws_access_key_id = " + System.getProperty("aws.access_key." + account)
                + "\naws_secret_access_key = " + System.getProperty("aws.secret_key." + account) + "\n");
        // 3 × 1024 × 1024 = 3,145,728 bytes, and the fixed seed 7 makes the content the same on
        // every run, so a mismatch can be reproduced.
        byte[] content = new byte[3 * 1024 * 1024];
        new Random(7).nextBytes(content);
        Path upload = Files.createDirectories(dir.resolve("up")).resolve("cli-transfer.bin");
        Files.write(upload, content);
        // The download goes to its own directory so that the bytes compared at the end are the
        // ones the download wrote, not the uploaded file.
        Path download = Files.createDirectories(dir.resolve("down")).resolve("cli-transfer.bin");

        String bucket = System.getProperty("aws.bucket_name." + account);
        assertEquals(0, runTool(credentials, account, "upload", "us-east-1", bucket, upload.toString()), "Upload exits with 0");
        assertEquals(0, runTool(credentials, account, "download", "us-east-1", bucket, download.toString()), "Download exits with 0");
        assertArrayEquals(content, Files.readAllBytes(download), "Downloaded bytes equal the uploaded ones");
    }

    /**
     * Starts the tool class in a fresh JVM with the given arguments and returns its exit code; the
     * log is printed whether or not the run finished in time.
     */
    private int runTool(Path credentials, String account, String... args) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "S3BasicTransferSDK2");
        builder.command().addAll(java.util.List.of(args));
        builder.environment().put("AWS_ENDPOINT_URL", System.getProperty("aws.endpoint." + account));
        builder.environment().put("AWS_SHARED_CREDENTIALS_FILE", credentials.toString());
        // Removing AWS_PROFILE keeps a profile set in the test's environment from selecting a
        // section other than [default] of the written file.
        builder.environment().remove("AWS_PROFILE");
        // stderr is merged into stdout and written to upload.log or download.log beside the
        // credentials, named by args[0].
        builder.redirectErrorStream(true).redirectOutput(new File(credentials.getParent().toFile(), args[0] + ".log"));
        Process process = builder.start();
        // A hung run is killed after 120 seconds rather than blocking the test indefinitely.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        System.out.println(Files.readString(credentials.getParent().resolve(args[0] + ".log")));
        return process.exitValue();
    }
}
