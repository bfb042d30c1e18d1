package telvabex.plugins.archive.plugin.test;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.TestBackupListener;
import telvabex.plugins.archive.s3.S3Account;
import telvabex.plugins.archive.s3.S3ArchiveServiceConfig;
import telvabex.plugins.archive.s3.S3Archiver;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.test.PluginTestHelper;
import telvabex.plugins.shared.util.Util;

/**
 * Test files and a local S3 server (S3Proxy, in this JVM, on 127.0.0.1) for the archiver tests.
 * The server checks the access and secret key of the account that the test properties name in
 * "catdv.test.s3_account.<service type>", and the account's endpoint is pointed at it.
 */
public class ArchiverTestHelper {
	/** Modification time the test files had when they were first archived. */
	private static final long ORIGINAL_FILE_DATE = 1614859200000L;
	private static final String ARCHIVE_DIR = "test/foo/bar";
	/** File name and size; the video is large enough for a multipart upload. */
	private static final Map<String, Integer> TEST_FILES = Map.of("test snap 10.png", 65536, "test snap 1.png", 32768,
			"snap 30.png", 49152, "someText.txt", 0, "happyfire_house.mp4", 20 * 1024 * 1024);

	private static S3Proxy s3Proxy;
	private static BlobStore blobStore;
	private static final Set<String> loadedServiceTypes = new HashSet<>();
	private static final Set<String> seededBuckets = new HashSet<>();

	private final S3ArchiveServiceConfig config;

	/**
	 * Loads the test properties of the service type, once, and starts the local S3 server.
	 */
	public static synchronized void init(String serviceType) {
		if (!loadedServiceTypes.add(serviceType)) {
			return;
		}
		try {
			Util.loadProperties("./test/test." + (serviceType.equals("ActiveScale") ? "activescale" : "s3") + ".properties");
			String account = System.getProperty("catdv.test.s3_account." + serviceType);
			String accessKey = System.getProperty("aws.access_key." + account);
			String secretKey = System.getProperty("aws.secret_key." + account);
			if (s3Proxy == null) {
				blobStore = ContextBuilder.newBuilder("transient").credentials(accessKey, secretKey)
						.build(BlobStoreContext.class).getBlobStore();
				s3Proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:0"))
						.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, accessKey, secretKey)
						.ignoreUnknownHeaders(true).build();
				s3Proxy.start();
				while (!s3Proxy.getState().equals("STARTED")) {
					Thread.sleep(10);
				}
			}
			System.setProperty("aws.endpoint." + account, "http://127.0.0.1:" + s3Proxy.getPort());
			blobStore.createContainerInLocation(null, System.getProperty("aws.bucket_name." + account));
			for (String fileName : TEST_FILES.keySet()) {
				writeTestFile(fileName);
			}
		} catch (Exception ex) {
			throw new IllegalStateException("Failed to set up the local S3 server", ex);
		}
	}

	/**
	 * Removes the bucket with its objects from the local S3 server, or creates it again, empty (a
	 * helper built on it next archives the test files again).
	 */
	public static synchronized void setBucketPresent(String bucketName, boolean present) {
		if (present) {
			blobStore.createContainerInLocation(null, bucketName);
		} else {
			blobStore.deleteContainer(bucketName);
			seededBuckets.remove(bucketName);
		}
	}

	/**
	 * Creates the bucket on the local S3 server with count empty objects "prefix0", "prefix1", ...
	 */
	public static synchronized void putEmptyObjects(String bucketName, String prefix, int count) {
		blobStore.createContainerInLocation(null, bucketName);
		for (int i = 0; i < count; i++) {
			blobStore.putBlob(bucketName, blobStore.blobBuilder(prefix + i).payload(new byte[0]).build());
		}
	}

	/**
	 * Archives the test files that the tests read back, once per bucket: "snap 30.png" as a plain
	 * copy without the archiver's metadata, the others through the archiver itself.
	 */
	public ArchiverTestHelper(S3ArchiveServiceConfig config) {
		this.config = config;
		String account = System.getProperty("catdv.test.s3_account." + config.getType());
		String bucketName = System.getProperty("aws.bucket_name." + account);
		synchronized (ArchiverTestHelper.class) {
			if (!seededBuckets.add(bucketName)) {
				return;
			}
			File plainCopy = getTestFile("snap 30.png");
			blobStore.putBlob(bucketName, blobStore.blobBuilder(ARCHIVE_DIR + "/snap 30.png").payload(plainCopy)
					.contentLength(plainCopy.length()).build());
			S3Archiver s3Archiver = new S3Archiver(S3Account.createFromSystemProperties(account, config.getName()), config.getServiceLog());
			for (String fileName : List.of("test snap 10.png", "someText.txt", "happyfire_house.mp4")) {
				ServiceMediaFile mediaFile = getTestFileDetails(fileName, ARCHIVE_DIR);
				TestBackupListener listener = new TestBackupListener(fileName, config.getServiceLog());
				s3Archiver.putObject(mediaFile, bucketName, mediaFile.getIdentifier(), listener);
				listener.waitForCompletion();
			}
		}
	}

	/**
	 * The test file as a clip whose archive key is "archiveDir/file". The file need not exist.
	 */
	public ServiceMediaFile getTestFileDetails(String file, String archiveDir) {
		File mediaFile = getTestFile(file);
		ArchiveParameters params = config.createServiceMediaParameters(mediaFile.getPath(), new HashMap<>());
		params.setObjectId(archiveDir + "/" + file);
		JSONObject media = new JSONObject();
		media.put("filePath", mediaFile.getPath());
		media.put("fileSize", mediaFile.length());
		media.put("seqNo", 1);
		JSONObject jsonClip = new JSONObject();
		jsonClip.put("ID", 1);
		jsonClip.put("name", file);
		jsonClip.put("type", "clip");
		jsonClip.put("media", media);
		return new ServiceClip(jsonClip, params);
	}

	public void reinstateOriginalTestFiles(List<ServiceMediaFile> mediaFiles) throws IOException {
		for (ServiceMediaFile mediaFile : mediaFiles) {
			writeTestFile(mediaFile.getMediaFile().getName());
		}
	}

	public long getTestFileOriginalDate(String identifier) {
		return ORIGINAL_FILE_DATE;
	}

	public void deleteRestoredFiles(List<ServiceMediaFile> mediaFiles) {
		for (ServiceMediaFile mediaFile : mediaFiles) {
			String restoreLocation = ((ArchiveParameters) mediaFile.getParams()).getRestoreLocation();
			new File(restoreLocation).delete();
			new File(restoreLocation + ".$$$").delete();
		}
	}

	private static File getTestFile(String fileName) {
		return new File(PluginTestHelper.getTestDataDirName(), fileName);
	}

	/**
	 * Writes the test file with the same content every time, dated with its original date.
	 */
	private static void writeTestFile(String fileName) throws IOException {
		Path path = getTestFile(fileName).toPath();
		Files.createDirectories(path.getParent());
		int size = TEST_FILES.get(fileName);
		byte[] content = size == 0 ? "Some text to archive.\n".getBytes(StandardCharsets.UTF_8) : new byte[size];
		new Random(fileName.hashCode()).nextBytes(size == 0 ? new byte[0] : content);
		Files.write(path, content);
		path.toFile().setLastModified(ORIGINAL_FILE_DATE);
	}
}
