/*
 * Carries one update to a JobListener: an event type, a JSON data object, a percentage and an
 * optional JobError. Constructors pick the type from their arguments. A percentage alone gives
 * JOB_PROGRESSED, data alone or with an error gives JOB_UPDATE_DATA, and an error alone gives
 * JOB_FAILED; the other constructors take the type explicitly.
 */
package telvabex.plugins.job;

import telvabex.plugins.shared.rest.serialization.JSONObject;

public class JobEvent {

	public static final String JOB_PROGRESSED = "Job progressed";
	public static final String JOB_UPDATE_DATA = "Job update data";
	public static final String JOB_UPDATE_CLIP_PARAMS = "Job update clip params";
	public static final String JOB_COMPLETE = "Job complete";
	public static final String JOB_FAILED = "Job failed";

	private String eventType;
	/**
	 * Starts empty so getData and toString work for events built without data; constructors that
	 * take data replace it.
	 */
	private JSONObject data = new JSONObject();
	private int percentComplete = 0;
	private JobError error = null;

	public String toString() {
		return eventType + ", " + data.toString() + ", " + percentComplete +
			(error != null ? ", " + error.getMessage() : "");
	}

	public JobEvent(String eventType) {
		this.eventType = eventType;
	}

	public JobEvent(String eventType, JobError error) {
		this.eventType = eventType;
		this.error = error;
	}

	public JobEvent(int percentComplete) {
		this.eventType = JOB_PROGRESSED;
		this.percentComplete = percentComplete;
	}

	public JobEvent(JSONObject data) {
		this.eventType = JOB_UPDATE_DATA;
		this.data = data;
	}

	public JobEvent(JSONObject data, JobError error) {
		this.eventType = JOB_UPDATE_DATA;
		this.data = data;
		this.error = error;
	}

	public JobEvent(String eventType, JSONObject data) {
		this.eventType = eventType;
		this.data = data;
	}

	public JobEvent(JobError error) {
		this.eventType = JOB_FAILED;
		this.error = error;
	}

	public String getEventType() {
		return eventType;
	}

	@Deprecated
	public void setData(String key, Object value) {
		data.put(key, value);
	}

	public JSONObject getData() {
		return data;
	}

	public int getPercentComplete() {
		return percentComplete;
	}

	public JobError getError() {
		return error;
	}
}
