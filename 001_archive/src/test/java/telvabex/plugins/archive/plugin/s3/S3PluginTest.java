package telvabex.plugins.archive.plugin.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import telvabex.catdv.host.StandInClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.plugins.service.HostedPluginFixture;

/**
 * S3Plugin initialised in the stand-in host.
 */
public class S3PluginTest {
	/**
	 * Both users' checks compare against this list, so its order matters to each assertion.
	 */
	private static final List<String> WORKER_COMMANDS = List.of("Worker copy to Amazon S3", "Worker move to Amazon S3",
			"Worker restore from Amazon S3", "Worker purge files copied to Amazon S3",
			"Worker get Amazon S3 file as clip", "Worker get Amazon S3 file as clip 2", "Worker recover Amazon S3 archive data");

	@Test
	public void testCommandsForSysadminAndRestrictedUser() throws Exception {
		HostedPluginFixture fixture = new HostedPluginFixture(new S3Plugin(), "AmazonS3");
		fixture.loadBehindLicenceCheck(Map.of("Restrict command access", "all"));

		List<String> all = names(fixture.plugin.getCommands(fixture.user));
		assertEquals(List.of("Manage Amazon S3 Archive Service", "View Amazon S3 Job Queue", "View Amazon S3 Jobs for Clip(s)",
				"Schedule copy to Amazon S3", "Schedule move to Amazon S3", "Schedule restore from Amazon S3",
				"Schedule purge of local files copied to Amazon S3", "Recover Amazon S3 archive data"), all.subList(0, 8));
		// Entries 8 to 14 must be the worker commands; subList throws if fewer than 15 commands
		// come back.
		assertEquals(WORKER_COMMANDS, all.subList(8, 15));

		StandInClientContext restricted = new StandInClientContext(fixture.server, 2, "user2", "Default", 2);
		assertEquals(WORKER_COMMANDS, names(fixture.plugin.getCommands(restricted)));
		fixture.plugin.shutdown();
	}

	private static List<String> names(Command[] commands) {
		// Keeps array order, so the assertions check ordering as well as membership.
		return Arrays.stream(commands).map(Command::getName).toList();
	}
}
