// Stand-in for the host media server (not the real server), used to run and test the plug-ins:
// the host's clip object, a snapshot of a StandInServer clip.
package telvabex.catdv.host;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Timecode;

public class StandInClip implements Clip {
    private final int clipID;
    private final int typeID;
    private final String type;
    private final int sourceMediaID;
    private final Clip[] members;
    private final Map<String, String> metadata = new HashMap<>();
    private final Map<Integer, String> userFields = new HashMap<>();
    private String name;
    private String mediaPath;
    private String archiveStatus;
    private String status;
    private String notes;
    private int pos = -1;

    public StandInClip(int clipID, String name, int typeID, String type, int sourceMediaID, String mediaPath,
            String archiveStatus, Map<String, Object> metadata, Clip[] members) {
        this.clipID = clipID;
        this.name = name;
        this.typeID = typeID;
        this.type = type;
        this.sourceMediaID = sourceMediaID;
        this.mediaPath = mediaPath;
        this.archiveStatus = archiveStatus;
        this.members = members == null ? new Clip[0] : members;
        if (metadata != null) {
            metadata.forEach((k, v) -> this.metadata.put(k, v == null ? null : v.toString()));
        }
    }

    public int getClipID() { return clipID; }
    public int getSourceMediaID() { return sourceMediaID; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public short getTypeID() { return (short) typeID; }
    /** Type name: "clip", "metaclip", "Directory" or "Image Sequence Lite". */
    public String getType() { return type; }
    public Timecode getIn() { return null; }
    public Timecode getOut() { return null; }
    public Timecode getDuration() { return null; }
    public String getArchiveStatus() { return archiveStatus; }
    public void setArchiveStatus(String status) { this.archiveStatus = status; }
    public String getMediaPath() { return mediaPath; }
    public void setMediaPath(String path) { this.mediaPath = path; }
    public File getMediaFile() { return mediaPath == null || mediaPath.isEmpty() ? null : new File(mediaPath); }
    public File getProxyFile() { return null; }
    public long getModifiedTimestamp() { return getMediaFile() == null ? 0 : getMediaFile().lastModified(); }
    public String getVideo() { return null; }
    public String getAudio() { return null; }
    public String getFormatSummary() { return null; }
    public String getImporter() { return null; }
    public String getQTTracks() { return null; }
    public String getUser(int index) { return userFields.get(index); }
    public void setUser(int index, String value) { userFields.put(index, value); }
    public boolean isMarked() { return false; }
    public boolean isHidden() { return false; }
    public short getRating() { return 0; }
    public Date getRecDate() { return null; }
    public int getCatalogID() { return 1; }
    public String getCatalogName() { return "Catalog"; }
    public String getCatalogNotes() { return null; }
    public int getGroupID() { return 0; }
    public String getGroupName() { return null; }
    public Clip[] getMetaclipMembers() { return members; }
    public String getFile() { return mediaPath; }
    public void setFile(String path) { this.mediaPath = path; }
    public String getMetaData(String key) { return metadata.get(key); }
    public void setMetaData(String key, String value) { metadata.put(key, value); }
    public Set<String> getPermissions() { return new HashSet<>(); }
    public int getPos() { return pos; }
    public void setPos(int pos) { this.pos = pos; }

    @Override
    public String toString() {
        return "'" + name + "' [" + clipID + "] (" + type + ") " + mediaPath;
    }
}
