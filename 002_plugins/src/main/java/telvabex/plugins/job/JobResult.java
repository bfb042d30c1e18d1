package telvabex.plugins.job;

/**
 * One stored outcome of a job run. A new result has id 0 until the server assigns one; the output
 * is never null.
 */
public class JobResult {
	private int id;
	private boolean succeeded;
	private String output;
	private long timestamp;

	public JobResult(boolean succeeded, String output) {
		this(0, succeeded, output, System.currentTimeMillis());
	}

	public JobResult(int id, boolean succeeded, String output, long timestamp) {
		this.id = id;
		this.succeeded = succeeded;
		this.output = output != null ? output : "";
		this.timestamp = timestamp;
	}

	public int getId() {
		return id;
	}

	public boolean getSucceeded() {
		return succeeded;
	}

	public String getOutput() {
		return output;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
