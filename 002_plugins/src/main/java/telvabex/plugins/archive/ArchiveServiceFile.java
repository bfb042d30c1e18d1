package telvabex.plugins.archive;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * What an archive reports about one stored file. A null lastModified means unknown.
 */
public class ArchiveServiceFile {
	public String key;
	public long fileSize;
	public Date lastModified;
	public Map<String, String> fileParams = new HashMap<>();
}
