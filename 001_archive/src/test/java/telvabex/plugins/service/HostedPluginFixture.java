package telvabex.plugins.service;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import telvabex.catdv.host.PluginHost;
import telvabex.catdv.host.StandInClientContext;
import telvabex.catdv.host.StandInServer;
import telvabex.catdv.host.StandInServerContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.catdv.plugin.Plugin3;
import telvabex.plugins.archive.plugin.test.ArchiverTestHelper;
import telvabex.plugins.archive.s3.S3Account;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.test.PluginTestHelper;

/**
 * An archive plug-in initialised in the stand-in host, with the local S3 server as its archive.
 * The host refuses every licence, so the plug-in's service does not load. Tests begin behind that
 * check: loadBehindLicenceCheck sets up what a licensed load would leave.
 */
public class HostedPluginFixture {
	public final StandInServer server = new StandInServer();
	public final Plugin3 plugin;
	public final ServiceManager serviceManager;
	public final ServiceImpl service;
	/** A sysadmin user (role 0). */
	public final StandInClientContext user = new StandInClientContext(server, 1, "user1", "Default", 0);

	public HostedPluginFixture(Plugin3 plugin, String serviceType) throws Exception {
		ArchiverTestHelper.init(serviceType);
		this.plugin = plugin;
		plugin.init(new StandInServerContext(server));
		Field managerField = plugin.getClass().getDeclaredField("archiveServiceManager");
		managerField.setAccessible(true);
		serviceManager = (ServiceManager) managerField.get(plugin);
		service = (ServiceImpl) serviceManager.getServiceState();
	}

	/**
	 * What a licensed load leaves: the service record in the host, with the test account on the
	 * local S3 server and the given service data, and that record as the service's config.
	 */
	public ServiceConfig loadBehindLicenceCheck(Map<String, Object> data) throws Exception {
		return loadBehindLicenceCheck(data, restAPI());
	}

	/** As above, with the service record written over the given REST session. */
	public ServiceConfig loadBehindLicenceCheck(Map<String, Object> data, RestAPI restAPI) throws Exception {
		String accountID = System.getProperty("catdv.test.s3_account." + service.getConfig().getType());
		ServiceConfig config = service.getConfig();
		config.addAccount(accountID, S3Account.createFromSystemProperties(accountID, config.getName(), true).getAsJSONObject());
		data.forEach(config::setDataValue);
		service.setConfig(new ServiceContext(restAPI).createService(config));
		return service.getConfig();
	}

	public RestAPI restAPI() {
		return new RestAPI(new ServerPluginContext(new StandInServerContext(server)));
	}

	/** The user's REST session, as a wrapper command hands it to the command it chains. */
	public RestAPI userRestAPI() {
		return new RestAPI(new ClientPluginContext(user));
	}

	/** A clip in the host whose media file (absolute path, as media paths are) holds the given text. */
	public Clip addClip(String name, String content) throws Exception {
		File file = new File(PluginTestHelper.getTestDataDirName() + "/clips/" + System.nanoTime(), name);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		return server.getClip(server.addClip(name, file.getAbsolutePath()));
	}

	public Command command(String name) {
		for (Command command : plugin.getCommands(user)) {
			if (command.getName().equals(name)) {
				return command;
			}
		}
		throw new IllegalArgumentException("No command '" + name + "'");
	}

	/** Runs a command on clips as the host does after the user presses the dialog's first button. */
	public CommandResponse execute(Command command, Clip... clips) throws Exception {
		CommandParameters params = new CommandParameters();
		params.clips = clips;
		params.arguments = PluginHost.arguments(command, List.of());
		return command.execute(user, params);
	}

	/**
	 * As a service-loop pass does: the next queued job is run by the service, then awaited.
	 * @return the job record once its runner has ended
	 */
	public Map<String, Object> runNextJob() throws Exception {
		return runNextJob(service.createJobContext());
	}

	/** As above, with a job context on the given REST session. */
	public Map<String, Object> runNextJob(JobContext jobContext) throws Exception {
		Job job = jobContext.findNextJobToProcess(service.getConfig().getType(), 0);
		service.runJob(jobContext, job, service);
		long end = System.currentTimeMillis() + 60000;
		while (service.jobRunners.containsKey(job.getId()) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return server.getJob(job.getId());
	}

	/** What a service-loop pass leaves once the archive verifies, behind its check: the service online (status 30). */
	public void verifyBehindLicenceCheck() throws Exception {
		service.verifyService();
		service.setConfig(new ServiceContext(restAPI()).updateServiceStatus(service.getConfig(), 30));
	}
}
