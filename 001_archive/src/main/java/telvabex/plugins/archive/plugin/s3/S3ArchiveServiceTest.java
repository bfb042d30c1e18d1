package telvabex.plugins.archive.plugin.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyInt;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

import telvabex.plugins.archive.job.ArchiveJobContext;
import telvabex.plugins.archive.job.TestArchiveJobContext;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestCase;
import telvabex.plugins.archive.plugin.test.ArchivePluginTestHelper;
import telvabex.plugins.archive.plugin.test.MockClientContext;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobContextFactory;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobImpl;
import telvabex.plugins.job.JobListener;
import telvabex.plugins.service.MockClip;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServiceState;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Unit tests for S3ArchiveService
 */
public class S3ArchiveServiceTest extends ArchivePluginTestCase {

	/**
	 * Created lazily by getTestHelper, once per test instance.
	 */
	private S3PluginTestHelper testHelper = null;

	private MockJobContextFactory mockJobContextFactory;
	/**
	 * Shared with the factory's createJobContext so every context it hands out is the same mock.
	 * Reset before each test.
	 */
	private ArchiveJobContext mockJobContext;
	
    @BeforeAll
    public static void oneTimeSetUp() throws Exception {
    	ArchivePluginTestCase.oneTimeSetUp();
    	S3PluginTestHelper.init();
        // jobContext and serviceConfig are static state from the base test case, set up once for
        // all tests in this class.
        jobContext = new TestArchiveJobContext(catDVapi, serviceConfig);
    }

    @BeforeEach
	public void setUp() throws Exception {
    	context = new MockClientContext();
    	// Cleared so a new mock context and a new factory are built per test. Captured calls
    	// therefore do not carry over between tests.
    	mockJobContextFactory = null;
    	mockJobContext = null;
    	
    	// Ensure service initial state is running...
    	System.clearProperty("catdv.test.archive.initial_service_status");
    }

	public ArchivePluginTestHelper getTestHelper() {
		if (testHelper == null)
			testHelper = new S3PluginTestHelper();
		
		return testHelper;
	}

	/**
	 * Tests the selection of the next job to process.
	 * 
	 * Several different jobs are queued to check the order they are run.
	 */
	@Test
	public void testHighestPriorityLane() throws Exception {
		
		// Given a mock service type
		String serviceType = getTestHelper().getServiceType();
		
    	// With a list of mock jobs to run...
		Queue<Job> jobQueue = new LinkedList<>();
		// Job IDs equal clip IDs. Priority 4 marks a purge, which TestJob finishes at once; any
		// other priority runs until interrupted.
		jobQueue.add(new TestJob(serviceType, "Move", 1, 1));
		jobQueue.add(new TestJob(serviceType, "Move", 2, 1));
		jobQueue.add(new TestJob(serviceType, "Restore", 3, 2));
		jobQueue.add(new TestJob(serviceType, "Move", 4, 1));
		jobQueue.add(new TestJob(serviceType, "Restore", 5, 2));
		jobQueue.add(new TestJob(serviceType, "Move", 6, 1));
		jobQueue.add(new TestJob(serviceType, "Purge", 7, 4));
		jobQueue.add(new TestJob(serviceType, "Purge", 8, 4));
		jobQueue.add(new TestJob(serviceType, "Purge", 9, 4));
		jobQueue.add(new TestJob(serviceType, "Restore", 10, 2));
		jobQueue.add(new TestJob(serviceType, "Purge", 11, 4));
		jobQueue.add(new TestJob(serviceType, "Purge", 12, 4));
		// Clip 10 is queued three times: restore at priority 2, restore at priority 3, then purge.
		// Only one 10 is expected, in the purge's queue position between 14 and 15.
		jobQueue.add(new TestJob(serviceType, "Restore", 10, 3));	// Test restore same clip twice
		jobQueue.add(new TestJob(serviceType, "Purge", 13, 4));
		jobQueue.add(new TestJob(serviceType, "Purge", 14, 4));	// Test purge
		jobQueue.add(new TestJob(serviceType, "Purge", 10, 4));	// Test purge after restore
		jobQueue.add(new TestJob(serviceType, "Purge", 15, 4));

		Thread.sleep(3000);
		
		// Given an authenticated session
		givenServiceExistsWithAccount(getTestHelper().getDefaultAccount().getAsJSONObject());
		
		// Given the delays in the archive plugin have been reduced to make the unit tests run faster
		givenServiceDelaysReduced();

		// Given the archive is online
		givenArchiveIsOnline();

		// Given the plugin is initialised with a specified priority configuration, under normal conditions (not paused, archive bandwidth ok)
		// TODO Also supply a config object with the priorities
		givenPluginIsInitialised(36);
		
		// Given that the jobs to run are supplied by a mock job context returning the jobs in the order above
		givenJobQueueSimulatedWith(jobQueue);
		
		// Given that unit testing will not pause the service
		givenServiceIsNotPaused();

		// When the service runs until there are no more jobs queued to run for the service type
		whenThereAreNoMoreJobsQueued();
		
		// Then the next job may be chosen even if it conflicts with a previous running purge, as it won't purge clips in the archive and there is no saturation...
		// And the job order should be of increasing IDs, limited by the saturation only where the priority is limited to be lower than the specified saturation priority
		thenJobsSetToRunningAre(new int[] { 1, 2, 3, 4, 7, 8, 9, 11, 12, 13, 14, 10, 15 });
		
	}
	
	/**
	 * Type key of the native implementation. The existing factory is removed first so the mock
	 * factory serves job contexts for that type.
	 */
	private void givenJobQueueSimulatedWith(Queue<Job> jobQueue) {
		String serviceType = new NativeS3Implementation().getType();
		JobContextFactoryRegistry.deregister(serviceType);
		mockJobContextFactory = new MockJobContextFactory(jobQueue);
		JobContextFactoryRegistry.register(serviceType, mockJobContextFactory);
	}

	/**
	 * Polls once a second until the queue is drained or 20 s have passed. On timeout it returns
	 * without failing; the job-order check then fails instead.
	 */
	private void whenThereAreNoMoreJobsQueued() {
		long startTime = System.currentTimeMillis();
		long elapsedTime;
		
		// TODO test the case with multiple lanes, so that the lanes can fill faster than they are emptied
		
		do
		{
			try {
				Thread.sleep(1000);
			}
			catch (Exception ex) {}
			elapsedTime = System.currentTimeMillis() - startTime;
		}
		while (mockJobContextFactory.hasMoreJobsToProcess() && elapsedTime < 20000);
	}

	private void thenJobsSetToRunningAre(int[] expectedJobIDs) {
		mockJobContextFactory.verifyJobsSetToRunning(expectedJobIDs);
	}

	/**
	 * Factory for a mock archive job context that intercepts the calls made when running each job
	 *
	 */
	private class MockJobContextFactory implements JobContextFactory {

		private final Queue<Job> jobQueue;
		private final ArgumentCaptor<Job> updateJobStatusJobCaptor = ArgumentCaptor.forClass(Job.class);
		private final ArgumentCaptor<Integer> updateJobStatusStatusCaptor = ArgumentCaptor.forClass(Integer.class);

		public MockJobContextFactory(Queue<Job> jobQueue) {
			this.jobQueue = jobQueue;
		}
		
		/**
		 * Builds one Mockito mock on first call and returns it from then on. The captors therefore
		 * record calls from every context handed out.
		 */
		public JobContext createJobContext(RestAPI catDVapi, ServiceConfig serviceConfig) throws Exception {

			// Reuse the mock context once it has been created
			if (mockJobContext != null)
				return mockJobContext;
			
			// Stubs below make findNextJobToProcess the only source of jobs. Running and waiting
			// job lookups return empty arrays, and a lookup by ID throws.
			mockJobContext = mock(ArchiveJobContext.class);

			// It will record what jobs ran
			doReturn(true).when(mockJobContext).checkAndUpdateJobStatus(updateJobStatusJobCaptor.capture(), 
																		eq(1), updateJobStatusStatusCaptor.capture(), 
																		(String) eq(null), (JobError) eq(null));
			// Any other ArchiveJobContext method not stubbed here returns Mockito defaults, e.g.
			// false or null.
			doReturn(true).when(mockJobContext).updateJobStatus(any(), anyInt());
			doReturn(true).when(mockJobContext).updateJobData(anyInt(), any());
		    doNothing().when(mockJobContext).updateJobProgress(any(), anyInt());
		    doReturn(true).when(mockJobContext).addJobResult(any(), any());
		    doThrow(new Exception("Unexpected call to findJobByID")).when(mockJobContext).findJobById(anyInt());
			doReturn(new JSONArray()).when(mockJobContext).findRunningJobsDataToProcess(anyString(), anyString());
			doReturn(new JSONArray()).when(mockJobContext).findWaitingJobsToProcess(anyString());

			// Log interceptors - just dumps them to the log
			doAnswer(new Answer<Void>() {
				@Override
				public Void answer(InvocationOnMock invocation) throws Throwable {
					serviceConfig.info(invocation.getArgument(0));
					return null;
				}}).when(mockJobContext).info(anyString());
			
			doAnswer(new Answer<Void>() {
				@Override
				public Void answer(InvocationOnMock invocation) throws Throwable {
					serviceConfig.debug(invocation.getArgument(0), invocation.getArgument(1), invocation.getArgument(2));
					return null;
				}})
				.when(mockJobContext).debug(anyString(), anyString(), anyString());

			// Finds the next job for the priority lane
			doAnswer(new Answer<Job>() {
				// Takes jobs in queue order and returns null once empty, meaning no job is
				// available.
				@Override
				public Job answer(InvocationOnMock invocation) throws Throwable {
					if (!jobQueue.isEmpty())
						return jobQueue.remove();
					else 
						return null;
				}}).when(mockJobContext).findNextJobToProcess(anyString(), anyInt());
			
			return mockJobContext;
		}

		public boolean hasMoreJobsToProcess() {
			return !jobQueue.isEmpty();
		}

		/**
		 * Captured values are in call order. The count must match and every captured status must
		 * be 2, the running code.
		 */
		public void verifyJobsSetToRunning(int[] expectedJobIDs) {
			List<Job> jobs = updateJobStatusJobCaptor.getAllValues();
			List<Integer> statusCodes = updateJobStatusStatusCaptor.getAllValues();
			assertEquals(expectedJobIDs.length, jobs.size());
			for (int i = 0; i < expectedJobIDs.length; i++) {
				assertEquals(expectedJobIDs[i], jobs.get(i).getId(), "Job ID correct for update job status " + i);
				assertEquals(2, statusCodes.get(i), "Status code running for update job status" + i);
			}
		}

	}
	
	
	/**
	 * Mock job for testing the behaviour of the service.
	 * Purge jobs (priority 4) send a job completed event after a short wait; other jobs run indefinitely.
	 *
	 */
	private static class TestJob extends JobImpl {
		
		/**
		 * Description reads e.g. "Move job for clip 4". Status is the job type plus "Queued", e.g.
		 * "PurgeQueued".
		 */
		TestJob(String serviceType, String jobType, Integer clipID, int priority) {
			super(jobType, jobType + " job for clip " + clipID, 0, clipID, null);
			this.id = clipID;
			this.clip = new MockClip("/path/to/" + clipID, clipID, clipID, "Clip " + clipID, serviceType);
			this.clip.getParams().setStatus(jobType + "Queued");
			this.setPriority(priority);
		}

		@Override
		public void run(JobContext jobContext, JobListener jobListener, ServiceState serviceState) {
			jobContext.debug("TestJob", "run", getDescription());
			try {
				// Decided by priority, not job type. A purge queued with another priority would
				// never finish.
				if (getPriority() == 4) {
					// Finish purge immediately
					Thread.sleep(20);
					jobListener.jobProgressChanged(jobContext, this, new JobEvent("Job complete"));
				}
				else {
					// Other jobs run indefinitely...
					while (true)
						Thread.sleep(200);
				}
			}
			catch (Exception ex) {
				// An interrupt while sleeping ends the endless loop and is printed here rather
				// than rethrown.
				ex.printStackTrace();
			}
		}

		@Override
		public String getServiceType() {
			// Service type comes from the mock clip, i.e. the serviceType given to the
			// constructor.
			return getClip().getParams().getServiceType();
		}
		
		@Override
		public String getProgressMessage(int percentProgress) {
			// Not required for test
			return "";
		}

		@Override
		public JSONObject getProgressNotificationDetails(int percentComplete) {
			// Not required for test
			return new JSONObject();
		}

		@Override
		public JSONObject getStatusNotificationDetails() {
			// Not required for test
			return new JSONObject();
		}
		
	}




}
