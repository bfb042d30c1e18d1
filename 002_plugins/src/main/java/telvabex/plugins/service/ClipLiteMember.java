/*
 * Stands in for a member of a lightweight metaclip, implementing Clip with only an ID, a position,
 * a name and the parent's media path. It reports the Member Lite type, has no metaclip members of
 * its own and builds its media file from the parent path and its name. Every other Clip method
 * throws a RuntimeException, so code given one of these must keep to the supported getters.
 */
package telvabex.plugins.service;

import java.io.File;
import java.util.Date;
import java.util.Set;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Timecode;
import telvabex.plugins.shared.util.Util;

/**
 * Represents a lightweight metaclip member
 */
public class ClipLiteMember implements Clip
{
	private final int clipID;
	private final int pos;
	private final String name;
	/**
	 * Path of the parent's media, combined with the name in getMediaFile and never returned on its
	 * own.
	 */
	private final String parentMediaFilePath;

	public ClipLiteMember(int clipID, int pos, String name, String parentMediaFilePath)
	{
		this.clipID = clipID;
		this.pos = pos;
		this.name = name;
		this.parentMediaFilePath = parentMediaFilePath;
	}

	public int getClipID()
	{
		return clipID;
	}

	public int getPos()
	{
		return pos;
	}

	public String getName()
	{
		return name;
	}

	public short getTypeID()
	{
		// Returns the ServiceClipType constant for this kind, so type checks against that constant
		// pick these members out; getType gives the matching display text.
		return ServiceClipType.TYPEID_MEMBER_LITE;
	}

	public String getType()
	{
		return "Member Lite";
	}

	public Clip[] getMetaclipMembers()
	{
		// An empty array, not null; in ClipIterator an empty member list makes hasFiles false, so
		// such a clip is handed out as a single clip instead of opening a nested iterator.
		return new Clip[0];
	}

	public File getMediaFile()
	{
		// Builds a new File on each call by joining the parent path, the separator from
		// Util.getPathSeparator and the name, so a parent path media/show and name a.mov give
		// those two joined by that separator. The result is never null, so ClipIterator's checks
		// that read getMediaFile first never fall through to getMediaPath, which throws here.
		return new File(parentMediaFilePath + Util.getPathSeparator() + name);
	}










	// -------------------------------------------------------------------------------------------
	// Unsupported members
	// -------------------------------------------------------------------------------------------


	public int getSourceMediaID()								{ throw new RuntimeException("Not Implemented"); }
	public void setName(String name)							{ throw new RuntimeException("Not Implemented"); }
	public String getStatus()									{ throw new RuntimeException("Not Implemented"); }
	public void setStatus(String status)						{ throw new RuntimeException("Not Implemented"); }
	public String getNotes()									{ throw new RuntimeException("Not Implemented"); }
	public void setNotes(String notes)							{ throw new RuntimeException("Not Implemented"); }
	public Timecode getIn()										{ throw new RuntimeException("Not Implemented"); }
	public Timecode getOut()									{ throw new RuntimeException("Not Implemented"); }
	public Timecode getDuration()								{ throw new RuntimeException("Not Implemented"); }
	public String getArchiveStatus()							{ throw new RuntimeException("Not Implemented"); } 
	public void setArchiveStatus(String status)					{ throw new RuntimeException("Not Implemented"); }
	/**
	 * Throws like its neighbours; ClipIterator falls back to this only when getMediaFile returns
	 * null.
	 */
	public String getMediaPath()								{ throw new RuntimeException("Not Implemented"); }
	public void setMediaPath(String path)						{ throw new RuntimeException("Not Implemented"); }
	public File getProxyFile()									{ throw new RuntimeException("Not Implemented"); }
	public long getModifiedTimestamp()							{ throw new RuntimeException("Not Implemented"); }
	public String getVideo()									{ throw new RuntimeException("Not Implemented"); }
	public String getAudio()									{ throw new RuntimeException("Not Implemented"); }
	public String getFormatSummary()							{ throw new RuntimeException("Not Implemented"); }
	public String getImporter()									{ throw new RuntimeException("Not Implemented"); }
	public String getQTTracks()									{ throw new RuntimeException("Not Implemented"); }
	public String getUser(int index)							{ throw new RuntimeException("Not Implemented"); }
	public void setUser(int index, String value)				{ throw new RuntimeException("Not Implemented"); }
	public boolean isMarked()									{ throw new RuntimeException("Not Implemented"); }
	public boolean isHidden()									{ throw new RuntimeException("Not Implemented"); }
	public short getRating()									{ throw new RuntimeException("Not Implemented"); }
	public Date getRecDate()									{ throw new RuntimeException("Not Implemented"); }
	/**
	 * Throws; ClipIterator's trash check calls this only when the service clip is not a
	 * lightweight member.
	 */
	public int getCatalogID()									{ throw new RuntimeException("Not Implemented"); }
	public String getCatalogName()								{ throw new RuntimeException("Not Implemented"); }
	public String getCatalogNotes()								{ throw new RuntimeException("Not Implemented"); }
	public int getGroupID()										{ throw new RuntimeException("Not Implemented"); }
	public String getGroupName()								{ throw new RuntimeException("Not Implemented"); }
	public String getFile()										{ throw new RuntimeException("Not Implemented"); }
	public void setFile(String path)							{ throw new RuntimeException("Not Implemented"); }
	public String getMetaData(String key)						{ throw new RuntimeException("Not Implemented"); }
	public void setMetaData(String key, String value)			{ throw new RuntimeException("Not Implemented"); }
	public Set<String> getPermissions()							{ throw new RuntimeException("Not Implemented"); }
	public void setPos(int pos)									{ throw new RuntimeException("Not Implemented"); }
}
