/*
 * Wraps one media file for a service as a source id, a path, a size and an MD5 supplied by the
 * caller, plus an ArchiveParameters object that also supplies the identifier. The constructor
 * writes the media path into those parameters as the restore location, which changes the same
 * parameters object for every holder of it. Path, File and existence checks are built fresh from
 * the stored path on each call. Size and hash are returned as given and are not read from disk.
 */
package telvabex.plugins.archive;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServiceMediaParameters;

public class BasicServiceMediaFile implements ServiceMediaFile {
    private int sourceMediaId;
    private String mediaPath;
    private String md5;
    private long fileSize;

    private ArchiveParameters params;

    /**
     *
     * @param sourceMediaId unique id of media file
     * @param md5 MD5 hash of file
     */
    public BasicServiceMediaFile(int sourceMediaId, String mediaPath, long fileSize, String md5, ArchiveParameters params) {
        this.sourceMediaId = sourceMediaId;
        this.mediaPath = mediaPath;
        this.md5 = md5;
        this.fileSize = fileSize;
        this.params = params;
        // The caller's parameters object is changed in place, and a null params throws
        // NullPointerException here.
        this.params.setRestoreLocation(mediaPath);
    }

    @Override
    public String getIdentifier() {
        return params.getObjectId();
    }

    @Override
    public int getSourceMediaID() {
        return sourceMediaId;
    }

    @Override
    public String getMappableID() {
        return "" + sourceMediaId;
    }

    @Override
    public String getMediaPath() {
        return mediaPath;
    }

    @Override
    public Path getMediaFilePath() {
        return Paths.get(mediaPath);
    }

    @Override
    public boolean fileExists() {
        return Files.exists(getMediaFilePath());
    }

    @Override
    public void setFileLastModified(long dateInMillis) {
        getMediaFile().setLastModified(dateInMillis);
    }

    @Override
    public File getMediaFile() {
        return new File(mediaPath);
    }

    @Override
    public String getMD5() {
        return md5;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    /**
     * For source id 42 the clip id is 1042, and ids above Integer.MAX_VALUE - 1000 wrap to
     * negative.
     */
    @Override
    public int getClipID() {
        // ID derived from the source media id, offset by 1000
        return sourceMediaId + 1000;
    }

    /**
     * Basic assumption of clip name is the file name without file extension
     */
    @Override
    public String getClipName() {
        Path path = Paths.get(getMediaPath());
        // Only the text after the last dot is removed, and only when the first dot is past
        // position 0. So "take.v2.mxf" becomes "take.v2", while ".hidden" and "clip" stay as they
        // are. getFileName returns null for a root path such as "/", which would throw here.
        String clipName = path.getFileName().toString();

        // remove file extension, if any
        return clipName.indexOf(".") > 0
                ? clipName.substring(0, clipName.lastIndexOf("."))
                : clipName;
    }

    @Override
    public boolean isClipNotFound() {
        // True only when the file name minus its extension is exactly "Clip not found".
        return getClipName() != null && getClipName().equals("Clip not found");
    }

    @Override
    public boolean isClipDuplicate() {
        return false;
    }

    @Override
    public boolean isMissingMediaPath() {
        return false;
    }

    @Override
    public boolean isClipExcluded() {
        return false;
    }

    @Override
    public ServiceMediaParameters getParams() {
        return params;
    }
}
