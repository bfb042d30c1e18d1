/*
 * Runs a plugin service that polls a server's REST API for queued jobs, runs each claimed job on
 * its own thread, and writes job status, progress and retry timing back to the server. start()
 * creates a loop thread that initialises the service and then repeatedly calls processJobs().
 * processJobs() reloads the config, re-queues waiting jobs whose retry time has passed, checks
 * running jobs for timeouts, and claims new jobs through getNextJobToProcess() and runJob(). Job
 * threads report back through jobProgressChanged(), which records the outcome, drops the job's
 * runner and, when a top-level job ends, tries to start another. Several pieces of state are
 * shared between the loop, the job threads and notification callbacks: jobRunners,
 * highestJobRunner, waitingJobTimers, the cached REST client, and the processJobs and
 * restAPIAccessible flags.
 */
package telvabex.plugins.service;

import java.io.PrintWriter;
import java.net.ConnectException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telvabex.catdv.plugin.NotificationListener;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobAllocatedException;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobContextFactory;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobListener;
import telvabex.plugins.job.JobResult;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.client.RestAPIAuthException;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Cancellable;
import telvabex.plugins.shared.util.ReflectionUtils;
import telvabex.plugins.shared.util.Util;

/**
 * Subclasses supply verifyService(), which reload() calls once the service is initialised; a
 * ServiceException thrown from it is recorded in the service status and rethrown.
 */
public abstract class ServiceImpl implements ServiceState, Service, JobListener,
		NotificationListener {

	/**
	 * Durations are in milliseconds: ONE_MINUTE is 60,000 and ONE_HOUR is 3,600,000.
	 */
	protected static final long ONE_MINUTE = 60 * 1000;
	protected static final long ONE_HOUR = ONE_MINUTE * 60;

	/**
	 * System property names; the static block reads them once, when the class loads, to override
	 * the three defaults below.
	 */
	private static final String PROPERTY_API_TIMEOUT = "catdv.service.api_timeout";
	private static final String PROPERTY_UPDATE_JOB_PERCENT_COMPLETE_INTERVAL = "catdv.service.job.update_percent_complete_interval";
	private static final String PROPERTY_RUNNING_JOB_DUMP_PERIOD = "catdv.service.job_dump_period";
	/**
	 * Milliseconds a cached REST client may sit idle before getCatDVapi() replaces it, but only
	 * while no loop thread exists.
	 */
	private static int apiTimeout = 60 * 1000;
	/**
	 * Minimum gap, in milliseconds, between progress writes to a job; notifications are not
	 * throttled by it.
	 */
	private static int updateJobPercentCompleteInterval = 250;
	/**
	 * A running job that has not been updated for this long gets a single thread dump in
	 * checkRunningJobs().
	 */
	private static long jobDumpPeriod = ONE_HOUR;

	/**
	 * Replaced by load() and every setStatus(), so it always holds the last config the server
	 * returned.
	 */
	private ServiceConfig serviceConfig;
	private final ServiceManager serviceManager;
	private boolean loaded = false;
	private boolean initialised = false;
	/**
	 * A null value makes the next getCatDVapi() call create a fresh client; the loop nulls it
	 * after a connection failure to force a new login.
	 */
	private RestAPI catDVapi = null;
	private long apiLastUsed = 0;
	/**
	 * The service loop thread. While it is non-null, getCatDVapi() does not replace the client for
	 * being idle.
	 */
	private Thread processor = null;
	/**
	 * Maps job ID to the earliest time, in epoch milliseconds, at which a waiting job may be
	 * re-queued. It stays null until the first updateWaitingJobs() call loads it from the server.
	 */
	private ConcurrentHashMap<Integer, Long> waitingJobTimers;
	/**
	 * Set by onNotification() to cut short the loop's idle wait. The loop clears it after each
	 * pass.
	 */
	private boolean processJobs = false;
	/**
	 * While false, notifications do not wake the loop. It is false from loop start until the first
	 * pass succeeds, and again after each connection or auth failure.
	 */
	private boolean restAPIAccessible = true;
	private String testIdentifier = "";
	/**
	 * Registered only in standalone mode, so that JVM exit stops the service. Errors are logged
	 * and printed rather than thrown, so they do not disrupt shutdown.
	 */
	private class ShutdownHook extends Thread {
		public void run() {
			try {
				ServiceImpl.this.stop();
			} catch (Throwable ex) {
				getConfig().debug("ServiceImpl.ShutdownHook", "run",
						"Error stopping " + getConfig().getName()
								+ " plugin service");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Holds everything the service tracks for one running job: its thread, its last reported
	 * progress, and the flags used by timeout handling.
	 */
	protected class JobRunner implements Runnable {
		public JobContext jobContext;
		public Job job;
		public Thread thread;
		public int percentComplete;
		/**
		 * Starts at construction time, so the first throttled progress write waits a full
		 * interval.
		 */
		public long percentCompleteLastWrittenToJob;
		/**
		 * Set by checkRunningJobs() before aborting a job, so that processJobFailedEvent() records
		 * the failure as "Timed out".
		 */
		public boolean timedOut = false;
		/**
		 * Keeps the inactivity thread dump in checkRunningJobs() to one per runner.
		 */
		public boolean threadsDumped = false;
		/**
		 * When set, abortJob() first asks this to cancel, and leaves the thread alone if cancel()
		 * returns false.
		 */
		public Cancellable cancellable = null;

		JobRunner(JobContext jobContext, Job job) {
			this.jobContext = jobContext;
			this.job = job;
			percentCompleteLastWrittenToJob = System.currentTimeMillis();
		}

		/**
		 * Returns true once strictly more than the interval has passed. For example, with a last
		 * write at 10,000 and an interval of 250, the result is false at 10,250 and true at
		 * 10,251.
		 */
		boolean writePercentCompleteToJob() {
			long now = System.currentTimeMillis();
			return now > (percentCompleteLastWrittenToJob + updateJobPercentCompleteInterval);
		}

		/**
		 * The thread body only delegates to the job, passing this service for both of the job's
		 * remaining parameters.
		 */
		public void run() {
			job.run(jobContext, ServiceImpl.this, ServiceImpl.this);
		}
	}

	/**
	 * Keyed by job ID. runJob() adds an entry, and the complete and failed handlers remove it. The
	 * map's size, less any highest-priority runner, is the count checked against the concurrency
	 * limit.
	 */
	protected final ConcurrentHashMap<Integer, JobRunner> jobRunners;

	/**
	 * At most one highest-priority job runs at a time, and it does not count toward the
	 * concurrency limit. It is set in runJob() and cleared when a highest-priority job completes
	 * or fails.
	 */
	protected JobRunner highestJobRunner = null;

	static {
		// An unparsable value keeps the default and prints a message instead of failing class
		// loading.
		if (System.getProperty(PROPERTY_API_TIMEOUT) != null) {
			try {
				apiTimeout = Integer.parseInt(System.getProperty(PROPERTY_API_TIMEOUT));
			} catch (NumberFormatException ex) {
				System.out.println("Property '" + PROPERTY_API_TIMEOUT +
						"' must be an integer. Defaulting to " + apiTimeout);
			}
		}
		// Unlike the other two properties, an empty value here is skipped silently rather than
		// reported as unparsable.
		String propertyValue = System.getProperty(PROPERTY_UPDATE_JOB_PERCENT_COMPLETE_INTERVAL);
		if (propertyValue != null && !propertyValue.isEmpty()) {
			try {
				updateJobPercentCompleteInterval = Integer.parseInt(propertyValue);
			} catch (NumberFormatException ex) {
				System.out.println("Property '" + PROPERTY_UPDATE_JOB_PERCENT_COMPLETE_INTERVAL +
						"' must be an integer. Defaulting to " + updateJobPercentCompleteInterval);
			}
		}
		if (System.getProperty(PROPERTY_RUNNING_JOB_DUMP_PERIOD) != null) {
			try {
				jobDumpPeriod = Long.parseLong(System.getProperty(PROPERTY_RUNNING_JOB_DUMP_PERIOD));
			} catch (NumberFormatException ex) {
				System.out.println("Property '" + PROPERTY_RUNNING_JOB_DUMP_PERIOD +
						"' must be a long. Defaulting to " + jobDumpPeriod);
			}
		}
	}

	/**
	 * waitingJobTimers is left null here and loaded lazily on the first maintenance pass.
	 */
	public ServiceImpl(ServiceConfig config, ServiceManager serviceManager) {
		serviceConfig = config;
		this.serviceManager = serviceManager;
		jobRunners = new ConcurrentHashMap<Integer, JobRunner>();
	}

	public void setTestIdentifier(String testIdentifier) {
		this.testIdentifier = testIdentifier;
	}

	/**
	 * Registered in init() for queued top-level job status notifications. It only sets the flag
	 * that ends the loop's idle wait early, and does nothing while the API is unreachable or the
	 * job limit is reached.
	 */
	public void onNotification(Map<String, Object> details) {
		if (details.get("type").equals("archive.job.status")) {
			if (restAPIAccessible && !maxJobsAreRunning()) {
				processJobs = true;
			}
		}
	}

	abstract public JSONObject verifyService() throws ServiceException;

	/**
	 * The factory is chosen by the config's service type, and the context is bound to the current
	 * REST client.
	 */
	public JobContext createJobContext() throws Exception {
		JobContextFactory factory = JobContextFactoryRegistry.get(
				getConfig().getType());
		return factory.createJobContext(getCatDVapi(), getConfig());
	}

	/**
	 * Running jobs cannot be cancelled, and finished jobs return false. Queued or waiting jobs are
	 * passed through the failure path with a fatal error, which marks them failed and removes any
	 * retry timer. The message only records which status the job was cancelled from.
	 */
	public boolean cancelJob(JobContext jobContext, Job job) throws Exception {
		if (job.getStatusCode() == Job.STATUS_CODE_RUNNING) {
			throw new UnsupportedOperationException("Running jobs cannot be "
					+ "cancelled");
		}
		if (job.getStatusCode() == Job.STATUS_CODE_COMPLETE
				|| job.getStatusCode() == Job.STATUS_CODE_FAILED) {
			return false;
		}
		info("Cancelling job in CatDV [" + job.getId() + "] '"
				+ job.getDescription());
		String cancelMsg;
		switch (job.getStatusCode()) {
		case Job.STATUS_CODE_QUEUED:
			cancelMsg = "Job cancelled when queued";
			break;
		case Job.STATUS_CODE_WAITING:
			cancelMsg = "Job cancelled when waiting";
			break;
		default:
			cancelMsg = "Job cancelled";
		}
		processJobFailedEvent(jobContext, job,
				new JobEvent(JobError.createFatal(cancelMsg)));
		return true;
	}

	protected void setConfig(ServiceConfig serviceConfig) {
		this.serviceConfig = serviceConfig;
	}

	public ServiceConfig getConfig() {
		return serviceConfig;
	}

	/**
	 * Synchronized, like the overload it calls, so concurrent loads do not interleave their config
	 * swaps.
	 */
	@Override
	public synchronized void load() throws Exception {
		load(new ServiceContext(getCatDVapi()));
	}

	/**
	 * Checks the API licence first, then adopts the server's config for this UID, or creates it on
	 * the server if none exists. A saved config whose type differs from this service's type is
	 * rejected.
	 */
	@Override
	public synchronized void load(ServiceContext serviceContext)
			throws Exception {
		serviceContext.checkRestAPILicence(serviceManager.getApiClientCode());
		restAPIAccessible = true;
		ServiceConfig savedConfig = serviceContext
				.findServiceByUID(getConfig().getUID());
		if (savedConfig != null) {
			if (!savedConfig.getType().equals(getConfig().getType())) {
				throw new ServiceException("Wrong service type configured "
						+ "for UID = " + getConfig().getUID() + ", expected "
						+ getConfig().getType());
			}
			setConfig(savedConfig);
		} else {
			ServiceConfig existingConfig = getConfig();
			ServiceConfigFactory factory = ServiceConfigFactoryRegistry.get(
					existingConfig.getType());
			// The new config copies the existing fields but starts with an empty params object and
			// a copy of the data object.
			ServiceConfig newConfig = factory.createServiceConfig(
					existingConfig.getID(), existingConfig.getUID(),
					existingConfig.getType(), existingConfig.getName(),
					existingConfig.getDescription(),
					existingConfig.getDateCreated(),
					existingConfig.getDateLastUpdated(),
					existingConfig.getStatus(), new JSONObject(),
					new JSONObject(existingConfig.getData()),
					existingConfig.getJobDataTemplate());
			savedConfig = serviceContext.createService(newConfig);
			setConfig(savedConfig);
			debug("load", "Created new service config for "
					+ getConfig().getUID());
		}
		// A config with no accounts but more than one param is converted to the multiple-accounts
		// form, and the change is written back to the server.
		if (savedConfig.getAccounts().isEmpty() && savedConfig.getNumParams() > 1) {
			debug("load", "Migrating to multiple accounts...");
			savedConfig.migrateToMultipleAccounts();
			serviceContext.updateServiceParamsAndData(savedConfig);
		}
		// Set only after every step above succeeds; an exception leaves it unchanged.
		loaded = true;
	}

	/**
	 * The loop calls this until it succeeds. Any exception leaves initialised false, so the next
	 * loop pass retries the whole sequence. reload() runs before initialised is set, so it does
	 * not call verifyService() here.
	 */
	private void init() throws Exception {
		info("Attempting to initialise " + getConfig().getName()
				+ " service...");
		if (isInitialised()) {
			info("Service already initialised!");
			return;
		}
		reload();
		ServiceContext serviceContext = new ServiceContext(getCatDVapi());
		if (!serviceManager.isServiceStandalone()) {
			// Outside standalone mode the service starts from stopped, unless it is already
			// stopping or stopped, before the initial status is applied below.
			if (serviceConfig.getStatus().getCode() != ServiceStatus.CODE_STOPPING
				&& serviceConfig.getStatus().getCode() != ServiceStatus.CODE_STOPPED) {
				serviceConfig = serviceContext.updateServiceStatus(
						serviceConfig, ServiceStatus.CODE_STOPPED);
			}
		}
		JSONObject directoryClipType = this.getCatDVapi().getDirectoryClipType();
		ServiceClipType.setDirectoryTypeName(directoryClipType.getString("name"));
		serviceManager.initPanelAndFieldDefinitions(serviceContext,
				serviceConfig);
		Map<String, Object> queuedJobFilter = new HashMap<String, Object>();
		queuedJobFilter.put("type", "archive.job.status");
		queuedJobFilter.put("statusCode", Job.STATUS_CODE_QUEUED);
		queuedJobFilter.put("isChildJob", false);
		// Only queued, top-level job status notifications reach onNotification().
		serviceManager.setNotificationListener(
				Collections.singletonList(queuedJobFilter), this);
		setStatus(serviceManager.getInitialServiceStatus());
		initialised = true;
		info("Initialised " + getConfig().getName() + " service, status "
				+ getConfig().getStatus().getName());
	}

	@Override
	public void start() {
		// The thread is named after the lower-cased service type, for example
		// "archive-service-loop" when the type is "ARCHIVE".
		processor = new Thread(getConfig().getType().toLowerCase() + "-service-loop") {
			public void run() {
				info("Starting " + getConfig().getName() + " service");
				int loopDelay = 0;
				int pollDelay = getConfig().getProcessJobsPollDelay();
				int totalTimePolling = 0;
				boolean stopping = false;
				// Setting processJobs true makes the first pass run without waiting.
				// restAPIAccessible stays false until a pass succeeds, so notifications are
				// ignored until then.
				processJobs = true;
				restAPIAccessible = false;
				while (!stopping) {
					try {
						if (!isInitialised()) {
							init();
						} else if (serviceConfig.isStopped()) {
							setStatus(ServiceStatus.CODE_RUNNING);
						}
						debug(getConfig().getName()
								+ " service loop in operation, loop delay = "
								+ loopDelay / 1000 + "s");
						// Sleeps in pollDelay steps until loopDelay is used up or a notification
						// sets the flag. For example, a loopDelay of 30,000 and a pollDelay of
						// 1,000 allow up to 30 sleeps.
						if (!processJobs) {
							while (!processJobs && totalTimePolling < loopDelay) {
								Thread.sleep(pollDelay);
								totalTimePolling += pollDelay;
							}
						}
						processJobs();
						// Success resets loopDelay to the configured value, which ends any
						// backoff.
						loopDelay = getConfig().getLoopDelay();
						totalTimePolling = 0;
						processJobs = false;
						restAPIAccessible = true;
						// The config is refreshed by reload() during processJobs(), so a stopping
						// status set on the server ends the loop after this pass.
						stopping = getConfig().isStopping();
					} catch (RestAPIAuthException | ConnectException ex) {
						restAPIAccessible = false;
						ex.printStackTrace();
						info("Failed to connect to rest API, waiting...");
						if (loopDelay == 0) {
							loopDelay = getConfig().getLoopDelay();
						}
						if (loopDelay < getConfig().getMaxBackoffLoopDelay()) {
							loopDelay = loopDelay * 2;
						}
						totalTimePolling = 0;
						processJobs = false;
						try {
							if (catDVapi != null) {
								catDVapi.logoff();
							}
						} catch (RestAPIAuthException ex2) {
							// ignore
						} catch (Throwable thr) {
							thr.printStackTrace();
						}
						// Nulling the client forces getCatDVapi() to log in afresh on the next
						// pass.
						catDVapi = null;
					} catch (InterruptedException iex) {
						iex.printStackTrace();
						info("Service loop interrupted");
						Thread.currentThread().interrupt();
						break;
					} catch(Throwable ex) {
						ex.printStackTrace();
						if (loopDelay == 0) {
							loopDelay = getConfig().getLoopDelay();
						}
						if (loopDelay < getConfig().getMaxBackoffLoopDelay()) {
							loopDelay = loopDelay * 2;
						}
						totalTimePolling = 0;
						processJobs = false;
						try {
							JSONObject statusData = new JSONObject();
							statusData.put("Error", ex.getMessage() != null
									? ex.getMessage() : "Error unknown");
							setStatus(null, getConfig().getStatus().getCode(),
									statusData);
						} catch (Throwable ex2) {
							ex2.printStackTrace();
						}
					} finally {
						processJobs = false;
					}
				}
				// Runs whichever way the loop ends, so the server is told the service stopped and
				// the client is logged off.
				try {
					setStatus(ServiceStatus.CODE_STOPPED);
					close();
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
				info("Exiting service loop for " + getConfig().getName());
			}
		};
		if (serviceManager.isServiceStandalone()) {
			Runtime.getRuntime().addShutdownHook(new ShutdownHook());
		}
		processor.start();
	}

	/**
	 * The stopping status is written and the loop thread joined only if the service is not already
	 * stopping or stopped. The loop sets the final stopped status itself. close() runs in every
	 * case.
	 */
	@Override
	public void stop() throws Exception {
		if (!getConfig().isStopping() && !getConfig().isStopped()) {
			ServiceContext serviceContext = new ServiceContext(getCatDVapi());
			serviceContext.updateServiceStatus(getConfig(), ServiceStatus.CODE_STOPPING);
			if (processor != null) {
				processor.interrupt();
				processor.join();
				processor = null;
			}
		}
		close();
	}

	@Override
	public void close() throws Exception {
		if (catDVapi != null) {
			catDVapi.logoff();
			catDVapi = null;
		}
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public boolean isInitialised() {
		return initialised;
	}

	/**
	 * Reflects the status in the last loaded config, not whether the loop thread is alive.
	 */
	@Override
	public boolean isRunning() {
		return getConfig().isRunning();
	}

	/**
	 * Claims jobs until getNextJobToProcess() returns null. Every loopDelay ms within the pass it
	 * reloads the config and runs waiting-job and running-job maintenance; nextReload starts at
	 * the current time, so this happens on the first iteration. With a loopDelay of 10,000,
	 * maintenance runs at the start, then again at +10,000 if the pass is still claiming jobs.
	 */
	private void processJobs() throws Exception {
		info("Processing jobs for " + getConfig().getName() + " service");
		JobContext jobContext = createJobContext();
		Job job = null;
		long nextReload = System.currentTimeMillis();
		do {
			if (System.currentTimeMillis() >= nextReload) {
				nextReload += getConfig().getLoopDelay();
				reload();
				// A paused or offline service returns early, without the finished-processing latch
				// event.
				if (getConfig().isPaused()) {
					debug("processJobs", "Service " + getConfig().getName()
							+ " is paused");
					return;
				}
				updateWaitingJobs(jobContext);
				checkRunningJobs(jobContext);
			}
			if (!getConfig().isOnline()) {
				info("Service " + getConfig().getName() + " is not online");
				return;
			}
			job = getNextJobToProcess(jobContext);
			if (job != null) {
				runJob(jobContext, job, this);
			}
		} while (job != null);
		info("Finished processing jobs for service " + getConfig().getName());
		ServiceEventLatch.get().event(ServiceEventLatch.Event.FINISHED_PROCESSING_JOBS);
	}

	/**
	 * Returns the next job this service may start, or null. A highest-priority job is looked for
	 * only while none is running. The loop waits out recent edits, fails jobs whose clip is
	 * missing, and skips jobs whose clip archive status is still empty.
	 */
	protected Job getNextJobToProcess(JobContext jobContext) throws Exception {
		Job job = null;
		// At the limit with no highest-priority runner, the search still goes ahead so a
		// highest-priority job can claim the extra slot. The check after the search drops any other job found.
		if (maxJobsAreRunning() && highestJobRunner != null) {
			debug("getNextJobToProcess", "Max jobs now running for service "
					+ getConfig().getName());
		} else {
			// Separate offsets let skipped normal and skipped highest-priority jobs be stepped
			// over independently on the next search.
			int offset = 0;
			int highestOffset = 0;
			boolean lookingForNext = true;
			do {
				synchronized (this) {
					if (highestJobRunner == null) {
						job = jobContext.findNextHPJobToProcess(
								getConfig().getType(), highestOffset);
					}
					// The highest-priority search result is used only if the job really has that
					// priority; otherwise the normal search runs.
					if (job != null && !job.hasHighestPriority()) {
						job = null;
					}
					if (job == null) {
						job = jobContext.findNextJobToProcess(
								getConfig().getType(), offset);
					}
					debug("getNextJobToProcess", "Next job to process: "
							+ (job != null ? "[" + job.getId()
									+ "] priority:" + job.getPriority() + " "
									+ job.getDescription() : "null"));
				}
				// wait until the job has been unchanged for three seconds
				long threeSecondsAgo = Calendar.getInstance().getTimeInMillis() - 3000;
				// With job updated 1,200 ms ago, the sleep lasts 1,800 ms, after which the search
				// repeats from the same offsets.
				if (job == null) {
					return null;
				} else if (job.getDateLastUpdated() >= threeSecondsAgo) {
					Thread.sleep(job.getDateLastUpdated() - threeSecondsAgo);
				} else if (job.getClip() != null
						&& job.getClip().isClipNotFound()) {
					JobError jobError = jobContext.createRunJobClipNotFoundError(
							job.getClip());
					jobContext.updateJobStatus(job, Job.STATUS_CODE_FAILED,
							null, jobError);
				} else if (job.getClip() != null
						&& !job.getClip().isClipNotFound()
						&& !job.getClip().isMissingMediaPath()
						&& job.getClip().getParams().getStatus().isEmpty()) {
					info("Skipping job '" + job.getDescription() + "' [" + job.getId()
							+ "], related clip [" + job.getClip().getClipID()
							+ "] archive status is empty, job still being queued"
							+ " OR clip archive data corrupt");
					// Only the offset for the matching search advances, so the skipped job is not
					// returned again on this pass.
					if (job.hasHighestPriority()) {
						highestOffset++;
					} else {
						offset++;
					}
				} else {
					lookingForNext = false;
				}
			} while (lookingForNext);
			if (job != null && maxJobsAreRunning() && !job.hasHighestPriority()) {
				job = null;
			}
		}
		return job;
	}

	/**
	 * Allocation and runner registration happen under the jobRunners lock, so isRunningJob() never
	 * sees a job that is half registered.
	 */
	public void runJob(JobContext jobContext, Job job, JobListener jobListener)
			throws Exception {
		if (job != null) {
			debug("runJob", "Trying to allocate job to service: " + job.getId());
			boolean jobSetToRunning = false;
			synchronized (jobRunners) {
				try {
					job.setAllocatedToService(getConfig().getUID());
					// The status moves to running only if it still matches the value read earlier.
					// A false result, or an allocation or service exception, means the job is not
					// started here, and no runner is created.
					jobSetToRunning = jobContext.checkAndUpdateJobStatus(job,
							job.getStatusCode(), Job.STATUS_CODE_RUNNING,
							null, null);
				} catch (JobAllocatedException | ServiceException ex) {
					debug("runJob", "Job [" + job.getId()
							+ "] failed to allocate to service: "
							+ ex.getMessage());
				}
				if (jobSetToRunning) {
					debug("runJob", "Starting job thread...");
					JobRunner jobRunner = new JobRunner(jobContext, job);
					Thread jobRunnerThread =
							new Thread(jobRunner,
									getConfig().getType().toLowerCase()
											+ "-job-runner-" + job.getId());
					jobRunner.thread = jobRunnerThread;
					jobRunners.put(job.getId(), jobRunner);
					// Tracked separately so that this runner is not counted against the
					// concurrency limit.
					if (job.hasHighestPriority()) {
						highestJobRunner = jobRunner;
					}
					jobRunnerThread.start();
					info("Service " + getConfig().getName() + " started job: [" + job.getId()
							+ "] " + job.getDescription()
							+ ", file size = " + Util.readableFileSize(
									job.getJobData().getLong("File size", 0)));
					serviceManager.sendNotification(
							job.getStatusNotificationDetails());
				}
			}
		} else {
			debug("runJob", "No job found to process");
		}
	}

	/**
	 * Returns false only when the cancellable refuses. Otherwise the thread is interrupted and
	 * joined for up to 10 minutes (600,000 ms), and true is returned even if the thread is still
	 * alive afterwards.
	 */
	protected boolean abortJob(JobRunner jobRunner) throws Exception {
		if (jobRunner.cancellable != null) {
			boolean cancelled = jobRunner.cancellable.cancel();
			if (!cancelled) {
				return false;
			}
		}
		if (jobRunner.thread.getState() != Thread.State.TERMINATED) {
			jobRunner.thread.interrupt();
			jobRunner.thread.join(ONE_MINUTE * 10);
		}
		return true;
	}

	/**
	 * Events are dispatched by type string, and unknown types are ignored. When a top-level job
	 * completes or fails while the service is running, the next job is claimed at once, so the
	 * freed slot does not wait for the next loop pass.
	 */
	public void jobProgressChanged(JobContext jobContext, Job job, JobEvent jobEvent)
			throws Exception {
		switch (jobEvent.getEventType()) {
		case "Job update data":
			processJobDataEvent(jobContext, job, jobEvent);
			break;
		case "Job progressed":
			processJobProgressEvent(jobContext, job, jobEvent);
			break;
		case "Job complete":
			processJobCompleteEvent(jobContext, job, jobEvent);
			break;
		case "Job failed":
			processJobFailedEvent(jobContext, job, jobEvent);
			break;
		}
		if (isRunning() && job.getParentJobId() == null &&
				(jobEvent.getEventType().equals("Job complete")
						|| jobEvent.getEventType().equals("Job failed"))) {
			job = getNextJobToProcess(jobContext);
			if (job != null) {
				runJob(jobContext, job, this);
			}
		}
	}

	/**
	 * An empty data map causes no data write. An attached error updates the status message while
	 * keeping the current status code.
	 */
	protected void processJobDataEvent(JobContext jobContext, Job job, JobEvent jobEvent)
			throws Exception {
		if (!jobEvent.getData().isEmpty()) {
			job.updateJobData(jobEvent.getData());
			jobContext.updateJobData(job.getId(), job.getJobData());
		}
		if (jobEvent.getError() != null) {
			info("Updating job [" + job.getId() + "] status with message from "
					+ "data event: " + jobEvent.getError().getMessage());
			jobContext.updateJobStatus(job, job.getStatusCode(), null,
					jobEvent.getError());
		}
	}

	/**
	 * A notification is sent for every progress event. Writes to the job are throttled per runner,
	 * except that 100% is always written. A ConnectException is logged and swallowed; other
	 * exceptions propagate.
	 */
	protected void processJobProgressEvent(JobContext jobContext, Job job, JobEvent jobEvent)
			throws Exception {
		try {
			serviceManager.sendNotification(job.getProgressNotificationDetails(
					jobEvent.getPercentComplete()));
			if (jobRunners.containsKey(job.getId())) {
				JobRunner jobRunner = jobRunners.get(job.getId());
				jobRunner.percentComplete = jobEvent.getPercentComplete();
				if (jobRunner.writePercentCompleteToJob()
						|| jobEvent.getPercentComplete() == 100) {
					jobRunner.percentCompleteLastWrittenToJob =
							System.currentTimeMillis();
					jobContext.updateJobProgress(job,
							jobEvent.getPercentComplete());
				}
			} else {
				jobContext.updateJobProgress(job, jobEvent.getPercentComplete());
			}
			// A running-to-running conditional update is used only to clear the stalled indicator
			// from the status.
			if (job.getStatus().contains("Stalled")) {
				info("Updating job [" + job.getId() + "] running status to clear"
						+ " stalled indicator: " + job.getStatus());
				jobContext.checkAndUpdateJobStatus(job, Job.STATUS_CODE_RUNNING,
						Job.STATUS_CODE_RUNNING, null, null);
			}
		} catch (ConnectException ex) {
			info("Failed to update progress on job [" + job.getId() + "] "
					+ job.getDescription() + " - " + ex.getMessage());
		}
	}

	/**
	 * The finally block removes the runner, the highest-priority slot and the retry timer, and
	 * sends the notification even when the status update fails.
	 */
	protected void processJobCompleteEvent(JobContext jobContext, Job job, JobEvent jobEvent)
			throws Exception {
		final String completeSummary;
		if (job.getParentJobId() != null) {
			completeSummary = " child job complete: [" + job.getParentJobId()
					+ "/" + job.getId() + "] ";
		} else {
			completeSummary = (job.hasChildJobs()  ? " bulk" : "")
					+ " job complete: [" + job.getId() + "] ";
		}
		info("Service " + getConfig().getName() + completeSummary
				+ job.getDescription());
		try {
			if (jobEvent.getError() == null) {
				jobContext.updateJobStatus(job, Job.STATUS_CODE_COMPLETE);
			} else {
				jobContext.updateJobStatus(job, Job.STATUS_CODE_COMPLETE,
						null, jobEvent.getError());
			}
		} finally {
			jobRunners.remove(job.getId());
			if (job.hasHighestPriority()) {
				highestJobRunner = null;
			}
			if (waitingJobTimers != null) waitingJobTimers.remove(job.getId());
			serviceManager.sendNotification(job.getStatusNotificationDetails());
		}
	}

	/**
	 * A fatal error marks the job failed. Any other error puts it back to waiting, and a runner
	 * flagged as timed out replaces the error message with "Timed out". The runner is removed in
	 * the finally block whatever the outcome.
	 */
	protected void processJobFailedEvent(JobContext jobContext, Job job, JobEvent jobEvent)
			throws Exception {
		boolean fatalError = jobEvent.getError().isFatal();
		String retryText = fatalError ? "no retry" : "retry";
		info("Service " + getConfig().getName() + " job failed (" + retryText
				+ ") [" + job.getId() + "] " + job.getDescription() + ": "
				+ jobEvent.getError());
		try {
			if (fatalError) {
				jobContext.updateJobStatus(job, Job.STATUS_CODE_FAILED,
						null, jobEvent.getError());
			} else {
				JobRunner jobRunner = jobRunners.get(job.getId());
				JobError jobError;
				if (jobRunner != null && jobRunner.timedOut) {
					jobError = new JobError("Timed out");
				} else {
					jobError = jobEvent.getError();
				}
				jobContext.updateJobStatus(job, Job.STATUS_CODE_WAITING,
						null, jobError);
				// timed-out jobs get one more retry
				if (job.hasTimedOut()) {
					// With no stored value and numDelayedRetries at 3, "Max retries" becomes 4.
					int maxRetries = job.getJobData().getInt("Max retries",
							getConfig().getNumDelayedRetries());
					info("Service " + getConfig().getName() + " job ["
						+ job.getId() + "] " + job.getDescription()
						+ " waiting for completion - incrementing maxRetries"
						+ " to " + (maxRetries + 1));
					job.getJobData().put("Max retries", (maxRetries + 1));
					jobContext.updateJobData(job.getId(), job.getJobData());
				}
			}
		} finally {
			jobRunners.remove(job.getId());
			if (job.hasHighestPriority()) {
				highestJobRunner = null;
			}
			// Fatal failures, and jobs left at status 5, get no retry timer. Any other failure is
			// scheduled for a delayed retry. Until a loop pass has loaded the timers there are
			// none to change: that pass loads the waiting jobs from the server.
			if (waitingJobTimers != null) {
				if (fatalError) {
					waitingJobTimers.remove(job.getId());
				} else if (job.getStatusCode() == Job.STATUS_CODE_FAILED) {
					waitingJobTimers.remove(job.getId());
				} else {
					updateWaitingJobTimer(job);
				}
			}
			serviceManager.sendNotification(job.getStatusNotificationDetails());
		}
		// Signalled after the finally block, so only when the status update did not throw.
		ServiceEventLatch.get().event(
				ServiceEventLatch.Event.PROCESSED_JOB_FAILED);
	}

	/**
	 * The retry delay is 2 to the power of the retry count, in minutes: 0 or 1 retries give 1 or 2
	 * minutes, and 3 retries give 480,000 ms. A positive maximum caps it, so a cap of 300,000
	 * turns 480,000 into 300,000. Jobs marked as waiting for completion use the separate timeout
	 * cap. The timer is measured from the job's last update time, not from now.
	 */
	private void updateWaitingJobTimer(int jobID, long dateLastUpdated,
			JSONObject jobData) {
		boolean jobHasTimedOut =
				jobData.getString("Waiting for completion", "").equals("yes");
		int maxRetryDelay = jobHasTimedOut ? getConfig().getMaxTimeoutRetryDelay() :
			getConfig().getMaxRetryDelay();
		int numRetries = jobData.getInteger("Number of retries", 0);
		long retryDelay = numRetries == 0 ? ONE_MINUTE :
			(((int) Math.pow(2.0, numRetries)) * ONE_MINUTE);
		if (maxRetryDelay > 0 && retryDelay > maxRetryDelay) {
			retryDelay = maxRetryDelay;
		}
		waitingJobTimers.put(jobID, dateLastUpdated + retryDelay);
	}

	private void updateWaitingJobTimer(Job job) {
		updateWaitingJobTimer(job.getId(), job.getDateLastUpdated(),
				job.getJobData());
	}

	/**
	 * Reads the raw server JSON, so a missing ID or date becomes 0.
	 */
	private void updateWaitingJobTimer(JSONObject jsonJob) {
		updateWaitingJobTimer(jsonJob.getInt("ID", 0),
				jsonJob.getLong("lastModifiedDate", 0),
				jsonJob.getJSONObject("data"));
	}

	/**
	 * Due timers are handled until half of loopDelay has elapsed; with a loopDelay of 20,000 that
	 * is about 10 seconds, and the remaining entries wait for the next pass. Failures on one job
	 * are logged, and the loop moves on to the next.
	 */
	private void updateWaitingJobs(JobContext jobContext) throws Exception {
		debug("updateWaitingJobs", "Updating waiting jobs...");
		long updateStart = System.currentTimeMillis();
		if (waitingJobTimers == null) {
			loadWaitingJobs(jobContext);
		}
		for (Map.Entry<Integer, Long> timerEntry : waitingJobTimers.entrySet()) {
			int jobID = timerEntry.getKey();
			long retryTime = timerEntry.getValue();
			if (System.currentTimeMillis() > (updateStart +
					(serviceConfig.getLoopDelay() / 2))) {
				return;
			}
			if (System.currentTimeMillis() > retryTime) {
				try {
					Job job = jobContext.findJobById(jobID);
					// A job still waiting and ready is re-queued by a conditional status change,
					// and its timer is dropped only if that change succeeds. A job that is not
					// ready gets a result entry and a new timer. A job no longer waiting just
					// loses its timer.
					if (job.getStatusCode() == Job.STATUS_CODE_WAITING) {
						if (job.isReadyToRun()) {
							boolean statusUpdated = jobContext.checkAndUpdateJobStatus(job,
									Job.STATUS_CODE_WAITING, Job.STATUS_CODE_QUEUED,
									null, null);
							if (statusUpdated) {
								waitingJobTimers.remove(job.getId());
								serviceManager.sendNotification(job.getStatusNotificationDetails());
								info("Re-queued waiting job [" + job.getId() + "] "
										+ job.getDescription());
							}
						} else {
							String message = "Retry failed, job not ready to"
									+ " run - " + job.getJobData().getString("notReadyMessage");
							debug("updateWaitingJobs", "Waiting job ["
									+ job.getId() + "] " + message);
							jobContext.addJobResult(job, new JobResult(
									false, message));
							updateWaitingJobTimer(job);
						}
					} else {
						waitingJobTimers.remove(job.getId());
					}
				} catch (Throwable thr) {
					debug("updateWaitingJobs", "Failed to update waiting job ["
							+ jobID + "]: " + thr.getMessage());
					thr.printStackTrace();
				}
			}
		}
	}

	/**
	 * Replaces the map with timers built from the server's list of waiting jobs for this service
	 * type.
	 */
	private void loadWaitingJobs(JobContext jobContext) throws Exception {
		JSONArray waitingJobData = jobContext.findWaitingJobsToProcess(
				getConfig().getType());
		waitingJobTimers = new ConcurrentHashMap<Integer, Long>();
		for (int jobIndex = 0; jobIndex < waitingJobData.size(); jobIndex++) {
			JSONObject jsonJob = waitingJobData.getJsonObject(jobIndex);
			updateWaitingJobTimer(jsonJob);
		}
	}

	/**
	 * Checks the jobs the server lists as running for this service type and UID against the local
	 * runners.
	 */
	private void checkRunningJobs(JobContext jobContext) throws Exception {
		debug("checkRunningJobs", "Checking running jobs [retry running jobs "
				+ "delay = " + Util.formatDuration(getConfig().getRetryRunningJobDelay())
				+ "]...");
		JSONArray jsonJobs = jobContext.findRunningJobsDataToProcess(
				getConfig().getType(), getConfig().getUID());
		debug("checkRunningJobs", "num running jobs = " + jsonJobs.size());
		for (int i = 0; i < jsonJobs.size(); i++) {
			JSONObject jsonJob = jsonJobs.getJsonObject(i);
			int jobID = jsonJob.getInt("ID", 0);
			boolean statusUpdated = false;
			Job job = null;
			try {
				// A job the server lists as running, with no local runner, is moved back to
				// waiting only if it is still running on the server. The finally block then
				// notifies and schedules a retry.
				if (!isRunningJob(jsonJob)) {
					info("Updating job [" + jobID + "] to waiting, job has no "
							+ "job runner: possible unexpected transfer "
							+ "failure");
					job = jobContext.findJobById(jobID);
					statusUpdated = jobContext.checkAndUpdateJobStatus(job,
							Job.STATUS_CODE_RUNNING, Job.STATUS_CODE_WAITING,
							null, new JobError("Unexpected transfer failure"));
				} else {
					long jobDateLastUpdated = jsonJob.getLong("lastModifiedDate", 0);
					// A job not updated within the retry-running delay is flagged as timed out, a
					// thread dump is taken, and the job is aborted.
					if (getConfig().forceTimeoutInactiveJobs() &&
							System.currentTimeMillis() > (jobDateLastUpdated +
									getConfig().getRetryRunningJobDelay())) {
						Integer clipID = jsonJob.getInteger("clipID");
						info("Updating job [" + jobID + "] to waiting: timed out"
								+ (clipID != null ? ", for clip: " + clipID : ""));
						dumpThreads();
						job = jobContext.findJobById(jobID);
						JobRunner jobRunner = jobRunners.get(job.getId());
						jobRunner.timedOut = true;
						boolean aborted = abortJob(jobRunner);
						if (!aborted) {
							debug("checkRunningJobs", "Failed to abort running "
									+ "job [" + jobID + "], for clip: " + clipID);
						} else if (jobRunners.containsKey(job.getId())) {
							if (jobRunner.timedOut) {
								debug("checkRunningJobs", "Calling "
										+ "processJobFailedEvent()");
								processJobFailedEvent(jobContext, job, new JobEvent(
										new JobError("Timed out")));
							}
						}
					} else if (System.currentTimeMillis() > (jobDateLastUpdated + jobDumpPeriod)
							&& jobRunners.containsKey(jobID)
							&& jobRunners.get(jobID).percentComplete > 0
							&& !jobRunners.get(jobID).threadsDumped) {
						info("Service " + getConfig().getName() + " job transfer not updated for "
								+ Util.formatDuration(jobDumpPeriod) + " [" + jobID + "] "
								+ jsonJob.getString("description", ""));
						dumpThreads();
						jobRunners.get(jobID).threadsDumped = true;
					}
				}
			} catch (Throwable thr) {
				debug("checkRunningJobs", "Failed to update running job ["
						+ jobID + "]: " + thr.getMessage());
				thr.printStackTrace();
			} finally {
				// Only the no-runner branch sets statusUpdated, so only that path notifies and
				// schedules a retry here.
				if (job != null && statusUpdated) {
					serviceManager.sendNotification(
							job.getStatusNotificationDetails());
					updateWaitingJobTimer(job);
				}
			}
		}
	}

	/**
	 * Reloads the config. When not stopping, a pausing service is moved to paused. An initialised
	 * service is verified and reloaded, then set online if the loop thread exists and the config
	 * says running; otherwise its code is kept, with empty status data.
	 */
	private void reload() throws Exception {
		JSONObject statusData = new JSONObject();
		load();
		if (!getConfig().isStopping()) {
			if (getConfig().isPausing()) {
				info("Pausing service " + getConfig().getName());
				setStatus(ServiceStatus.CODE_PAUSED);
			} else {
				try {
					if (isInitialised()) {
						debug("reload", "Verifying service...");
						verifyService();
						load();
						int statusCode = processor != null && isRunning() ? ServiceStatus.CODE_ONLINE :
								getConfig().getStatus().getCode();
						setStatus(getConfig().getStatus().getCode(), statusCode,
								statusData);
					}
				} catch (ServiceException ex) {
					debug("reload", "Reload failed - " + ex.getMessage());
					ex.printStackTrace();
					load();
					int statusCode = isRunning() ? ServiceStatus.CODE_RUNNING :
							getConfig().getStatus().getCode();
					statusData.put("Error", ex.getMessage() != null
							? ex.getMessage() : "Error unknown");
					setStatus(null, statusCode, statusData);
					throw new ServiceException(ex.getMessage()
							+ " (reload failed)", ex);
				}
			}
		}
	}

	/**
	 * The server returns the updated config, and it replaces the local one, so later status checks
	 * read the new code.
	 */
	protected void setStatus(Integer currentStatusCode, Integer newStatusCode,
			JSONObject statusData) throws Exception {
		ServiceContext serviceContext = new ServiceContext(getCatDVapi());
		ServiceConfig updatedConfig = serviceContext.updateServiceStatus(
				getConfig(), currentStatusCode, newStatusCode, statusData);
		setConfig(updatedConfig);
	}

	protected void setStatus(int statusCode) throws Exception {
		ServiceContext serviceContext = new ServiceContext(getCatDVapi());
		ServiceConfig updatedConfig = serviceContext.updateServiceStatus(
				getConfig(), statusCode);
		setConfig(updatedConfig);
	}

	/**
	 * True only when the server reports the job as running or waiting and a local runner exists.
	 * The check is made under the jobRunners lock used by runJob().
	 */
	public boolean isRunningJob(JSONObject jsonJob) {
		boolean running;
		synchronized(jobRunners) {
			int jobID = jsonJob.getInt("ID", 0);
			int statusCode = jsonJob.getInteger("statusCode");
			running = (statusCode == Job.STATUS_CODE_RUNNING
					|| statusCode == Job.STATUS_CODE_WAITING)
					&& jobRunners.containsKey(jobID);
		}
		return running;
	}

	/**
	 * For example, with a limit of 2 and three runners, one of them highest priority, the count is
	 * 2 and the result is true.
	 */
	public boolean maxJobsAreRunning() {
		return getNumJobsRunningInService() >= serviceConfig
				.getConcurrentJobLimit();
	}

	protected int getNumJobsRunningInService() {
		return jobRunners.size() - (highestJobRunner != null ? 1 : 0);
	}

	/**
	 * Creates the client lazily. When no loop thread exists and the client has been idle for
	 * apiTimeout or longer (for example 61,000 ms against 60,000), it logs off and creates a new
	 * one. Every call records the time of use.
	 */
	protected RestAPI getCatDVapi() throws Exception {
		if (catDVapi == null) {
			catDVapi = serviceManager.createRestAPI();
		} else if (processor == null && System.currentTimeMillis() - apiLastUsed
				>= apiTimeout) {
			try {
				catDVapi.logoff();
			} catch (RestAPIAuthException ex) {
				// ignore
			}
			catDVapi = serviceManager.createRestAPI();
		}
		apiLastUsed = System.currentTimeMillis();
		return catDVapi;
	}

	protected void debug(String message) {
		serviceConfig.debug(message);
	}

	/**
	 * Tags the message with the runtime subclass's simple name as the source.
	 */
	protected void debug(String methodName, String message) {
		serviceConfig.debug(this.getClass().getSimpleName(), methodName,
				message);
	}

	protected void info(String message) {
		serviceConfig.info(message);
	}

	/**
	 * Writes information on every thread to standard output between two log markers.
	 */
	protected void dumpThreads() {
		info("Thread dump - start ========================================================");
		ReflectionUtils.printThreadInfo(
				new PrintWriter(System.out), "");
		info("Thread dump - end ==========================================================");
	}
}
