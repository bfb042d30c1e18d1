package telvabex.plugins.service;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * A clip from the catalog, built from REST JSON or from local values. Lightweight members have no
 * source media of their own, so they are identified by the containing clip's ID plus their member
 * index.
 */
public class ServiceClip
implements ServiceMediaFile
{
	public static final String FILE_MEDIA = "media";
	public static final String FILE_PROXY = "proxy";

	public static final String CLIP_NAME_NOT_FOUND = "Clip not found";

	/** CatDV object id GUID. */
	protected String objectId;

	/** CatDV clip identifier. */
	protected int clipID;

	/** CatDV source media identifier. If this clip is a lightweight member, then sourceMediaID is 0 */
	protected int sourceMediaID;

	/** The sequence number of the clips source media relative to other catalog assets */
	protected Integer sourceMediaSeqNo;

	/** Index within (photo)group or (video)PlayList of lightweight member. If this clip is not a member, then getMemberIndex() returns -1 */
	protected int memberIndex;

	/** Clip's media file path. */
	protected String mediaPath;

	/** MD5 checksum of a clip supplied by rest */
	protected String md5 = null;

	/** Status of an archived clip supplied by rest */
	protected String archiveStatus = null;

	/** Metaclip ID if this is a lightweight member of a metaclip */
	protected Integer metaclipID = null;

	/** Metaclip media path if this is a lightweight member of a metaclip */
	protected String metaclipMediaPath = null;

	/** Count of number of members (if metaclip) */
	protected Integer numMembers = null;

	/** Clip's name. */
	protected String clipName;

	/** Clip's size in bytes. */
	protected long fileSize;

	/** Under what service (e.g. MAM) is this clip cataloged? */
	protected ServiceMediaParameters params;

	protected ServiceClipType clipType;

	/** If true, bypass lightweight clips */
	public static boolean skipLightweight = false;

	/** For metaclips, the number of members above which a metaclip counts as outsized (0 disables the check) */
	public static int metaclipSizeThreshold = 0;

	/**
	 * Constructs a ServiceClip.
	 * @param jsonClip JSON as returned by REST
	 * @param params the MAM service parameters
	 */
	public ServiceClip(JSONObject jsonClip, ServiceMediaParameters params) {
		// A missing "media" object becomes an empty one, so the lookups below fall back to their
		// defaults: an empty path, size 0 and no MD5 or archive status.
		JSONObject sourceMedia = jsonClip.containsKey(FILE_MEDIA) ? jsonClip.getJSONObject(FILE_MEDIA) : new JSONObject();
		this.params = params;
		this.objectId = params.getObjectId();
		this.mediaPath = sourceMedia.getString("filePath", "");
		this.clipName = jsonClip.getString("name");
		// The presence of the "memberIndex" key alone decides between member and ordinary clip,
		// and so which ID key is read below.
		if (jsonClip.containsKey("memberIndex")) {
			// if the clip comes with a memberIndex then it is a lightweight member
			this.sourceMediaID = 0;
			try {
				// The size is read from local disk, not from the JSON. A malformed path string
				// makes Paths.get throw InvalidPathException, and a failed access check throws
				// SecurityException; both leave the size at 0.
				this.fileSize = Files.exists(Paths.get(mediaPath)) ? new File(mediaPath).length() : 0;	// the containing metaclips filesize
			} catch (InvalidPathException | SecurityException ex) {
				this.fileSize = 0;
			}
			this.clipID = jsonClip.getInteger("clipID");		// but it comes with the clipID of the containing metaclip
			this.memberIndex = jsonClip.getInt("memberIndex", 0);
			this.clipType = ServiceClipType.createMemberLite();		// so we create a ServiceClipType of TYPE_NAME_MEMBER_LITE which lets callers know it is a member
		} else {
			this.sourceMediaID = jsonClip.getInteger("sourceMediaID", 0);
			this.fileSize = sourceMedia.getLong("fileSize", 0L);
			this.clipID = jsonClip.getInteger("ID");
			this.clipType = new ServiceClipType(jsonClip);
			if (jsonClip.containsKey("media")) {
				// This is set only here, for non-members that have a "media" object. Otherwise it
				// stays null and getSourceMediaSeqNo throws.
				this.sourceMediaSeqNo = sourceMedia.getInteger("seqNo");
			}
		}
		// Both clip kinds read these from the same media object, after the branch.
		this.md5 = sourceMedia.containsKey("metadata") ? (sourceMedia.getJSONObject("metadata").getString("MD5")) : null;
		this.archiveStatus = sourceMedia.containsKey("archiveStatus") ? (sourceMedia.getString("archiveStatus")) : null;
	}

	/**
	 * Constructs a ServiceClip (may be non-material).
	 * @param clipId clip ID
	 * @param memberIndex a member index, or -1
	 * @param clipName clip name
	 * @param clipType as defined in ServiceClipType
	 * @param sourceMediaId source media ID
	 * @param mediaPath media path
	 * @param md5 MD5 checksum
	 * @param params the MAM service parameters
	 */
	public ServiceClip(int clipId, int memberIndex, String clipName, ServiceClipType clipType, int sourceMediaId, String mediaPath, String md5, ServiceMediaParameters params) {
		this.objectId = "";		// required but invalid
		this.sourceMediaID = sourceMediaId;
		// A null path is stored as "" so that Paths.get below always receives a string.
		this.mediaPath = mediaPath == null ? "" : mediaPath;
		this.md5 = md5;
		try {
			this.fileSize = Files.exists(Paths.get(this.mediaPath)) ? new File(this.mediaPath).length() : 0;
		} catch (InvalidPathException | SecurityException ex) {
			this.fileSize = 0;
		}
		this.params = params;
		this.clipID = clipId;
		this.memberIndex = memberIndex;
		this.clipName = clipName;
		this.clipType = clipType;
		// This stays null until setNumMembers is called; hasFiles and isOutsizedMetaclip throw
		// until then.
		this.numMembers = null;
	}

	public void setNumMembers(Integer numMembers) {
		this.numMembers = numMembers;
	}
	public Integer getNumMembers() {
		return this.numMembers;
	}

	@Override
	public String getIdentifier() {
		return this.objectId;
	}

	@Override
	public int getSourceMediaID() {
		return this.sourceMediaID;
	}

	/**
	 * This throws unless the JSON constructor ran for a non-member that had a "media" object.
	 */
	public int getSourceMediaSeqNo() {
		if (sourceMediaSeqNo == null) {
			throw new UnsupportedOperationException("Source media seq no not initialised");
		}
		return this.sourceMediaSeqNo;
	}

	/**
	 * Members all have sourceMediaID 0, so they need a composite key to stay distinct. For
	 * example, clipID 120 with member index 3 gives "120.3", and a non-member with sourceMediaID
	 * 45 gives "45".
	 */
	@Override
	public String getMappableID() {
		if (clipType.isLightweightMember()) {
			return getClipID() + "." + getMemberIndex();		// use clipID.memberIndex for lightweight members
		} else {
			return "" + getSourceMediaID();						// use sourceMediaID for everything else, including lightweight metaclips
		}
	}

	/**
	 * This returns the clip's own path and ignores the mediaFilePath override used by
	 * getMediaFilePath and getMediaFile.
	 */
	@Override
	public String getMediaPath() {
		return mediaPath;
	}

	@Override
	public Path getMediaFilePath() {
		if (!getParams().getMediaFilePath().isEmpty()) {
			// HACK: if ServiceMediaParameters has mediaFilePath then return it instead
			// should really create a different implementation of the ServiceMediaFile interface
			return Paths.get(getParams().getMediaFilePath());
		}
		return Paths.get(mediaPath);
	}

	@Override
	public boolean fileExists() {
		// A malformed path makes this throw InvalidPathException; pathIsValidAndFileExists returns
		// false instead.
		return Files.exists(getMediaFilePath());
	}

	public boolean pathIsValidAndFileExists() {
		try {
			return Files.exists(getMediaFilePath());
		} catch (InvalidPathException ex) {
			return false;
		}
	}

	@Override
	public void setFileLastModified(long dateInMillis) {
		getMediaFile().setLastModified(dateInMillis);
	}

	@Override
	public File getMediaFile() {
		if (!getParams().getMediaFilePath().isEmpty()) {
			// HACK: if ServiceMediaParameters has mediaFilePath then return it instead
			// should really create a different implementation of the ServiceMediaFile interface
			return new File(getParams().getMediaFilePath());
		}
		return new File(mediaPath);
	}

	@Override
	public String getMD5() {
		return this.md5;
	}

	public String getArchiveStatus() {
		return this.archiveStatus;
	}

	@Override
	public long getFileSize() {
		return fileSize;
	}

	@Override
	public ServiceMediaParameters getParams() {
		return params;
	}

	public void setParams(ServiceMediaParameters params) {
		this.params = params;
	}

	@Override
	public int getClipID() {
		return this.clipID;
	}

	public int getMemberIndex() {
		// The stored index is reported only for lightweight members. A clip built with any other
		// type returns -1 whatever index it was given.
		return clipType.isLightweightMember() ? this.memberIndex : -1;
	}

	@Override
	public String getClipName() {
		return this.clipName;
	}

	public ServiceClipType getClipType() {
		return this.clipType;
	}

	/**
	 * Requires setNumMembers first. For example, a directory with 0 members gives false, a
	 * metaclip with 0 members gives true, and any other clip gives true only when numMembers > 0.
	 */
	public boolean hasFiles() {
		if (numMembers == null) {
			throw new UnsupportedOperationException("Cannot call ServiceClip.hasFiles() unless numMembers has been initialised");
		}
		boolean isEmptyDirectory = clipType.isLightweightDirectory() && numMembers == 0;
		return !isEmptyDirectory && (clipType.isMetaclip() || clipType.isLightweight() || numMembers > 0);
	}

	public boolean isLightweight() {
		return clipType.isLightweight();
	}

	public boolean isLightweightMember() {
		return clipType.isLightweightMember();
	}

	public void setMetaclipID(Integer metaclipID) {
		this.metaclipID = metaclipID;
	}
	public Integer getMetaclipID() {
		return metaclipID;
	}

	public void setMetaclipMediaPath(String metaclipMediaPath) {
		this.metaclipMediaPath = metaclipMediaPath;
	}
	public String getMetaclipMediaPath() {
		return metaclipMediaPath;
	}

	@Override
	public boolean isClipNotFound() {
		return clipType.isNotFound();
	}

	@Override
	public boolean isClipDuplicate() {
		return clipType.isDuplicate();
	}

	@Override
	public boolean isClipExcluded() {
		return clipType.isExcluded();
	}

	@Override
	public boolean isMissingMediaPath() {
		// A path starting with "null/", or equal to the clip name, counts as missing just like an
		// empty path.
		return (mediaPath == null || mediaPath.isEmpty() || mediaPath.startsWith("null/") || mediaPath.equals(getClipName()));
	}

	/**
	 * The threshold test comes first, so when the check is disabled (0), hasFiles is never reached
	 * and an unset numMembers cannot throw. Lightweight clips never count as outsized. With a
	 * threshold of 100, a clip with files and 150 members gives true.
	 */
	public boolean isOutsizedMetaclip() {
		return (metaclipSizeThreshold > 0 && hasFiles() && !isLightweight() && getNumMembers() > metaclipSizeThreshold);
	}
}
