// Stands in for the host media server's plug-in API; the host supplies the real one at run time.
package telvabex.catdv.plugin;

import java.io.File;
import java.util.Date;
import java.util.Set;

public interface Clip {
    int getClipID();
    int getSourceMediaID();
    String getName();
    void setName(String name);
    String getStatus();
    void setStatus(String status);
    String getNotes();
    void setNotes(String notes);
    short getTypeID();
    String getType();
    Timecode getIn();
    Timecode getOut();
    Timecode getDuration();
    String getArchiveStatus();
    void setArchiveStatus(String status);
    String getMediaPath();
    void setMediaPath(String path);
    File getMediaFile();
    File getProxyFile();
    long getModifiedTimestamp();
    String getVideo();
    String getAudio();
    String getFormatSummary();
    String getImporter();
    String getQTTracks();
    String getUser(int index);
    void setUser(int index, String value);
    boolean isMarked();
    boolean isHidden();
    short getRating();
    Date getRecDate();
    int getCatalogID();
    String getCatalogName();
    String getCatalogNotes();
    int getGroupID();
    String getGroupName();
    Clip[] getMetaclipMembers();
    String getFile();
    void setFile(String path);
    String getMetaData(String key);
    void setMetaData(String key, String value);
    Set<String> getPermissions();
    int getPos();
    void setPos(int pos);
}
