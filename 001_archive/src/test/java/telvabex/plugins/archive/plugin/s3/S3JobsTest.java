/*
 * Exercises S3Plugin's copy, move, restore, purge and delete jobs through the fixture. Each test
 * adds clips whose media files hold short text, queues jobs with the command for that job type,
 * and runs them one at a time with runNextJob. It then checks the job record, the local file, the
 * object on the S3 server and the clip's archive metadata. A new fixture is built before each test
 * and its plugin is shut down after it. The helpers at the end build the commands and read
 * metadata under the AmazonS3 parameter prefix.
 */
package telvabex.plugins.archive.plugin.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import telvabex.catdv.host.PluginHost;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.plugin.purge.PurgeCommand;
import telvabex.plugins.archive.plugin.test.ArchiverTestHelper;
import telvabex.plugins.archive.plugin.transfer.BackupCommand;
import telvabex.plugins.archive.plugin.transfer.RestoreCommand;
import telvabex.plugins.archive.s3.S3Account;
import telvabex.plugins.archive.s3.S3ArchiveServiceConfig;
import telvabex.plugins.archive.s3.S3Archiver;
import telvabex.plugins.service.HostedPluginFixture;

/**
 * S3Plugin's jobs in the stand-in host against the local S3 server: each queued by the command its
 * wrapper chains to after the licence check, then run by the service.
 */
public class S3JobsTest {
	/**
	 * Prefix of the clip's media-metadata keys for this service; param appends the field name, for
	 * example "purged".
	 */
	private static final String PARAM = "telvabex.catdv.archive.AmazonS3.";
	/**
	 * A fixed modification time in milliseconds, set on files before archiving so that dates can
	 * be compared exactly afterwards.
	 */
	private static final long FILE_DATE = 1614859200000L;

	private HostedPluginFixture fixture;

	@BeforeEach
	public void setUp() throws Exception {
		fixture = new HostedPluginFixture(new S3Plugin(), "AmazonS3");
		fixture.loadBehindLicenceCheck(Map.of());
	}

	@AfterEach
	public void tearDown() {
		fixture.plugin.shutdown();
	}

	@Test
	public void testCopyUploadsEachClipAndRefusesMissingFile() throws Exception {
		Clip a = fixture.addClip("a.txt", "first");
		Clip b = fixture.addClip("b.txt", "second");
		Clip missing = fixture.addClip("c.txt", "gone");
		// Deleting c's file before the command makes it refused at queue time, so only two jobs
		// are queued and the message names c.txt as offline.
		new File(missing.getMediaPath()).delete();

		CommandResponse response = fixture.execute(backup("Copy"), a, b, missing);
		assertTrue(response.message.startsWith("Initiated transfer of 2 file(s)"), response.message);
		assertTrue(response.message.contains("'c.txt' is offline - mapped physical media not found"), response.message);
		assertEquals(List.of("Copy queued", "Copy queued"), fixture.server.getJobs().stream().map(j -> j.get("status")).toList());

		// Jobs run in queue order, so a's job runs first and then b's; before each run the clip's
		// status still shows it as queued.
		for (Clip clip : List.of(a, b)) {
			assertTrue(archiveStatus(clip).startsWith("Archiving [Copy queued]"));
			assertEquals(4L, fixture.runNextJob().get("statusCode"));
			File file = new File(clip.getMediaPath());
			// Index 2 of the object metadata is the file date, written as the local file's
			// lastModified in decimal.
			assertEquals(Long.toString(file.lastModified()), archived(clip).get(2));
			assertTrue(file.exists());
			// A copy leaves the local file in place, sets numArchives to 1 and sets purged to 0.
			assertEquals("1", param(clip, "numArchives"));
			assertEquals("0", param(clip, "purged"));
			assertTrue(archiveStatus(clip).startsWith("Archived [Copy complete]"));
		}
	}

	@Test
	public void testMoveUploadsThenDeletesLocalFile() throws Exception {
		Clip a = fixture.addClip("a.txt", "first");

		fixture.execute(backup("Move"), a);
		assertTrue(archiveStatus(a).startsWith("Archiving [Move queued]"));
		assertEquals(4L, fixture.runNextJob().get("statusCode"));

		// Index 1 is the size, and "first" is 5 bytes; a move then removes the local file and sets
		// purged to 1.
		assertEquals("5", archived(a).get(1));
		assertFalse(new File(a.getMediaPath()).exists());
		assertEquals("1", param(a, "purged"));
		assertTrue(archiveStatus(a).startsWith("Purged [Move complete]"));
	}

	@Test
	public void testRestoreDownloadsPurgedClipAndRefusesUnarchivedClip() throws Exception {
		Clip a = fixture.addClip("a.txt", "first");
		Clip never = fixture.addClip("never.txt", "local only");
		// Set before the move so the restored file's date can be checked exactly after the
		// download.
		new File(a.getMediaPath()).setLastModified(FILE_DATE);
		fixture.execute(backup("Move"), a);
		fixture.runNextJob();

		// never.txt was never archived, so it is refused in the message and only a's restore job
		// is queued, which runNextJob then runs.
		CommandResponse response = fixture.execute(new RestoreCommand(fixture.serviceManager, fixture.userRestAPI(),
				fixture.user.getUserID(), "Schedule restore from Amazon S3", "Restore"), a, never);
		assertTrue(response.message.contains("'never.txt' has not been archived"), response.message);
		Map<String, Object> job = fixture.runNextJob();

		assertEquals("Restore", job.get("jobType"));
		assertEquals(4L, job.get("statusCode"));
		assertEquals("first", Files.readString(new File(a.getMediaPath()).toPath()));
		assertEquals(FILE_DATE, new File(a.getMediaPath()).lastModified());
		// The restore clears the purged flag that the move set.
		assertEquals("0", param(a, "purged"));
	}

	@Test
	public void testPurgeDeletesLocalFileAndRefusesChangedFileUnlessForced() throws Exception {
		Clip a = fixture.addClip("a.txt", "first");
		Clip changed = fixture.addClip("b.txt", "second");
		File changedFile = new File(changed.getMediaPath());
		// Dated before the archive (its date is kept in whole seconds), so only the size differs.
		new File(a.getMediaPath()).setLastModified(FILE_DATE);
		changedFile.setLastModified(FILE_DATE);
		fixture.execute(backup("Copy"), a, changed);
		fixture.runNextJob();
		fixture.runNextJob();
		// "second" is 6 bytes and the new content is 14, while the date is reset to FILE_DATE, so
		// the purge check sees only the size change.
		Files.writeString(changedFile.toPath(), "second, longer");
		changedFile.setLastModified(FILE_DATE);

		// a is unchanged and gets queued, while b is refused with the size-mismatch message
		// because force is off.
		CommandResponse response = fixture.execute(purge(), a, changed);
		assertTrue(response.message.startsWith("Initiated purge of 1 file(s)"), response.message);
		assertTrue(response.message.contains("'b.txt' updated since last archive: size mismatch, use force purge"), response.message);
		Map<String, Object> job = fixture.runNextJob();
		assertEquals("Purge", job.get("jobType"));
		assertEquals(4L, job.get("statusCode"));
		assertFalse(new File(a.getMediaPath()).exists());
		assertEquals("1", param(a, "purged"));

		// The forced purge skips the fixture's execute: arguments start from the command's
		// defaults, and argument 1 set to "1" is what lets the changed file through.
		Command forced = purge();
		CommandParameters params = new CommandParameters();
		params.clips = new Clip[] {changed};
		params.arguments = PluginHost.arguments(forced, List.of());
		params.arguments[1] = "1";
		assertTrue(forced.execute(fixture.user, params).message.startsWith("Initiated purge of 1 file(s)"));
		assertEquals(4L, fixture.runNextJob().get("statusCode"));
		assertFalse(changedFile.exists());
	}

	@Test
	public void testServiceWritesProgressCompletionAndFailureToJobRecords() throws Exception {
		Clip a = fixture.addClip("a.txt", "first");
		Clip b = fixture.addClip("b.txt", "second");
		Clip c = fixture.addClip("c.txt", "third");
		fixture.execute(backup("Copy"), a, b, c);
		// Copy-on-write because the notification listener may add from another thread while the
		// polling loop below reads the list.
		List<Object> notified = new CopyOnWriteArrayList<>();
		// Records the statusCode of each archive.job.status notification.
		fixture.server.setNotificationListener(List.of(Map.of("type", "archive.job.status")), details -> notified.add(details.get("statusCode")));

		Map<String, Object> done = fixture.runNextJob();
		assertEquals(4L, done.get("statusCode"));
		assertEquals(100L, done.get("percentComplete"));
		// Job 1's first result records success.
		assertEquals(true, fixture.server.getJobResults(1).get(0).get("succeeded"));

		String bucket = param(b, "bucketName");
		// Hiding the bucket makes b's job fail with status 5 and a not-found message; finally puts
		// the bucket back even if an assertion fails.
		ArchiverTestHelper.setBucketPresent(bucket, false);
		try {
			Map<String, Object> failed = fixture.runNextJob();
			assertEquals(5L, failed.get("statusCode"));
			assertEquals("Copy failed (Not found on S3: Bucket '" + bucket + "' not found)", failed.get("status"));
			assertEquals(false, fixture.server.getJobResults(2).get(0).get("succeeded"));
			assertTrue(param(b, "status").startsWith("Copy failed"));
		} finally {
			ArchiverTestHelper.setBucketPresent(bucket, true);
		}

		// Removing c's file after queuing makes its job wait with status 3, to be retried later,
		// rather than fail.
		c.getMediaFile().delete();
		Map<String, Object> waiting = fixture.runNextJob();
		assertEquals(3L, waiting.get("statusCode"), "A file gone since queuing is retried later");
		assertTrue(((String) waiting.get("status")).startsWith("Copy waiting (Clip is offline"), (String) waiting.get("status"));
		// Notifications can arrive after runNextJob returns, so the loop polls up to 100 × 50 ms =
		// 5 s for codes 4, 5 and 3.
		for (int i = 0; i < 100 && !notified.containsAll(List.of(4, 5, 3)); i++) {
			Thread.sleep(50);
		}
		assertTrue(notified.containsAll(List.of(4, 5, 3)), "Each job's end is notified: " + notified);
	}

	@Test
	public void testDeleteReadsConfirmationAndOverridesAroundTheDialogsFields() throws Exception {
		Clip a = fixture.addClip("a.txt", "first");
		fixture.execute(backup("Copy"), a);
		fixture.runNextJob();
		S3ArchiveServiceConfig config = (S3ArchiveServiceConfig) fixture.service.getConfig();
		// Sets every purge override as allowed before the delete command reads its arguments.
		config.setPurgeOverrides(config.getAllPurgeOverrides());
		Command delete = new PurgeCommand(fixture.serviceManager, fixture.userRestAPI(), fixture.user.getUserID(),
				"Schedule delete of archived files from Amazon S3", "Delete");
		CommandParameters params = new CommandParameters();
		params.clips = new Clip[] {a};
		// label, media, proxy, account, bucket, priority, warning, confirm, submit
		params.arguments = PluginHost.arguments(delete, List.of());
		// Per the field order listed above, the second-last argument is the confirmation and index
		// 5 is the priority.
		params.arguments[params.arguments.length - 2] = "1";
		params.arguments[5] = "High";
		CommandResponse response = delete.execute(fixture.user, params);
		assertTrue(response.message.startsWith("Initiated delete of 1 file(s)"), response.message);
		// Index 1 because the copy job is the first record.
		Map<String, Object> job = fixture.server.getJobs().get(1);
		assertEquals("Delete", job.get("jobType"));
		// The High override is stored as priority 3.
		assertEquals(3, ((Number) job.get("priority")).intValue(), "Priority override High");
	}

	/**
	 * The label follows the job type, so "Copy" gives "Schedule copy to Amazon S3".
	 */
	private BackupCommand backup(String jobType) {
		return new BackupCommand(fixture.serviceManager, fixture.userRestAPI(), fixture.user.getUserID(),
				"Schedule " + jobType.toLowerCase() + " to Amazon S3", jobType);
	}

	private PurgeCommand purge() {
		return new PurgeCommand(fixture.serviceManager, fixture.userRestAPI(), fixture.user.getUserID(),
				"Schedule purge of local files copied to Amazon S3", "Purge");
	}

	/** The clip's object on the local S3 server, as S3Archiver.getObjectMetadata gives it (1 size, 2 file date). */
	private Map<Integer, String> archived(Clip clip) {
		// Each call builds a new archiver for the test account.
		S3Account account = S3Account.createFromSystemProperties(System.getProperty("catdv.test.s3_account.AmazonS3"), "Amazon S3");
		return new S3Archiver(account, fixture.service.getConfig().getServiceLog()).getObjectMetadata(param(clip, "bucketName"), param(clip, "archiveKey"));
	}

	private String archiveStatus(Clip clip) {
		return fixture.server.getClip(clip.getClipID()).getArchiveStatus();
	}

	private String param(Clip clip, String name) {
		return (String) fixture.server.getSourceMediaMetadata(clip.getClipID()).get(PARAM + name);
	}
}
