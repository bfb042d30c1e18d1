/*
 * Represents one archive job error as an integer code plus string details (clip id, member index,
 * metaclip id, clip name, info) kept in the inherited details map. The constructors chain, so each
 * adds its own details on top of the code-only constructor, which also marks some codes as fatal.
 * Static factories pair common codes with a "for id N" info string. Message text comes from a
 * local code table, falling back to the superclass. Log and clip-status text is then shaped by
 * whether the code counts as skipped, offline or some other error.
 */
package telvabex.plugins.archive;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import telvabex.catdv.plugin.Clip;
import telvabex.plugins.job.JobError;
import telvabex.plugins.service.ServiceClip;

public class ArchiveError extends JobError {

	/**
	 * Archive-specific codes. The other codes used in this class (1, 2, 3, 6, 10, 11,
	 * 17-20) are declared in JobError.
	 */
	public static final int ERROR_GET_ARCHIVED_FILE_SIZE_FAILED        =   9;
	public static final int ERROR_MEDIA_FILE_NOT_ARCHIVED              = 100;
	public static final int ERROR_DELETE_FROM_ARCHIVE_FAILED           = 101;
	public static final int ERROR_MEDIA_FILE_DELETED_FROM_ARCHIVE      = 102;
	public static final int ERROR_PURGE_ANCESTORS_FAILED               = 103;
	public static final int ERROR_SKIPPED_AS_FILE_ARCHIVED             = 104;
	public static final int ERROR_INVALID_SERVICE_PATH                 = 105;
	public static final int ERROR_INVALID_RESTORE_LOCATION             = 106;
	public static final int ERROR_SKIPPED_AS_HAS_LAST_ARCHIVED_PARAMS  = 107;
	public static final int ERROR_FILE_NOT_FOUND_ON_ARCHIVE            = 108;
	public static final int ERROR_MISSING_BATCH_ID                     = 109;
	public static final int ERROR_SKIPPED_AS_ALREADY_PURGED            = 110;
	public static final int ERROR_SKIPPED_AS_ALREADY_DELETED           = 111;
	public static final int ERROR_INVALID_RESTORE_LOCATION_FORMAT      = 112;

	// Details
	private static final String DETAILS_CLIP_ID        = "clipID";
	private static final String DETAILS_CLIP_MEMBER_INDEX        = "clipMemberIndex";
	private static final String DETAILS_METACLIP_ID    = "metaclipID";
	private static final String DETAILS_CLIP_NAME      = "clipName";
	private static final String DETAILS_INFO           = "info";

	/**
	 * Maps the archive codes, plus two inherited codes reworded for archiving, to message text.
	 * Map.ofEntries builds an immutable map and throws IllegalArgumentException on a duplicate
	 * key, so listing a code twice makes class initialisation fail.
	 */
	private static final Map<Integer, String> messagesForCodes = Map.ofEntries(
			//------------
			// specialized
			Map.entry(ERROR_MEDIA_FILE_UPDATED, "updated since last archive"),
			Map.entry(ERROR_SKIPPED_AS_CLIP_NOT_FOUND, "excluded, no clip found"),
			//------------
			// archive messages
			Map.entry(ERROR_GET_ARCHIVED_FILE_SIZE_FAILED, "can't get archived file size"),
			Map.entry(ERROR_MEDIA_FILE_NOT_ARCHIVED, "has not been archived"),
			Map.entry(ERROR_MEDIA_FILE_DELETED_FROM_ARCHIVE, "deleted from archive"),
			Map.entry(ERROR_PURGE_ANCESTORS_FAILED, "purge incomplete, couldn't purge directories"),
			Map.entry(ERROR_SKIPPED_AS_FILE_ARCHIVED, "file archived"),
			Map.entry(ERROR_INVALID_RESTORE_LOCATION, "restore location is not (mappable to) a writable path"),
			Map.entry(ERROR_INVALID_RESTORE_LOCATION_FORMAT, "restore location not a valid file path"),
			Map.entry(ERROR_SKIPPED_AS_HAS_LAST_ARCHIVED_PARAMS, "found file on archive with existing details"),
			Map.entry(ERROR_FILE_NOT_FOUND_ON_ARCHIVE, "not found on archive"),
			Map.entry(ERROR_MISSING_BATCH_ID, "needs batch id or source media archive status to recover"),
			Map.entry(ERROR_SKIPPED_AS_ALREADY_PURGED, "already purged"),
			Map.entry(ERROR_SKIPPED_AS_ALREADY_DELETED, "already deleted"),
			Map.entry(ERROR_DELETE_FROM_ARCHIVE_FAILED, "delete from archive failed")
			);

	/**
	 * Comparing the Integer code with int constants unboxes it, so code must not be null here.
	 */
	public ArchiveError(Integer code) {
		super(code);

		// These codes cover a file never archived, one deleted from the archive or changed since
		// archiving, and a clip, media path or file that is unavailable at run time; they are
		// marked fatal, and all other codes keep whatever the superclass constructor set.
		if (code == ERROR_MEDIA_FILE_NOT_ARCHIVED
				|| code == ERROR_MEDIA_FILE_DELETED_FROM_ARCHIVE
				|| code == ERROR_MEDIA_FILE_UPDATED
				|| code == ERROR_RUN_JOB_CLIP_NOT_FOUND
				|| code == ERROR_RUN_JOB_CLIP_MISSING_MEDIA_PATH
				|| code == ERROR_FILE_NOT_READABLE
		) {
			isFatal(true);
		}
	}

	public ArchiveError(Integer code, String info) {
		this(code);
		this.details.put(DETAILS_INFO, info);
	}

	public ArchiveError(Integer code, ServiceClip clip) {
		this(code);
		this.details.put(DETAILS_CLIP_ID, "" + clip.getClipID());
		this.details.put(DETAILS_CLIP_MEMBER_INDEX, "" + clip.getMemberIndex());
		this.details.put(DETAILS_CLIP_NAME, clip.getClipName());

		Integer metaclipID = clip.getMetaclipID();
		// A metaclip id is recorded only when it is present and positive, so null or 0 leaves the
		// key absent.
		if (metaclipID != null && metaclipID > 0) {
			this.details.put(DETAILS_METACLIP_ID, "" + metaclipID);
		}
	}

	public ArchiveError(Integer code, String info, ServiceClip clip) {
		// Same details as the clip constructor, plus info text, which getMessage later appends
		// after the main message.
		this(code, clip);
		this.details.put(DETAILS_INFO, info);
	}

	public ArchiveError(Integer code, String info, Clip clip, Clip metaClip) {
		// Takes the catalogue Clip type, which supplies getName rather than getClipName; no member
		// index is recorded on this path.
		this(code, info);
		this.details.put(DETAILS_CLIP_ID, "" + clip.getClipID());
		this.details.put(DETAILS_CLIP_NAME, clip.getName());

		// Unlike the ServiceClip constructor, any non-null metaclip has its id recorded, with no
		// positive check.
		if (metaClip != null) {
			this.details.put(DETAILS_METACLIP_ID, "" + metaClip.getClipID());
		}
	}

	public ArchiveError(Throwable fatalError, ServiceClip jobClip) {
		// Files an unexpected throwable under ERROR_UNKNOWN along with the job clip's details.
		this(ERROR_UNKNOWN, jobClip);
		this.setThrowable(fatalError);
	}

	public static ArchiveError createClipNotFound(ServiceClip jobClip) {
		// Example: a clip with id 42 gives the info "for id 42", stored next to its clip details.
		return new ArchiveError(ERROR_SKIPPED_AS_CLIP_NOT_FOUND, "for id " + jobClip.getClipID(), jobClip);
	}

	public static ArchiveError createClipMissingMediaPath(ServiceClip jobClip) {
		return new ArchiveError(ERROR_NO_MEDIA_PATH, "for id " + jobClip.getClipID(), jobClip);
	}

	public static ArchiveError createClipExcluded(ServiceClip jobClip, String reason) {
		return new ArchiveError(ERROR_EXCLUDED_FROM_BATCH, reason, jobClip);
	}

	public static ArchiveError createRunJobClipNotFound(ServiceClip jobClip) {
		return new ArchiveError(ERROR_RUN_JOB_CLIP_NOT_FOUND, "for id " + jobClip.getClipID(), jobClip);
	}

	public static ArchiveError createRunJobClipMissingMediaPath(ServiceClip jobClip) {
		return new ArchiveError(ERROR_RUN_JOB_CLIP_MISSING_MEDIA_PATH, "for id " + jobClip.getClipID(), jobClip);
	}

	public static ArchiveError createUnexpectedError(Clip clip, Clip metaClip, Throwable fatalError) {
		// The throwable's message becomes the info text; the throwable itself is not stored,
		// unlike in the (Throwable, ServiceClip) constructor.
		return new ArchiveError(ERROR_UNKNOWN, fatalError.getMessage(), clip, metaClip);
	}

	@Override
	protected String getMessageForCode(Integer code) {
		// Every entry in the local table is non-empty, so an empty result means the code is not
		// listed and the superclass text is used.
		String message = messagesForCodes.getOrDefault(code, "");
		if (message.isEmpty()) {
			message = super.getMessageForCode(code);
		}
		return message;
	}

	@Override
	public boolean isSkipped() {
		// Adds the four archive skip codes to whatever the superclass already counts as skipped.
		return super.isSkipped()
				|| getCode() == ERROR_SKIPPED_AS_FILE_ARCHIVED
				|| getCode() == ERROR_SKIPPED_AS_HAS_LAST_ARCHIVED_PARAMS
		        || getCode() == ERROR_SKIPPED_AS_ALREADY_PURGED
		        || getCode() == ERROR_SKIPPED_AS_ALREADY_DELETED;
	}

	public boolean isSkippedAsPurgedOrDeleted() {
		return ERROR_SKIPPED_AS_ALREADY_PURGED == getCode() || ERROR_SKIPPED_AS_ALREADY_DELETED == getCode();
	}

	@Override
	public String getMessage() {
		return getMessage(true);
	}

	@Override
	public String getMessageNoContext() {
		return getMessage(false);
	}

	@Override
	public String getClipStatusMessage() {
		// Order matters: the skipped check runs first, so any code the superclass treats as
		// skipped yields "skipped" rather than the offline or restore texts.
		if (isSkipped()) {
			return "skipped";
		}
		// offline
		if (getCode() == ERROR_MEDIA_FILE_OFFLINE) {
			return "offline";
		}
		if (getCode() == ERROR_INVALID_RESTORE_LOCATION) {
			return "restore location not writable";
		}
		// updated since last archive
		if (getCode() == ERROR_MEDIA_FILE_UPDATED) {
			// For a file updated since the last archive, the status is only the info text, which
			// is empty when no info was given.
			return getInfo();
		}
		return getMessageNoContext();
	}

	/**
	 * Generate a human readable message for the error.
	 * Include clip details only when includeContext specified.
	 */
	private String getMessage(boolean includeContext) {
		String msg = "";
		if (isSkipped()) {
			// For code 10 prefix the info, else use the superclass message
			String baseMessage = getCode() == ERROR_SKIPPED_AS_JOB_PENDING ? (getInfo() + " " + super.getMessage()) : super.getMessage();
			if (includeContext) {
				msg = "Warning: skipped " + getQuotedClipName() + ", " + baseMessage;
			} else {
				msg = "Skipped, " + baseMessage;
			}
		} else if (getCode() == ERROR_MEDIA_FILE_OFFLINE) {
			// With context and clip name A this gives "'A' is offline - mapped physical media not
			// found", with any info on an indented new line; without context the subject is "Clip"
			// and the info follows on the same line.
			msg = (includeContext ? getQuotedClipName() : "Clip") + " is offline - mapped physical media not found";
			if (hasInfo()) {
				msg = msg + (includeContext ? ":\n     " : ": ") + getInfo(); // note space after colon
			}
		} else if (hasClipName()) {
			// Reached only when a clip name detail exists; without context the name is still
			// replaced by "Clip".
			msg = (includeContext ? getQuotedClipName() : "Clip") + " " + super.getMessage();
		} else {
			// With no clip name stored, the inherited message field is capitalised;
			// StringUtils.capitalize returns null for null and leaves an empty string empty.
			msg = StringUtils.capitalize(message);
		}

		// Offline messages already added their info above, so they are excluded here; every other
		// case ends with ": info" when info is present.
		if (hasInfo() && getCode() != ERROR_MEDIA_FILE_OFFLINE) {
			msg = msg + ": " + getInfo();
		}
		return msg;
	}

	private boolean hasClipName() {
		return details.containsKey(DETAILS_CLIP_NAME);
	}

	private String getQuotedClipName() {
		// An absent or empty name gives an empty string rather than a pair of empty quotes.
		String clipName = this.details.getOrDefault(DETAILS_CLIP_NAME, "");
		if (!clipName.isEmpty()) {
			clipName = "'" + clipName + "'";
		}
		return clipName;
	}

	private boolean hasInfo() {
		return this.details.containsKey(DETAILS_INFO);
	}

	public String getInfo() {
		// Returns an empty string when no info was stored.
		return this.details.getOrDefault(DETAILS_INFO, "");
	}
}
