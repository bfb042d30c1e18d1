/*
 * Drives one clip through ActiveScalePlugin's copy job and then its restore job: the copy is
 * queued and run, the local file is deleted, and the restore is queued and run. Along the way it
 * checks that the account identifier is recorded in the clip's media metadata, that the content
 * comes back, and that the restored file keeps the modification time set before copying.
 */
package telvabex.plugins.archive.plugin.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

import telvabex.catdv.plugin.Clip;
import telvabex.plugins.archive.plugin.transfer.BackupCommand;
import telvabex.plugins.archive.plugin.transfer.RestoreCommand;
import telvabex.plugins.service.HostedPluginFixture;

/**
 * ActiveScalePlugin's copy and restore jobs in the stand-in host against the local S3 server.
 */
public class ActiveScaleJobsTest {
	private static final String PARAM = "telvabex.catdv.archive.ActiveScale.";
	/**
	 * A fixed modification time in milliseconds, so the restored file's date can be compared
	 * exactly.
	 */
	private static final long FILE_DATE = 1614859200000L;

	@Test
	public void testCopyThenRestoreRoundTrip() throws Exception {
		HostedPluginFixture fixture = new HostedPluginFixture(new ActiveScalePlugin(), "ActiveScale");
		fixture.loadBehindLicenceCheck(Map.of());
		Clip clip = fixture.addClip("a.txt", "first");
		File file = new File(clip.getMediaPath());
		// Set before the copy, so the restore is checked against a known time instead of whatever
		// time the file got when it was created.
		file.setLastModified(FILE_DATE);

		fixture.execute(new BackupCommand(fixture.serviceManager, fixture.userRestAPI(), fixture.user.getUserID(),
				"Schedule copy to ActiveScale", "Copy"), clip);
		assertEquals(4L, fixture.runNextJob().get("statusCode"));
		assertEquals("activescaletest", fixture.server.getSourceMediaMetadata(clip.getClipID()).get(PARAM + "accountIdentifier"));
		// With the file gone, the restore is the only way the content can reappear.
		assertTrue(file.delete());

		fixture.execute(new RestoreCommand(fixture.serviceManager, fixture.userRestAPI(), fixture.user.getUserID(),
				"Schedule restore from ActiveScale", "Restore"), clip);
		Map<String, Object> restore = fixture.runNextJob();
		assertEquals("Restore", restore.get("jobType"));
		assertEquals(4L, restore.get("statusCode"));
		assertEquals("first", Files.readString(file.toPath()));
		assertEquals(FILE_DATE, file.lastModified());
		fixture.plugin.shutdown();
	}
}
