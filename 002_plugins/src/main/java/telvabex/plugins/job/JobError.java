/*
 * Describes why a job or clip failed or was skipped. It is built from a plain message, a
 * throwable, or a numeric code whose default message comes from a fixed table. Besides the
 * message, it carries a fatal flag, per-child error messages keyed by integer, a
 * cascade-to-children flag, string details and an optional preset output text. getOutput gives log
 * text that includes any stack trace, and getAsJSONObject gives the code, message and details for
 * serialization. Subclasses can reword the message through the protected fields and the
 * overridable getters.
 */
package telvabex.plugins.job;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import telvabex.plugins.service.FatalServiceException;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.StringUtils;

public class JobError {
	public static final int ERROR_NONE = 0;
	public static final int ERROR_UNKNOWN = 1;
	public static final int ERROR_NO_MEDIA_PATH = 2;
	public static final int ERROR_MEDIA_FILE_OFFLINE = 3;
	public static final int ERROR_MEDIA_FILE_HAS_OUTSTANDING_JOB = 4;
	public static final int ERROR_SKIPPED_AS_FILE_EXISTS = 5;
	public static final int ERROR_MEDIA_FILE_UPDATED = 6;
	public static final int ERROR_DIRECTORY_NOT_EMPTY = 7;
	public static final int ERROR_DIRECTORY_DELETE_FAILED = 8;
	public static final int ERROR_SKIPPED_AS_JOB_PENDING = 10;
	public static final int ERROR_SKIPPED_AS_CLIP_NOT_FOUND = 11;
	public static final int ERROR_DELETE_FILE_FAILED = 12;
	public static final int ERROR_DELETE_FILE_NOT_AUTHORIZED = 13;
	public static final int ERROR_SKIPPED_AS_DELETE_PROHIBITED = 14;
	public static final int ERROR_JOB_ALLOCATED_TO_SERVICE = 15;
	public static final int ERROR_METACLIP_SIZE_THRESHOLD_EXCEEDED = 16;
	public static final int ERROR_RUN_JOB_CLIP_NOT_FOUND = 17;
	public static final int ERROR_RUN_JOB_CLIP_MISSING_MEDIA_PATH = 18;
	public static final int ERROR_EXCLUDED_FROM_BATCH = 19;
	public static final int ERROR_FILE_NOT_READABLE = 20;
	public static final int ERROR_SKIPPED_AS_LIGHTWEIGHT_NOT_SUPPORTED = 120;

	/**
	 * Immutable table of default messages. Codes without an entry, such as ERROR_NONE or 9, yield
	 * an empty message through getMessageForCode.
	 */
	private static final java.util.Map<Integer, String> messagesForCodes = Map.ofEntries(
		Map.entry(ERROR_UNKNOWN, "unexpected error"),
		Map.entry(ERROR_NO_MEDIA_PATH, "excluded, has no media path"),
		Map.entry(ERROR_MEDIA_FILE_OFFLINE, "is offline"),
		Map.entry(ERROR_MEDIA_FILE_HAS_OUTSTANDING_JOB, "has outstanding job"),
		Map.entry(ERROR_SKIPPED_AS_FILE_EXISTS, "file exists"),
		Map.entry(ERROR_MEDIA_FILE_UPDATED, "file updated"),
		Map.entry(ERROR_DIRECTORY_NOT_EMPTY, "directory not empty"),
		Map.entry(ERROR_DIRECTORY_DELETE_FAILED, "delete directory failed"),
		Map.entry(ERROR_SKIPPED_AS_JOB_PENDING, "already pending"),
		Map.entry(ERROR_SKIPPED_AS_CLIP_NOT_FOUND, "excluded, no clip found"),
		Map.entry(ERROR_DELETE_FILE_FAILED, "delete file failed"),
		Map.entry(ERROR_DELETE_FILE_NOT_AUTHORIZED, "not authorized to delete file"),
		Map.entry(ERROR_SKIPPED_AS_DELETE_PROHIBITED, "delete file is prohibited"),
		Map.entry(ERROR_JOB_ALLOCATED_TO_SERVICE, "job is already allocated to a service"),
		Map.entry(ERROR_METACLIP_SIZE_THRESHOLD_EXCEEDED, "clip size exceeds supported threshold"),
		Map.entry(ERROR_RUN_JOB_CLIP_NOT_FOUND, "not found"),
		Map.entry(ERROR_RUN_JOB_CLIP_MISSING_MEDIA_PATH, "missing media path"),
		Map.entry(ERROR_EXCLUDED_FROM_BATCH, "excluded"),
		Map.entry(ERROR_FILE_NOT_READABLE, "file not readable"),
		Map.entry(ERROR_SKIPPED_AS_LIGHTWEIGHT_NOT_SUPPORTED, "lightweight clips not supported")
	);

	/**
	 * The fatal flag is set after construction and the code stays null, so isSkipped returns
	 * false.
	 */
	public static JobError createFatal(String message) {
		JobError jobError = new JobError(message);
		jobError.fatal = true;
		return jobError;
	}

	/**
	 * Null for errors built from a message or a throwable; only the protected code constructors
	 * set it.
	 */
	private Integer code = null;
	private Throwable thr = null;
	private String output = null;
	private boolean fatal = false;
	private Map<Integer, String> childErrors = new HashMap<>();
	private boolean cascadeToChildren = true;

	protected String message = "";
	protected Map<String, String> details;

	public JobError(String message) {
		this.message = message;
		details = new HashMap<>();
	}

	public JobError(Throwable thr) {
		setThrowable(thr);
	}

	/**
	 * The fatal flag stays false here, even for a FatalServiceException. For example, "Upload"
	 * with a thrown "timeout" gives "Upload: timeout".
	 */
	public JobError(String message, Throwable thr) {
		this.thr = thr;
		this.message = message + ": " + thr.getMessage();
		details = new HashMap<>();
	}

	protected JobError(Integer code) {
		this.code = code;
		this.message = getMessageForCode(code);
		details = new HashMap<>();
		// A missing media path and an updated media file are the only codes treated as fatal on
		// construction.
		if (code == JobError.ERROR_NO_MEDIA_PATH || code == JobError.ERROR_MEDIA_FILE_UPDATED)
			fatal = true;
	}

	protected JobError(Integer code, String message) {
		this.code = code;
		this.message = message;
		details = new HashMap<>();
		if (code == JobError.ERROR_NO_MEDIA_PATH || code == JobError.ERROR_MEDIA_FILE_UPDATED)
			fatal = true;
	}

	/**
	 * A message that is null, empty or the literal "null" falls back to the class's simple name.
	 * IOException subclasses get their type appended unless it already appears in the text: a
	 * FileNotFoundException with "clip.mov" becomes "clip.mov [FileNotFoundException]", while a
	 * plain IOException is left as is.
	 */
	protected void setThrowable(Throwable thr) {
		this.thr = thr;
		// Use short message (no exception type) unless message null or blank.
		this.message = (thr.getMessage() == null || thr.getMessage().isEmpty() || thr.getMessage().equals("null") ?
			thr.getClass().getSimpleName() : thr.getMessage());
		 // Append exception type when base exception class is IOException.
		if (thr instanceof IOException && !message.contains(thr.getClass().getSimpleName()) &&
				!thr.getClass().getSimpleName().equals("IOException")) { // i.e. IOException is enough
			message += " [" + thr.getClass().getSimpleName() + "]";
		}
		// Replaces any earlier fatal flag; only a FatalServiceException, including its subclasses,
		// makes the error fatal.
		fatal = (thr instanceof FatalServiceException);
		details = new HashMap<>();
	}

	public void addMessagePrefix(String prefix) {
		// Adds the comma separator only when a message exists. Prefix "Clip 3" on "is offline"
		// gives "Clip 3, is offline", and on "" gives just "Clip 3".
		message = prefix + (message.isEmpty() ? "" : ", ") + message;
	}

	protected String getMessageForCode(Integer code) {
		return messagesForCodes.getOrDefault(code, "");
	}

	public String getMessage() {
		return message;
	}

	public String getMessageNoContext() {
		return getMessage();
	}

	public String getClipStatusMessage() {
		return getMessage();
	}

	public Integer getCode() {
		return code;
	}

	public Throwable getThrowable() {
		return thr;
	}

	public void isFatal(boolean fatal) {
		this.fatal = fatal;
	}

	public boolean isFatal() {
		return fatal;
	}

	/**
	 * Only the four skip codes count as skipped; every other code, and a null code, counts as a
	 * real error.
	 */
	public boolean isSkipped() {
		if (code == null)
			return  false;
		return code == ERROR_SKIPPED_AS_FILE_EXISTS || code == ERROR_SKIPPED_AS_JOB_PENDING ||
				code == ERROR_SKIPPED_AS_CLIP_NOT_FOUND || code == ERROR_SKIPPED_AS_LIGHTWEIGHT_NOT_SUPPORTED;
	}

	public void cascadeToChildren(boolean cascade) {
		this.cascadeToChildren = cascade;
	}

	public boolean cascadeToChildren() {
		return this.cascadeToChildren;
	}

	public void setChildErrors(Map<Integer, String> childErrors) {
		this.childErrors = childErrors;
	}

	public Map<Integer, String> getChildErrors() {
		return childErrors;
	}

	public Map<String, String> getDetails() {
		return details;
	}

	/**
	 * A missing key reads as an empty string, not null.
	 */
	public String get(String key) {
		return details.getOrDefault(key, "");
	}

	public void setDetailsField(String key, String value) {
		details.put(key, value);
	}

	public String toString() {
		return getMessage();
	}

	/**
	 * Text set through setOutput takes precedence. Otherwise, with a throwable, the result is the
	 * throwable's own message passed to StringUtils.truncate with limit 500 and "...", followed by
	 * the full stack trace, so any prefix or code message is left out. Without a throwable, the
	 * result is just the message.
	 */
	public String getOutput() {
		if (output != null)
			return output;

        String result = getMessage();
        if (thr != null) {
            StringWriter stackTraceWriter = new StringWriter();
            PrintWriter pw = new PrintWriter(stackTraceWriter);
            thr.printStackTrace(pw);
            String stacktrace = stackTraceWriter.toString();
            result = StringUtils.truncate(thr.getMessage(), 500, "...") + "\n" + stacktrace;
        }
        return result;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	/**
	 * The code may be null in the output, and child errors, the fatal flag and the output text are
	 * not included. Subclasses that override getMessageNoContext change the serialized message.
	 */
	public JSONObject getAsJSONObject() {
		JSONObject jsonJobError = new JSONObject();
		JSONObject jsonDetails = new JSONObject();

		// Code and message are required fields ...
		jsonJobError.put("code", getCode());
		jsonJobError.put("message", getMessageNoContext());
		// Get details ...
		for (Map.Entry<String, String> entry: getDetails().entrySet())
			jsonDetails.put(entry.getKey(), entry.getValue());

		jsonJobError.put("details", jsonDetails);
		return jsonJobError;
	}
}
