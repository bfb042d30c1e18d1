package telvabex.plugins.service;

import telvabex.catdv.plugin.Clip;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * A clip type made of a numeric ID, a type string and a display name. IDs 995 to 999 are local
 * markers, not catalog types.
 */
public class ServiceClipType
{
	public static final int TYPEID_DV_MOVIE = 1;
	public static final int TYPEID_DV_CLIP = 2;
	public static final int TYPEID_DV_CLIP_FIRST = 3;
	public static final int TYPEID_DV_CLIP_LAST = 4;
	public static final int TYPEID_DV_MOVIE_CLIP = 5;
	public static final int TYPEID_DV_SECONDARY = 6;
	public static final int TYPEID_DV_CLIP_BROKEN = 7;
	public static final int TYPEID_QT_MOVIE = 10;
	public static final int TYPEID_STILL_IMAGE = 11;
	public static final int TYPEID_AUDIO_ONLY = 12;
	public static final int TYPEID_INTERACTIVE_MOVIE = 13;
	public static final int TYPEID_QT_CLIP_BROKEN = 14;
	public static final int TYPEID_QT_SECONDARY = 15;
	public static final int TYPEID_SEQUENCE = 20;
	public static final int TYPEID_CLIP_USAGE = 21;
	public static final int TYPEID_SOURCE_OTHER = 22;
	public static final int TYPEID_SOURCE_EDITDV = 23;
	public static final int TYPEID_SOURCE_OMF = 24;
	public static final int TYPEID_ASF_MOVIE = 25;
	public static final int TYPEID_MPEG_MOVIE = 26;
	public static final int TYPEID_MXF_MOVIE = 27;
	public static final int TYPEID_RED_MOVIE = 28;
	public static final int TYPEID_METACLIP = 30;
	public static final int TYPEID_IMAGE_SEQUENCE = 31;
	public static final int TYPEID_MXF_METACLIP = 32;
	public static final int TYPEID_RED_METACLIP = 33;
	public static final int TYPEID_P2_METACLIP = 34;
	public static final int TYPEID_AVID_METACLIP = 35;
	public static final int TYPEID_XDCAM_METACLIP = 36;
	public static final int TYPEID_P2_MERGED_CLIP = 37;
	public static final int TYPEID_MERGED_CLIP = 38;
	public static final int TYPEID_URL = 39;
	public static final int TYPEID_DIRECTORY = 40;
	public static final int TYPEID_TEXT_FILE = 41;
	public static final int TYPEID_CARD_MANIFEST = 42;
	public static final int TYPEID_MULTICAM = 43;
	public static final int TYPEID_PART_ANALYSED = 49;
	public static final int TYPEID_NON_MEDIA = 50;
	public static final int TYPEID_RAW_IMAGE = 51;
	public static final int TYPEID_STILL_METACLIP = 52;
	public static final int TYPEID_ZIPENTRY_CLIP = 55;
	public static final int TYPEID_STORY_METACLIP = 56;
	public static final int TYPEID_FOLDER = 57;
	public static final int TYPEID_MEMBER = 58;
	public static final int TYPEID_PACKAGE_METACLIP = 59;
	public static final int TYPEID_IMAGE_SEQUENCE_LITE = 60;
	public static final int TYPEID_IMAGE_SEQUENCE_FRAME = 61;
	public static final int TYPEID_PLAYLIST = 62;
	public static final int TYPEID_VERSION_SET = 63;

	/** A clip of this type is only used during mocking */
	public static final int TYPEID_MOCK = 999;
	/** Not a catdv clip type, but returned instead of a real type to indicate that the file was not found */
	public static final int TYPEID_NOT_FOUND = 998;
	/** Not a catdv clip type, but returned instead of a real type to indicate that there are 2 or more files with the same filename */
	public static final int TYPEID_DUPLICATE = 997;
	/** Not a catdv clip type, but returned instead of a real type to indicate that the file is a member of a lightweight directory clip or imageSequence */
	public static final int TYPEID_MEMBER_LITE = 996;
	/** Not a catdv clip type, but returned instead of a real type to indicate that the file is excluded from being created as member */
	public static final int TYPEID_EXCLUDED = 995;

	public static final String TYPE_CLIP = "clip";
	public static final String TYPE_METACLIP = "metaclip";
	public static final String TYPE_IMAGE_SEQUENCE = "imgseq";
	public static final String TYPE_NAME_IMAGE_SEQUENCE_LITE = "Image Sequence Lite";
	public static final String TYPE_NAME_MEMBER_LITE = "Member Lite";

	/**
	 * This is static, so setDirectoryTypeName changes the result of isLightweight(Clip) for every
	 * caller from then on.
	 */
	private static String directoryTypeName = "Directory";		// default name, can be set to the local name for the type

	private final int id;
	private final String type;
	private final String name;
	/**
	 * Only the explicit constructors set this flag, so a type read from JSON is never a
	 * lightweight member.
	 */
	private boolean isMemberLite = false;
	/**
	 * This stays null except for types built by createExcluded, where it holds the reason.
	 */
	private String data;

	// static factory methods for specific types

	public static ServiceClipType createQTMovie() {
		return new ServiceClipType(TYPEID_QT_MOVIE, TYPE_CLIP, "Movie", false);
	}

	public static ServiceClipType createImageSequenceLite() {
		return new ServiceClipType(TYPEID_IMAGE_SEQUENCE_LITE, TYPE_IMAGE_SEQUENCE, TYPE_NAME_IMAGE_SEQUENCE_LITE, false);
	}

	public static ServiceClipType createMock() {
		return new ServiceClipType(TYPEID_MOCK, "mock", "Mock", false);
	}

	public static ServiceClipType createNotFound() {
		return new ServiceClipType(TYPEID_NOT_FOUND, "notfound", "Not Found", false);
	}

	public static ServiceClipType createDuplicate() {
		return new ServiceClipType(TYPEID_DUPLICATE, "duplicate", "Duplicate", false);
	}

	public static ServiceClipType createExcluded(String reason) {
		return new ServiceClipType(TYPEID_EXCLUDED, "excluded", "Excluded", reason, false);
	}

	public static ServiceClipType createMemberLite() {
		// The empty type string makes isMetaclip false for members, and ID 996 makes isLightweight
		// false as well.
		return new ServiceClipType(TYPEID_MEMBER_LITE, "", TYPE_NAME_MEMBER_LITE, true);
	}

	// constructors

	public ServiceClipType(JSONObject jsonClip) {
		// A missing typeID gives 0, which matches no constant, so every ID test returns false.
		this.id = jsonClip.getInt("typeID", 0);
		// isMetaclip calls equals on this value, so it must be non-null there.
		this.type = jsonClip.getString("type");
		// typeName takes precedence over underlyingType; when neither key is present, the name is
		// "".
		if (jsonClip.containsKey("typeName")) {
			this.name = jsonClip.getString("typeName");
		} else if (jsonClip.containsKey("underlyingType")){
			this.name = jsonClip.getString("underlyingType");
		} else {
			this.name = "";
		}
	}

	public ServiceClipType(int id, String type, String name, boolean isMemberLite) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.isMemberLite = isMemberLite;
	}

	public ServiceClipType(int id, String type, String name, String data, boolean isMemberLite) {
		this(id, type, name, isMemberLite);
		this.data = data;
	}

	// accessors

	protected int getID() {
		return this.id;
	}

	public String getType() {
		return this.type;
	}

	public String getName() {
		return this.name;
	}

	public String getData() {
		return data;
	}

	// tests

	public boolean isLightweightDirectory() {
		return id == TYPEID_DIRECTORY;
	}

	public boolean isLightweightImageSequence() {
		return id == TYPEID_IMAGE_SEQUENCE_LITE;
	}

	public boolean isMulticamClip() {
		return id == TYPEID_MULTICAM;
	}

	public boolean isFolder() {
		return id == TYPEID_FOLDER;
	}

	public boolean isPlaylist() {
		return id == TYPEID_PLAYLIST;
	}

	public boolean isVersionSet() {
		return id == TYPEID_VERSION_SET;
	}

	/**
	 * Only the container types count as lightweight. Their members are marked with
	 * isLightweightMember instead.
	 */
	public boolean isLightweight() {
		return isLightweightDirectory() || isLightweightImageSequence();
	}

	public boolean isLightweightMember() {
		return this.isMemberLite;
	}

	public boolean isMetaclip() {
		return type.equals(TYPE_METACLIP);
	}

	public boolean isNotFound() {
		return id == TYPEID_NOT_FOUND;
	}

	public boolean isDuplicate() {
		return (id == TYPEID_DUPLICATE);
	}

	public boolean isExcluded() {
		return (id == TYPEID_EXCLUDED);
	}

	/**
	 * Is a holding clip (folder, playlist, version set or multicam)?
	 * @return true if a holding clip
	 */
	public boolean isHoldingClip() {
		return (isFolder() || isPlaylist() || isVersionSet() || isMulticamClip());
	}

	public static void setDirectoryTypeName(String folderType) {
		directoryTypeName = folderType;
	}

	/**
	 * A Clip is matched by its type name, not its ID, so a directory only matches if
	 * directoryTypeName equals the name that Clip reports.
	 */
	public static boolean isLightweight(Clip clip) {
		return (clip.getType().equals(directoryTypeName) || clip.getType().equals(TYPE_NAME_IMAGE_SEQUENCE_LITE));
	}

	/**
	 * This builds a temporary type so the JSON goes through the same ID tests as the instance
	 * methods.
	 */
	public static boolean isLightweight(JSONObject jsonClip) {
		ServiceClipType serviceClipType = new ServiceClipType(jsonClip);
		return serviceClipType.isLightweight();
	}

	public static boolean isHoldingClip(JSONObject jsonClip) {
		ServiceClipType serviceClipType = new ServiceClipType(jsonClip);
		return serviceClipType.isHoldingClip();
	}
}
