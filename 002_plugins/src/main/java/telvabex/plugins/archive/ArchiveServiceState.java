/*
 * Lets a service state hold and expose its current Archive.
 */
package telvabex.plugins.archive;

import telvabex.plugins.service.ServiceState;

public interface ArchiveServiceState extends ServiceState {
	public void setArchive(Archive archive);
	public Archive getArchive();
}
