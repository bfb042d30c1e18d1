package telvabex.plugins.archive.job;

/**
 * Initialization data for a bulk job on a queue.
 */
public class BulkJobData 
{
	/** 
	 * The bulk job, which is essentially a container for child clip jobs. */
	public BulkArchiveJob job;	
	
	/**
	 * The first child job in the set of clip jobs the parent job manages.
	 */
	public ClipArchiveJob firstChild;
	
	/**
	 * numFiles and fileSize start at zero and are not set here; callers fill them in.
	 */
	public BulkJobData(BulkArchiveJob job, ClipArchiveJob firstChild)
	{
		this.job = job;
		this.firstChild = firstChild;
	}
	
	/** The number of files to process. */
	public int numFiles = 0;
	
	/** The number of bytes to process. */
	public long fileSize = 0; 

}
