/*
 * Exercises the service commands of the S3 and ActiveScale plug-ins through the fixture. The areas
 * covered are the manage form's account events and Save, cancelling and prioritising jobs and
 * listing the queue, the per-clip job view, recovery of lost archive data, the worker commands
 * that automation calls, and the ActiveScale manage form. Most tests load the service behind the
 * licence check first, and several check that a form or worker command answers with the licence
 * refusal. Form events go through processEvent and are read back from the returned updates by
 * field name. Stored accounts are read from the service record on the server.
 */
package telvabex.plugins.archive.plugin.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.TestBackupListener;
import telvabex.plugins.archive.plugin.RecoverArchiveDataCommand;
import telvabex.plugins.archive.plugin.test.ArchiverTestHelper;
import telvabex.plugins.archive.plugin.transfer.BackupCommand;
import telvabex.plugins.archive.plugin.transfer.RestoreCommand;
import telvabex.plugins.archive.s3.S3Account;
import telvabex.plugins.archive.s3.S3ArchiveServiceConfig;
import telvabex.plugins.archive.s3.S3Archiver;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.service.ClientPluginContext;
import telvabex.plugins.service.HostedPluginFixture;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceContext;
import telvabex.plugins.service.command.JobTableRow;
import telvabex.plugins.service.command.ServiceJobQueueCommand;
import telvabex.plugins.service.command.ServiceJobQueueCommandOptions;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

/**
 * The service commands of the S3 plug-ins in the stand-in host, begun behind the licence check.
 */
public class S3ServiceCommandsTest {
	/**
	 * The message that forms and worker commands give while no plug-in licence is found.
	 */
	private static final String REFUSAL = "Failed to load service - No plugin licence found for ARCS3";
	/**
	 * Matches a date and time written as a four-digit year, then month, day, hours, minutes and
	 * seconds, so two outputs made at different moments can be compared once these are removed.
	 */
	private static final String NOW = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

	@Test
	public void testManageServiceAccountsAndSave() throws Exception {
		HostedPluginFixture fixture = new HostedPluginFixture(new S3Plugin(), "AmazonS3");
		S3ManageServiceCommand manage = (S3ManageServiceCommand) fixture.command("Manage Amazon S3 Archive Service");
		// Before the load, the form's first item carries the refusal in place of the form.
		assertEquals(REFUSAL, manage.getArgumentForm(fixture.user).items[0].label);

		ArchiveServiceConfig config = (ArchiveServiceConfig) fixture.loadBehindLicenceCheck(Map.of());
		String first = System.getProperty("catdv.test.s3_account.AmazonS3");
		String secret = System.getProperty("aws.secret_key." + first);
		copy(fixture, fixture.addClip("a.txt", "a")); // puts the account in use: deleting it asks first
		// Delete needs row 0 selected and the table unlocked first; the first update Delete
		// returns names the confirmation question.
		event(fixture, manage, "accountTable", Map.of("accountTable", "0"));
		event(fixture, manage, "accountButtons.Unlock", Map.of());
		assertEquals("!QUESTION:deleteConfirmation!", event(fixture, manage, "accountButtons.Delete", Map.of())[0].name);
		assertEquals("Account '" + first + "' deleted", message(event(fixture, manage, "deleteConfirmation.Delete Account", Map.of())));
		// With its only account deleted the service has none, so Set Default reports that no
		// account is selected.
		assertEquals(List.of(), List.copyOf(accounts(fixture).keySet()));
		assertTrue(message(event(fixture, manage, "accountButtons.Set Default", Map.of())).endsWith("No account selected"));

		// Starts from the values the accounts panel is built with, then fills each mandatory field
		// except the bucket, which is left empty so that the mandatory check fails first.
		Map<String, String> account = formValues(manage.createAccountsPanel(config));
		account.putAll(Map.of("aws.account_identifier", "second", "aws.region", System.getProperty("aws.endpoint." + first),
				"aws.access_key", System.getProperty("aws.access_key." + first), "aws.secret_key", secret, "aws.bucket_name", ""));
		assertEquals("Failed to add account - Missing mandatory (starred) details", message(event(fixture, manage, "accountButtons.Add", account)));
		account.put("aws.bucket_name", "no-such-bucket");
		// A named bucket that is not on the server is refused before the account is added.
		assertEquals("Failed to add account - Bucket 'no-such-bucket' not found", message(event(fixture, manage, "accountButtons.Add", account)));
		account.put("aws.bucket_name", System.getProperty("aws.bucket_name." + first));
		// A fractional throughput, checked below to survive storage.
		account.put("aws.target_throughput", "2.5");
		assertEquals("Account second added", message(event(fixture, manage, "accountButtons.Add", account)));
		// The record on the server holds the secret in a different form, while the service's
		// getAccount returns the plain value.
		assertNotEquals(secret, account(fixture, "second").get("aws.secret_key"));
		assertEquals(secret, new ServiceContext(fixture.restAPI()).findServiceByUID(config.getUID()).getAccount("second").getString("aws.secret_key"));

		ArgumentFormItemUpdate[] selected = event(fixture, manage, "accountTable", Map.of("accountTable", "0"));
		assertTrue(List.of(selected).stream().anyMatch(update -> update.name.equals("aws.target_throughput") && update.value.equals("2.5")),
				"The stored account keeps its fractional throughput");
		// "second" is the only account and already the default, so Set Default returns no message.
		assertEquals(null, message(event(fixture, manage, "accountButtons.Set Default", Map.of())), "Already the default");
		assertEquals(true, account(fixture, "second").get("is_default"));

		CommandParameters3 save = new CommandParameters3();
		// saveValues keeps the current settings but renames the service and sets the concurrent
		// job limit to 3.
		save.parameters = saveValues(config, "Archive One");
		CommandResponse response = manage.execute(fixture.user, save);
		assertTrue(response.message.startsWith("Service details updated."), response.message);
		assertTrue(response.message.contains("Change to service name in plugin menu will take effect on server restart."), response.message);
		Map<String, Object> service = fixture.server.getService(config.getUID());
		assertEquals("Archive One", service.get("name"));
		// The job limit is stored as the long 3.
		assertEquals(3L, ((Map<?, ?>) service.get("data")).get("Concurrent job limit"));
		fixture.plugin.shutdown();
	}

	@Test
	public void testJobQueueFiltersCancelAndPriority() throws Exception {
		HostedPluginFixture fixture = new HostedPluginFixture(new S3Plugin(), "AmazonS3");
		ServiceConfig config = fixture.loadBehindLicenceCheck(Map.of());
		Clip a = fixture.addClip("a.txt", "a");
		// The four copy jobs get IDs 1 to 4 and only job 1 is run; deleting a's file and restoring
		// it then queues job 5.
		copy(fixture, a, fixture.addClip("b.txt", "b"), fixture.addClip("c.txt", "c"), fixture.addClip("d.txt", "d"));
		assertEquals(4L, fixture.runNextJob().get("statusCode"));
		a.getMediaFile().delete();
		restore(fixture, fixture.server.getClip(a.getClipID()));

		// What the queue form builds behind its check, and what its Cancel Job and Update Priority buttons call
		JobContext jobContext = JobContextFactoryRegistry.get("AmazonS3").createJobContext(clientAPI(fixture), config);
		// Job 2 is still queued, so it can be cancelled; it then shows as failed with status 5 and
		// the output "Job cancelled when queued".
		assertTrue(fixture.service.cancelJob(jobContext, jobContext.findJobById(2)));
		Job running = jobContext.findJobById(3);
		// Status 2 on job 3 makes it count as running, so cancelling it throws.
		jobContext.updateJobStatus(running, 2);
		UnsupportedOperationException refused = assertThrows(UnsupportedOperationException.class,
				() -> fixture.service.cancelJob(jobContext, jobContext.findJobById(3)));
		assertEquals("Running jobs cannot be cancelled", refused.getMessage());
		// Job 4 gets priority 4, which the job table shows as "Highest" in column 5.
		jobContext.updateJobPriority(4, 4);

		// Complete holds job 1, failed holds the cancelled job 2, and pending holds 3, 4 and 5 in
		// that order.
		assertEquals(List.of(1L), ids(jobContext.findCompleteJobsForDisplay("AmazonS3", "null", "", 5000)));
		assertEquals(List.of(2L), ids(jobContext.findFailedJobsForDisplay("AmazonS3", "null", "", 5000)));
		JSONArray pending = jobContext.findPendingJobsForDisplay("AmazonS3", "null", "", 5000);
		assertEquals(List.of(3L, 4L, 5L), ids(pending));
		assertEquals("Highest", new JobTableRow(pending.getJsonObject(1), 0).toArray()[5]);
		// The period "1d" and an empty period both list all five jobs.
		assertEquals(Set.of(1L, 2L, 3L, 4L, 5L), Set.copyOf(ids(jobContext.findAllJobsForDisplay("AmazonS3", "null", "1d", 5000))));
		assertEquals(Set.of(1L, 2L, 3L, 4L, 5L), Set.copyOf(ids(jobContext.findAllJobsForDisplay("AmazonS3", "null", "", 5000))));
		assertEquals(5L, fixture.server.getJob(2).get("statusCode"));
		assertEquals("Job cancelled when queued", jobContext.findJobResults(2).get(0).getOutput());
		assertTrue(jobContext.findJobResults(1).get(0).getSucceeded());
		fixture.plugin.shutdown();
	}

	@Test
	public void testClipActivityShowsOnlyTheSelectedClipsJobs() throws Exception {
		HostedPluginFixture fixture = new HostedPluginFixture(new S3Plugin(), "AmazonS3");
		ServiceConfig config = fixture.loadBehindLicenceCheck(Map.of());
		Clip a = fixture.addClip("a.txt", "a");
		// d1.txt's clip only serves to make a directory holding two files; clip d is added for the
		// directory itself, so its copy queues a job per file.
		File dir = fixture.addClip("d1.txt", "d1").getMediaFile().getParentFile();
		Files.writeString(new File(dir, "d2.txt").toPath(), "d2");
		Clip d = fixture.server.getClip(fixture.server.addClip("d", dir.getPath(), 40));
		copy(fixture, a, fixture.addClip("b.txt", "b"), d);

		CommandResponse response = fixture.execute(fixture.command("View Amazon S3 Jobs for Clip(s)"), a, d);
		// The command answers by chaining to a job queue command instead of listing jobs itself.
		assertEquals(4, response.resultMode);
		ServiceJobQueueCommand queue = (ServiceJobQueueCommand) response.chainedAction;
		// The chained form still answers with the refusal, so the test reaches its data by
		// building the job context that the form would build.
		assertEquals(REFUSAL, queue.getArgumentForm(fixture.user).items[0].label);

		// options is private, so reflection reads the clip IDs the command passed on.
		Field options = ServiceJobQueueCommand.class.getDeclaredField("options");
		options.setAccessible(true);
		List<Integer> clipIDs = ((ServiceJobQueueCommandOptions) options.get(queue)).clipIDs;
		assertEquals(List.of(a.getClipID(), d.getClipID()), clipIDs);
		JobContext jobContext = JobContextFactoryRegistry.get("AmazonS3").createJobContext(clientAPI(fixture), config);
		List<Long> clipsOfJobs = jobContext.findPendingQueuedJobsForDisplayForClips("AmazonS3", clipIDs, 5000).stream()
				.map(job -> ((JSONObject) job).getLong("clipID")).toList();
		// a has one pending job and d has two, one per file in its directory; b was not selected
		// and is left out.
		assertEquals(List.of((long) a.getClipID(), (long) d.getClipID(), (long) d.getClipID()), clipsOfJobs);
		fixture.plugin.shutdown();
	}

	@Test
	public void testRecoverRebuildsLostArchiveData() throws Exception {
		HostedPluginFixture fixture = new HostedPluginFixture(new S3Plugin(), "AmazonS3");
		ArchiveServiceConfig config = (ArchiveServiceConfig) fixture.loadBehindLicenceCheck(Map.of());
		fixture.verifyBehindLicenceCheck();
		Clip lost = fixture.addClip("lost.txt", "lost");
		String account = System.getProperty("catdv.test.s3_account.AmazonS3");
		// The same generateArchiveKey result is checked against the recovered metadata below.
		String key = ArchiveServiceConfig.generateArchiveKey(lost.getMediaPath(), "", "mirror", "");
		TestBackupListener listener = new TestBackupListener("lost.txt", config.getServiceLog());
		// Uploads directly with S3Archiver, so the object is on S3 while the clip has no archive
		// metadata, which is the state recover has to rebuild.
		new S3Archiver(S3Account.createFromSystemProperties(account, config.getName()), config.getServiceLog()).putObject(
				JobContextFactoryRegistry.get("AmazonS3").createJobContext(clientAPI(fixture), config).getClip(lost.getClipID(), -1),
				System.getProperty("aws.bucket_name." + account), key, listener);
		// putObject can return before the transfer ends, so waiting makes sure the object exists
		// before the recover command runs.
		listener.waitForCompletion();

		CommandResponse response = fixture.execute(new RecoverArchiveDataCommand(fixture.serviceManager, clientAPI(fixture), fixture.user.getUserID(),
				"Recover Amazon S3 archive data"), lost, fixture.addClip("never.txt", "never"));
		assertEquals(1, response.resultMode);
		// Only lost.txt is recovered; never.txt is reported as not found on the archive.
		assertTrue(response.message.startsWith("Recovered archive data for 1 clip(s)\n\n'never.txt' not found on archive"), response.message);
		Map<String, Object> metadata = fixture.server.getSourceMediaMetadata(lost.getClipID());
		assertEquals(key, metadata.get("telvabex.catdv.archive.AmazonS3.archiveKey"));
		assertEquals("1", metadata.get("telvabex.catdv.archive.AmazonS3.numArchives"));
		fixture.plugin.shutdown();
	}

	@Test
	public void testWorkerCommandsAnswerTheLoadFailureWhileTheLicenceRefuses() throws Exception {
		HostedPluginFixture fixture = new HostedPluginFixture(new S3Plugin(), "AmazonS3");
		fixture.loadBehindLicenceCheck(Map.of());
		Clip clip = fixture.addClip("a.txt", "a");
		// Each worker command answers with the refusal and queues nothing, as the empty job list
		// afterwards confirms.
		for (String name : List.of("Worker copy to Amazon S3", "Worker move to Amazon S3", "Worker restore from Amazon S3",
				"Worker purge files copied to Amazon S3", "Worker recover Amazon S3 archive data")) {
			CommandResponse response = fixture.execute(fixture.command(name), clip);
			assertEquals(2, response.resultMode, name);
			assertEquals(REFUSAL, response.message, name);
		}
		assertEquals(List.of(), fixture.server.getJobs());
		fixture.plugin.shutdown();
	}

	@Test
	public void testStatusOfAnUnknownServiceIsNull() throws Exception {
		HostedPluginFixture fixture = new HostedPluginFixture(new S3Plugin(), "AmazonS3");
		// An unknown service name gives null rather than an exception.
		assertNull(new ServiceContext(fixture.userRestAPI()).getServiceStatus("no-such-service"));
		fixture.plugin.shutdown();
	}

	@Test
	public void testWorkerGetsArchivedFileAsClip() throws Exception {
		HostedPluginFixture fixture = new HostedPluginFixture(new S3Plugin(), "AmazonS3");
		S3ArchiveServiceConfig config = (S3ArchiveServiceConfig) fixture.loadBehindLicenceCheck(Map.of());
		new ArchiverTestHelper(config);
		String bucket = System.getProperty("aws.bucket_name." + System.getProperty("catdv.test.s3_account.AmazonS3"));

		CommandResponse json = worker(fixture, "Worker get Amazon S3 file as clip", bucket, "test/foo/bar/someText.txt", "json");
		JSONObject clip = (JSONObject) JSON.parse(json.message);
		assertEquals("someText", clip.getString("name"));
		assertEquals("test/foo/bar/someText.txt", clip.getJSONObject("media").getJSONObject("metadata").getString("telvabex.catdv.archive.AmazonS3.archiveKey"));
		CommandResponse xml = worker(fixture, "Worker get Amazon S3 file as clip", bucket, "test/foo/bar/someText.txt", "xml");
		assertTrue(xml.message.contains("<clip><name>someText</name>"), xml.message);
		assertTrue(xml.message.contains("<field key=\"telvabex.catdv.archive.AmazonS3.archiveKey\">test/foo/bar/someText.txt</field>"), xml.message);
		// The second worker command gives the same JSON once the date-time strings matched by NOW
		// are removed.
		CommandResponse json2 = worker(fixture, "Worker get Amazon S3 file as clip 2", bucket, "test/foo/bar/someText.txt", "json");
		assertEquals(json.message.replaceAll(NOW, ""), json2.message.replaceAll(NOW, ""));
		// An empty key is rejected with the message that all values must be provided.
		CommandResponse empty = worker(fixture, "Worker get Amazon S3 file as clip", bucket, "", "json");
		assertEquals(2, empty.resultMode);
		assertEquals("All values must be provided", empty.message);
		fixture.plugin.shutdown();
	}

	@Test
	public void testActiveScaleManageFormHasNoS3OnlyFields() throws Exception {
		HostedPluginFixture fixture = new HostedPluginFixture(new ActiveScalePlugin(), "ActiveScale");
		S3ManageServiceCommand manage = (S3ManageServiceCommand) fixture.command("Manage ActiveScale Archive Service");
		ArchiveServiceConfig config = (ArchiveServiceConfig) fixture.loadBehindLicenceCheck(Map.of());

		// Fields from the accounts panel and the archiving tab, merged by name.
		Map<String, String> fields = formValues(manage.createAccountsPanel(config), manage.createArchivingTab(config));
		for (String s3Only : List.of("locationMapping", "aws.kms_encryption", "aws.cmk_id", "aws.signer_override",
				"aws.manually_create_dirs", "aws.disable_parallel_downloads", "aws.service_name")) {
			assertFalse(fields.containsKey(s3Only), s3Only);
		}
		assertTrue(fields.containsKey("aws.host_adressing"));

		// Only the identifier changes, and the add is refused because multiple accounts are not
		// licensed.
		fields.put("aws.account_identifier", "second");
		assertEquals("Failed to add account - This plugin is not licensed for multiple accounts.",
				message(event(fixture, manage, "accountButtons.Add", fields)));
		fixture.plugin.shutdown();
	}

	/** Queues copy jobs as "Schedule copy to" chains them. */
	private static void copy(HostedPluginFixture fixture, Clip... clips) throws Exception {
		fixture.execute(new BackupCommand(fixture.serviceManager, clientAPI(fixture), fixture.user.getUserID(), "Schedule copy to Amazon S3", "Copy"), clips);
	}

	/** Queues restore jobs as "Schedule restore from" chains them. */
	private static void restore(HostedPluginFixture fixture, Clip... clips) throws Exception {
		fixture.execute(new RestoreCommand(fixture.serviceManager, clientAPI(fixture), fixture.user.getUserID(), "Schedule restore from Amazon S3", "Restore"), clips);
	}

	/** Runs a worker command as automation calls it, with bare positional arguments. */
	private static CommandResponse worker(HostedPluginFixture fixture, String name, String... arguments) throws Exception {
		CommandParameters params = new CommandParameters();
		params.clips = new Clip[0];
		params.arguments = arguments;
		return fixture.command(name).execute(fixture.user, params);
	}

	private static RestAPI clientAPI(HostedPluginFixture fixture) {
		// Each call builds a new RestAPI over a ClientPluginContext for the fixture's user.
		return new RestAPI(new ClientPluginContext(fixture.user));
	}

	private static List<Long> ids(JSONArray jobs) {
		// Job IDs in the order the array lists them.
		return jobs.stream().map(job -> ((JSONObject) job).getLong("ID")).toList();
	}

	private static ArgumentFormItemUpdate[] event(HostedPluginFixture fixture, S3ManageServiceCommand manage, String event,
			Map<String, String> values) throws Exception {
		return manage.processEvent(fixture.user, event, values);
	}

	/** The account message the form shows after an event. */
	private static String message(ArgumentFormItemUpdate[] updates) {
		// The first non-empty accountMessage2 value is returned, or null when there is none, as
		// for Set Default on an account that is already the default.
		for (ArgumentFormItemUpdate update : updates) {
			if (update.name.equals("accountMessage2") && !update.value.isEmpty()) {
				return update.value;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> accounts(HostedPluginFixture fixture) {
		Map<String, Object> service = fixture.server.getService(fixture.service.getConfig().getUID());
		// Accounts are kept by identifier under aws.accounts in the service record's config map.
		return (Map<String, Object>) ((Map<String, Object>) service.get("config")).get("aws.accounts");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> account(HostedPluginFixture fixture, String identifier) {
		return (Map<String, Object>) accounts(fixture).get(identifier);
	}

	/** The values a form's fields hold as built, by name. */
	private static Map<String, String> formValues(ArgumentFormItem... items) {
		// Recurses into items that have child items and keeps only leaves with both a name and a
		// value.
		Map<String, String> values = new HashMap<>();
		for (ArgumentFormItem item : items) {
			if (item.items != null) {
				values.putAll(formValues(item.items));
			} else if (item.name != null && item.value != null) {
				values.put(item.name, item.value);
			}
		}
		return values;
	}

	/** What Save sends: the form's values, here the current settings with a new name and job limit. */
	private static Map<String, String> saveValues(ArchiveServiceConfig config, String name) {
		// Map.of takes at most ten pairs, so the values are built from three maps holding ten,
		// nine and four entries.
		Map<String, String> values = new HashMap<>(Map.of("serviceName", name, "serviceDescription", config.getDescription(),
				"serviceMode", config.getServiceMode(), "concurrentJobLimit", "3", "maxJobsToDisplay", "" + config.getMaxJobsToDisplay(),
				"metaclipSizeThreshold", "" + config.getMetaclipSizeThreshold(), "numberDelayedRetries", "" + config.getNumDelayedRetries(),
				"maxRetryDelay", Util.formatDuration(config.getMaxRetryDelay()), "loopDelay", Util.formatDuration(config.getLoopDelay()),
				"retryRunningJobDelay", Util.formatDuration(config.getRetryRunningJobDelay())));
		values.putAll(Map.of("excludeArchivedFromArchive", config.getExcludeArchivedFromArchive(),
				"excludeExistingFromRestore", config.getExcludeExistingFromRestore(), "restoreToMediaPath", config.getRestoreToMediaPath(),
				"forcePurge", config.getForcePurge(), "forceRestore", config.getForceRestore(), "purgeDirectories", config.getPurgeDirectories(),
				"filesAccessibleFrom", config.getFilesAccessibleFrom(), "recoverOnRestore", config.getRecoverOnRestore(),
				"restrictCommandAccess", config.getRestrictCommandAccess()));
		// Empty override lists, and "buttons" set to Save as the pressed button.
		values.putAll(Map.of("allowOverridesArchive", "", "allowOverridesRestore", "", "allowOverridesPurge", "", "buttons", "Save"));
		return values;
	}
}
