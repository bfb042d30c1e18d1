/*
 * Runs a copy job with its REST calls going over HTTP. A front is started on a free port over the
 * fixture's server with one user and password, and a wrong password is checked to be refused. The
 * service is then loaded and the copy is queued through a logged-in session. Because the command
 * ends that session, the job runs under a second login, and afterwards the uploaded object's
 * stored size is read back from S3.
 */
package telvabex.plugins.archive.plugin.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import telvabex.catdv.host.StandInHttpFront;
import telvabex.catdv.plugin.Clip;
import telvabex.plugins.archive.plugin.transfer.BackupCommand;
import telvabex.plugins.archive.s3.S3Account;
import telvabex.plugins.archive.s3.S3Archiver;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.service.HostedPluginFixture;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.client.RestAPIAuthException;

/**
 * A copy job over HTTP, as a standalone service reaches its host: login, the service record, the
 * queued job and its run all go through a REST session on the stand-in host's HTTP front.
 */
public class S3HttpSessionTest {

	@Test
	public void testCopyRunsOverLoggedInHttpSessionAndWrongPasswordIsRefused() throws Exception {
		HostedPluginFixture fixture = new HostedPluginFixture(new S3Plugin(), "AmazonS3");
		StandInHttpFront front = new StandInHttpFront(fixture.server, "admin", "secret");
		// Port 0 lets the system pick a free port; start returns the bound one, which every login
		// below uses.
		int port = front.start(0);
		try {
			assertThrows(RestAPIAuthException.class, () -> RestAPI.createAndLogin("127.0.0.1", port, 7, "admin", "wrong"));
			RestAPI http = RestAPI.createAndLogin("127.0.0.1", port, 7, "admin", "secret");
			ServiceConfig config = fixture.loadBehindLicenceCheck(Map.of(), http);
			Clip clip = fixture.addClip("a.txt", "first");

			String message = fixture.execute(new BackupCommand(fixture.serviceManager, http, fixture.user.getUserID(),
					"Schedule copy to Amazon S3", "Copy"), clip).message;
			assertTrue(message.startsWith("Initiated transfer of 1 file(s)"), message);
			// After execute the first session can no longer be used, so the job needs the new
			// login made next.
			assertThrows(RestAPIAuthException.class, http::getDirectoryClipType, "The command logs its session off");
			RestAPI serviceSession = RestAPI.createAndLogin("127.0.0.1", port, 7, "admin", "secret");
			Map<String, Object> job = fixture.runNextJob(JobContextFactoryRegistry.get("AmazonS3").createJobContext(serviceSession, config));

			assertEquals(4L, job.get("statusCode"));
			Map<String, Object> metadata = fixture.server.getSourceMediaMetadata(clip.getClipID());
			S3Account account = S3Account.createFromSystemProperties(System.getProperty("catdv.test.s3_account.AmazonS3"), "Amazon S3");
			// Index 1 of getObjectMetadata is the object's size, as the archived helper in
			// S3JobsTest notes; 5 is the length of "first".
			assertEquals("5", new S3Archiver(account, config.getServiceLog()).getObjectMetadata(
					(String) metadata.get("telvabex.catdv.archive.AmazonS3.bucketName"),
					(String) metadata.get("telvabex.catdv.archive.AmazonS3.archiveKey")).get(1));
		} finally {
			// Stopped in finally so the front and the plugin are shut down even when an assertion
			// fails.
			front.stop();
			fixture.plugin.shutdown();
		}
	}
}
