/*
 * Collects the outcome of a job operation: a fixed success flag, the jobs created, a growing list
 * of errors and counters for matching, succeeded and duplicate clips. The convenience constructors
 * all end in the four-argument one, which copies the errors, and callers can then add errors and
 * adjust counters through the setters. getErrorsAsString turns the errors into text, optionally
 * word-wrapped, and getAsJSONObject serializes the counters and each error's own JSON form.
 */
package telvabex.plugins.job;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.text.WordUtils;

import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Represents the result of a job operation.
 */
public class OperationResult
{
	private final boolean success;
	private final List<JobError> errors;
	private final List<Job> jobs;

	/**
	 * Stays 0 unless setNumMatchingClips is called or the error-array constructor derives it;
	 * numDuplicates likewise stays 0 until set.
	 */
	private int numMatchingClips = 0;
	private int numSucceeded;
	private int numDuplicates = 0;

	public OperationResult(boolean success, int numSucceeded, JobError error)
	{
		this(success, new ArrayList<Job>(), numSucceeded, Collections.singletonList(error));
	}
	public OperationResult(boolean success, int numSucceeded, List<JobError> errors)
	{
		this(success, new ArrayList<Job>(), numSucceeded, errors);
	}
	public OperationResult(int numSucceeded, JobError[] errors)
	{
		// Success means at least one clip succeeded. For example, 3 succeeded plus 2 errors gives
		// 5 matching clips.
		this(numSucceeded > 0, new ArrayList<Job>(), numSucceeded, Arrays.asList(errors));
		// every clip either succeeded or produced an error
		this.numMatchingClips = numSucceeded + errors.length;
	}

	/**
	 * The jobs list is stored and returned as given. The errors are copied into a list of this
	 * result's own, so addErrors can add to it whatever list was passed.
	 */
	public OperationResult(boolean success, List<Job> jobs, int numSucceeded, List<JobError> errors)
	{
		this.success = success;
		this.jobs = jobs;
		this.numSucceeded = numSucceeded;
		this.errors = new ArrayList<>(errors);
	}

	public boolean getSuccess()
	{
		return success;
	}

	public List<Integer> getJobIDs()
	{
		// Maps each job to its ID in list order, so the result lines up index for index with
		// getJobs.
		return jobs.stream().map(Job::getId).collect(Collectors.toList());
	}

	public List<Job> getJobs()
	{
		return jobs;
	}

	public void setNumMatchingClips(int numMatchingClips)
	{
		this.numMatchingClips = numMatchingClips;
	}

	public int getNumMatchingClips()
	{
		return numMatchingClips;
	}

	public void setNumDuplicates(int numDuplicates)
	{
		this.numDuplicates = numDuplicates;
	}

	public int getNumDuplicates()
	{
		return numDuplicates;
	}

	public void setNumSucceeded(int numSucceeded)
	{
		this.numSucceeded = numSucceeded;
	}

	public int getNumSucceeded()
	{
		return numSucceeded;
	}

	public void addErrors(List<JobError> additionalErrors)
	{
		errors.addAll(additionalErrors);
	}

	public boolean hasErrors()
	{
		return !errors.isEmpty();
	}

	public boolean hasErrorWithDetail(String name, String value)
	{
		for (JobError error : errors)
		{
			// A detail stored under this name must be a non-null String, or the equals
			// call throws.
			if (error.getDetails().containsKey(name)
				&& error.getDetails().get(name).equals(value))
			{
				return true;
			}
		}
		return false;
	}

	public List<JobError> getErrors()
	{
		return errors;
	}

	public boolean isRetryable()
	{
		// True when at least one error is not fatal. With no errors allMatch is true, so an empty
		// result counts as not retryable; errors [fatal, non-fatal] make allMatch false and so
		// give true.
		return !errors.stream().allMatch(JobError::isFatal);
	}

	public String getErrorsAsString()
	{
		return getErrorsAsString(0);
	}

	public String getErrorsAsString(int errorWrapLength)
	{
		List<String> lines;
		// Each message is split on newlines and every piece is wrapped to the given width. A piece
		// that begins with five spaces is prefixed with five spaces again, which indents only the
		// first line of its wrapped text.
		if (errorWrapLength > 0) {
			lines = errors.stream()
				.flatMap(e -> Arrays.stream(e.getMessage().split("\n")))
				.map(message -> {
					boolean indented = message.startsWith("     ");
					String wrapped = WordUtils.wrap(message, errorWrapLength);
					return indented? "     " + wrapped : wrapped;
				})
				.collect(Collectors.toList());
		} else {
			// Zero or a negative width leaves each message whole, any embedded newlines included.
			lines = errors.stream()
				.map(JobError::getMessage)
				.collect(Collectors.toList());
		}

		return String.join("\n", lines);
	}

	/**
	 * The jobs list is not written; the errors array holds each error's own JSON object in list
	 * order.
	 */
	public JSONObject getAsJSONObject(){
		JSONObject jsonArchiveResult = new JSONObject();
		JSONArray jsonErrors = new JSONArray();
		jsonArchiveResult.put("success", this.getSuccess());
		jsonArchiveResult.put("numMatchingClips", this.getNumMatchingClips());
		jsonArchiveResult.put("numSucceeded", this.getNumSucceeded());
		jsonArchiveResult.put("numDuplicates", this.getNumDuplicates());
		for(JobError jobError: this.getErrors()){
			JSONObject jsonError = jobError.getAsJSONObject();
			jsonErrors.add(jsonError);
		}
		jsonArchiveResult.put("errors", jsonErrors);
		return jsonArchiveResult;
	}
}
