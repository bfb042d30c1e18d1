package telvabex.plugins.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import telvabex.catdv.plugin.Clip;
import telvabex.plugins.job.JobContext;

/**
 * Iterates over a set of clips, follows metaclips and returns a stream of plugin service clips.
 */
public class ClipIterator
{
	private final Clip parentClip;
	private final Clip[] childClips;

	JobContext jobContext;
	boolean populateMediaFilePath;
	/**
	 * Nested iterators share this map and the filePaths set by reference, so lookups and duplicate
	 * detection span the whole traversal.
	 */
	Map<Integer, ServiceClip> serviceClips;

	private ClipIterator childIterator;
	Set<String> filePaths;

	private int index = 0;
	private int numClipsVisited = 0;
	private int numDuplicateClipsVisited = 0;

	public ClipIterator(Clip[] childClips, JobContext jobContext, boolean populateMediaFilePath) throws Exception
	{
		// The top-level iterator has no parent, so the check passes and the map is replaced before
		// any nested iterator shares it.
		this(null, childClips, new HashMap<>(), new HashSet<>(), jobContext, populateMediaFilePath);
		// pre-load the service clips of the top level clips and their descendants
		if (!isParentLightweight()) {
			serviceClips = getDescendentServiceClips();
		}
	}

	private ClipIterator(Clip parentClip, Clip[] childClips, Map<Integer, ServiceClip> serviceClips, Set<String> filePaths, JobContext jobContext, boolean populateMediaFilePath)
	{
		this.parentClip = parentClip;
		this.childClips = childClips;
		this.serviceClips = serviceClips;
		this.filePaths = filePaths;
		this.jobContext = jobContext;
		this.populateMediaFilePath = populateMediaFilePath;
		// This is a static field, so every construction resets the threshold for all ServiceClips.
		ServiceClip.metaclipSizeThreshold = jobContext.getMetaclipSizeThreshold();
	}

	public boolean hasNext()
	{
		return index < childClips.length;
	}

	public ServiceClip next()
	{
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		Clip currentChild = childClips[index];

		// Every call counts, including ones delegated to a nested iterator, so this counts
		// returned clips, not top-level entries.
		numClipsVisited++;

		ServiceClip next;
		try
		{
			// If we are flattening metaclips, we need to get our next clip from the underlying metaclip.
			if (childIterator != null) {
				next = childIterator.next();
			}
			// Otherwise, we continue to traverse down into potentially nested metaclips
			else
			{
				// For certain catdv clips, we need to track the underlying media file path.
				String currentChildMediaFilePath = currentChild.getMediaFile() != null? currentChild.getMediaFile().getPath() : currentChild.getMediaPath(); 

				// Members of lightweight metaclips are fetched through the job context.
				Clip[] metaclipMembers = ServiceClipType.isLightweight(currentChild)
					? jobContext.getLiteMembers(currentChild.getClipID(), currentChildMediaFilePath)
					: currentChild.getMetaclipMembers();

				boolean hasFiles = metaclipMembers != null && metaclipMembers.length > 0;
				boolean isLightweight = ServiceClipType.isLightweight(currentChild);
				// A threshold of zero or less disables the size limit. For example, with a
				// threshold of 100, a 150-member metaclip is returned as one clip instead of being
				// flattened.
				boolean isOutsizedMetaclip = hasFiles && !isLightweight && jobContext.getMetaclipSizeThreshold() > 0 && metaclipMembers.length > jobContext.getMetaclipSizeThreshold();

				// We've hit a nested metaclip with members, dig into it
				// Depending on the configuration options, we may ignore the set of flattened media clips, and
				// return an object representing the metaclip itself
				if (hasFiles && (!isLightweight || !ServiceClip.skipLightweight) && !isOutsizedMetaclip)
				{
					// Create a nested iterator to manage the traversal of the nested metaclip
					childIterator = new ClipIterator(childClips[index], metaclipMembers, this.serviceClips, filePaths, jobContext, populateMediaFilePath);
					// The index is not advanced while descending; the finally block advances it
					// once the nested iterator is exhausted.
					next = childIterator.next();
				}
				// This is a simple catdv file clip or a metaclip we intend to return unchanged.
				else
				{
					next = getServiceClip(currentChild);

					// As we are returning this iterator's metaclip direct, make sure
					// it is marked as such.
					if (next.isLightweight()) {
						// Zero members marks a lightweight metaclip that is returned whole rather
						// than flattened.
						next.setNumMembers(0);
					}

					index++;
				}
			}
		}
		// An error occurred trying to generate a next clip, log the problem and return a "excluded" wrapper object.
		catch(Throwable thr)
		{
			// Errors never escape. The failing clip is skipped and an excluded placeholder is
			// returned, so iteration carries on.
			thr.printStackTrace();

			String reasonExcluded = thr.getMessage() + " [" + thr.getClass().getSimpleName() + "]";

			logClipExcluded(currentChild, reasonExcluded);

			index++;

			return jobContext.createClipExcluded(currentChild.getClipID(), getUnderlyingMetaclipID(), currentChild.getName(), reasonExcluded);
		}
		// Finally, if the nested iterator is exhausted, scrap it.
		finally
		{
			// If we got our next clip from a metaclip iterator, and that cursor has reached the end, move to a "higher" clip.
			if (childIterator != null && !childIterator.hasNext())
			{	
				// Merge our unique catdv clip collection
				filePaths = childIterator.filePaths;

				// A nested iterator's duplicates are added only once it is exhausted.
				numDuplicateClipsVisited += childIterator.getNumDuplicateClipsVisited();

				// Scrap the nested iterator
				childIterator = null;

				// Moves past the metaclip after its last member has been returned.
				index++;
			}
		}

		return next;
	}

	public Clip getUnderlyingClip()
	{
		// The index already points past the last clip returned, hence index-1. Before the first
		// next() this is the first clip, so an empty array throws here.
		return childIterator != null? childIterator.getUnderlyingClip() :
				index > 0? childClips[index-1] : childClips[index];
	}

	public Clip getUnderlyingMetaclip()
	{
		return parentClip;
	}

	private int getUnderlyingMetaclipID()
	{
		return parentClip != null? parentClip.getClipID() : 0;
	}

	public int getNumClipsVisited()
	{
		return numClipsVisited;
	}

	public int getNumDuplicateClipsVisited()
	{
		return numDuplicateClipsVisited;
	}

	private boolean isParentLightweight()
	{
		return parentClip != null && ServiceClipType.isLightweight(parentClip);
	}



	// -------------------------------------------------------------------------------------------
	// Helper methods
	// -------------------------------------------------------------------------------------------


	/**
	 * Retrieve the service clip matching a give catdv clip. If we have found a clip that is using
	 * the same underlying media file, no second service clip will be returned.
	 */
	private ServiceClip getServiceClip(Clip clip) throws Exception
	{
		// Members of a lightweight parent are looked up by the parent's ID, the parent's media
		// path and the position. Every other clip comes from the pre-loaded map.
		ServiceClip serviceClip = isParentLightweight()?
			jobContext.getLiteMember(parentClip.getClipID(), parentClip.getMediaPath(), clip.getPos()) :
			serviceClips.get(clip.getClipID());

		if(serviceClip == null)
		{
			logClipNotFound(clip);
			return jobContext.createClipNotFound(clip.getClipID(), getUnderlyingMetaclipID(), clip.getName());
		}
		// Ensure we don't process clip's sitting in the trash.
		// This test requires serviceClip.isLightweightMember() to return false.
		else if (!serviceClip.isLightweightMember() && clip.getCatalogID() == 0)
		{
			String reasonExcluded = "clip trashed (catalog id 0)";
			logClipExcluded(clip, reasonExcluded);
			return jobContext.createClipExcluded(clip.getClipID(), getUnderlyingMetaclipID(), clip.getName(), reasonExcluded);
		}
		else if (clip.getMediaFile() != null)
		{
			String filePath = clip.getMediaFile().getPath();
			// The first clip with a given path wins; any later clip with the same path, even in
			// another metaclip, becomes a duplicate placeholder.
			if (filePaths.contains(filePath))
			{
				logClipDuplicate(clip, filePath);
				numDuplicateClipsVisited++;
				return jobContext.createClipDuplicate(clip.getClipID(), getUnderlyingMetaclipID(), clip.getName());
			}

			if (populateMediaFilePath) {
				serviceClip.getParams().setMediaFilePath(filePath);
			}
			filePaths.add(filePath);
		}
		else if (clip.getMediaPath() == null || serviceClip.isMissingMediaPath())
		{
			String reasonExcluded = "clip has no media path";
			logClipExcluded(clip, reasonExcluded);
			return jobContext.createClipExcluded(clip.getClipID(), getUnderlyingMetaclipID(), clip.getName(), reasonExcluded);
		}
		else {
			// Without a media file, the media path string is used as the duplicate key.
			String filePath = clip.getMediaPath();
			if (filePaths.contains(filePath))
			{
				logClipDuplicate(clip, filePath);
				numDuplicateClipsVisited++;
				return jobContext.createClipDuplicate(clip.getClipID(), getUnderlyingMetaclipID(), clip.getName());
			}
			filePaths.add(filePath);
		}

		return serviceClip;
	}

	/**
	 * Get descendants of metaclips 
	 */
	private Map<Integer, ServiceClip> getDescendentServiceClips() throws Exception
	{
		// Gather up the IDs of the base set of clips
		int[] childClipIDs = new int[childClips.length];
		for(int i=0; i < childClips.length; i++) {
			childClipIDs[i] = childClips[i].getClipID();
		}

		// Fetches all descendants in one call instead of once per metaclip.
		return jobContext.getClipsWithNonLiteDescendants(childClipIDs);
	}

	private void logClipNotFound(Clip clip) 
	{
		jobContext.info("Excluding clip " + getClipDetails(clip) + ": no clip found");
	}

	private void logClipExcluded(Clip clip, String reason) 
	{
		jobContext.info("Excluding clip " + getClipDetails(clip) + ": " + reason);
	}

	private void logClipDuplicate(Clip clip, String filePath)
	{
		jobContext.info("Excluding clip " + getClipDetails(clip) + ": duplicate file path '" + filePath + "'");
	}

	private String getClipDetails(Clip clip)																				
	{
		String clipType = isParentLightweight() ? "Member Lite" : clip.getType();
		
		// For example, a member of a lightweight parent gives 'b.mov' [12/3] (type: Member Lite),
		// and any other clip gives 'b.mov' [12] (type: <clip type>).
		return "'" + clip.getName() + "' [" + clip.getClipID() + ((isParentLightweight() ? "/" + clip.getPos() : "")) + "] (type: " + clipType + ")";
	}
}
