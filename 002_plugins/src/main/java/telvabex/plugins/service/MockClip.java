/*
 * A test double for a clip: it carries the fields of a ServiceClip and fills in the Clip
 * interface, with most Clip methods throwing a RuntimeException. It can be built from bare values,
 * or copied from an existing job clip with optional metaclip members, which setMetaclipMembers
 * stores alongside numMembers. getMediaFile redirects paths under a mock volume prefix into the
 * test data directory, and setFilesAccessible turns that redirect off.
 */
package telvabex.plugins.service;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Marker;
import telvabex.catdv.plugin.Timecode;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.shared.test.PluginTestHelper;
import telvabex.plugins.shared.util.Util;

public class MockClip extends ServiceClip implements Clip {

	private static final String TYPE_IMAGE_SEQUENCE_MEMBER = "ISM";

	/**
	 * Metaclip members; null means none, and setting null also sets numMembers to null.
	 */
	private Clip[] members = null;
	/**
	 * Explicit catalog ID; while it is null, getCatalogID derives one from isClipNotFound.
	 */
	private Integer catalogID = null;
	/**
	 * When false, getMediaFile skips the test data mapping and returns the raw media path.
	 */
	private boolean filesAccessible = true;

	public MockClip(String mediaPath, int id, int sourceMediaId, String name, String archiveType) {
		// Built with member index -1 and no MD5.
		super(id, -1, name, ServiceClipType.createMock(), sourceMediaId, mediaPath, null, new ArchiveParameters(archiveType));
		this.clipType = ServiceClipType.createMock();
	}

	public MockClip(ServiceClip jobClip, String archiveType) {
		this(jobClip, null, archiveType);
	}

	public MockClip(ServiceClip jobClip, Clip[] members, String archiveType) {
		// Copies identity and media fields from the job clip, then its params, object ID and
		// archive status; members may be null.
		super(jobClip.getClipID(), jobClip.getMemberIndex(), jobClip.getClipName(), jobClip.getClipType(), jobClip.getSourceMediaID(), jobClip.getMediaPath(), jobClip.getMD5(), new ArchiveParameters(archiveType));
		this.params = jobClip.getParams();
		this.objectId = params.getObjectId();
		this.archiveStatus = jobClip.getArchiveStatus();
		setMetaclipMembers(members);
	}

	public void setFilesAccessible(boolean filesAccessible) {
		this.filesAccessible = filesAccessible;
	}

	@Override
	public String getName() {
		return getClipName();
	}

	public void setName(String name) {
		this.clipName = name;
	}

	public String getStatus() {
		throw new RuntimeException("Not Implemented");
	}

	public void setStatus(String status) {
		throw new RuntimeException("Not Implemented");
	}

	public String getNotes() {
		throw new RuntimeException("Not Implemented");
	}

	public void setNotes(String notes) {
		throw new RuntimeException("Not Implemented");
	}

	public short getTypeID() {
		return (short) clipType.getID();
	}

	@Override
	public String getType() {
		return clipType.getName();
	}

	public void setType(ServiceClipType clipType) {
		this.clipType = clipType;
	}

	public Timecode getIn() {
		throw new RuntimeException("Not Implemented");
	}

	public Timecode getOut() {
		throw new RuntimeException("Not Implemented");
	}

	public Timecode getDuration() {
		throw new RuntimeException("Not Implemented");
	}

	public void setArchiveStatus(String status) {
		throw new RuntimeException("Not Implemented");
	}

	public void setMediaPath(String path) {
		this.mediaPath = path;
	}

	@Override
	public File getMediaFile() {
		if (getMediaPath() == null) {
			return null;
		} else {
			// Map mock volume paths onto the local test data directory when available
			if (filesAccessible && getMediaPath().startsWith("/volumes/mappable/")) {
				// For example, "/volumes/mappable/a/b.mov" becomes the test data directory, a
				// separator, then "a/b.mov". replace swaps every occurrence of the prefix, not
				// only the leading one.
				String mappedPath = getMediaPath().replace("/volumes/mappable/", PluginTestHelper.getTestDataDirName() + Util.getPathSeparator());
				// Falls back to the unmapped path when no mapped file exists.
				if (Files.exists(Paths.get(mappedPath))) {
					return new File(mappedPath);
				}
			}

			return new File(getMediaPath());
		}
	}

	public File getProxyFile() {
		throw new RuntimeException("Not Implemented");
	}

	public long getModifiedTimestamp() {
		throw new RuntimeException("Not Implemented");
	}

	public String getVideo() {
		throw new RuntimeException("Not Implemented");
	}

	public String getAudio() {
		throw new RuntimeException("Not Implemented");
	}

	public String getFormatSummary() {
		throw new RuntimeException("Not Implemented");
	}

	public String getImporter() {
		throw new RuntimeException("Not Implemented");
	}

	public String getQTTracks() {
		throw new RuntimeException("Not Implemented");
	}

	public String getUser(int index) {
		throw new RuntimeException("Not Implemented");
	}

	public void setUser(int index, String value) {
		throw new RuntimeException("Not Implemented");
	}

	public boolean isMarked() {
		throw new RuntimeException("Not Implemented");
	}

	public boolean isHidden() {
		throw new RuntimeException("Not Implemented");
	}

	public short getRating() {
		throw new RuntimeException("Not Implemented");
	}

	public Date getRecDate() {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public int getCatalogID() {
		// A set value always wins; when unset, a found clip gives 5 and a not-found clip gives 0.
		return catalogID != null ? catalogID : isClipNotFound() ? 0 : 5;
	}

	public void setCatalogID(int catalogID) {
		this.catalogID = catalogID;
	}

	public String getCatalogName() {
		throw new RuntimeException("Not Implemented");
	}

	public String getCatalogNotes() {
		throw new RuntimeException("Not Implemented");
	}

	public int getGroupID() {
		throw new RuntimeException("Not Implemented");
	}

	public String getGroupName() {
		throw new RuntimeException("Not Implemented");
	}

	public Marker[] getMarkers() {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public Clip[] getMetaclipMembers() {
		// Lightweight clips refuse member access; getMetaclipMembersForTest reads the same array
		// without this check.
		if (isLightweight()) {
			throw new RuntimeException("Not implemented");
		}

		return members;
	}

	public void setMetaclipMembers(Clip[] members) {
		this.members = members;
		numMembers = members != null ? members.length : null;
	}

	public boolean hasMetaclipMembers() {
		return members != null && members.length > 0;
	}

	public Clip[] getMetaclipMembersForTest() {
		return members;
	}

	/**
	 * Walks members depth-first and collects each member, at any level, whose hasFiles() is false,
	 * placing a member before its own descendants. Every member must be a MockClip, or the cast
	 * throws ClassCastException.
	 */
	public List<Clip> getDescendentFileClips() {
		List<Clip> descendents = new ArrayList<>();

		if (members != null) {
			for (Clip member : members) {
				if (!((MockClip) member).hasFiles()) {
					descendents.add(member);
				}

				descendents.addAll(((MockClip) member).getDescendentFileClips());
			}
		}

		return descendents;
	}

	public String getFile() {
		throw new RuntimeException("Not Implemented");
	}

	public void setFile(String path) {
		throw new RuntimeException("Not Implemented");
	}

	public String getMetaData(String key) {
		// Reads the key from the params JSON; a missing key gives null and a non-string value
		// throws ClassCastException.
		return (String) getParams().toJSONObject().get(key);
	}

	public void setMetaData(String key, String value) {
		throw new RuntimeException("Not Implemented");
	}

	public Set<String> getPermissions() {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public int getPos() {
		// Position is the member index taken from the job clip, or -1 for a clip built from bare
		// values.
		return getMemberIndex();
	}

	public void setPos(int pos) {
		throw new RuntimeException("Not Implemented");
	}
}
