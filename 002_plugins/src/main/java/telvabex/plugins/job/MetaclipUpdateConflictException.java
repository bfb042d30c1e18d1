/*
 * Carries the ID and name of the metaclip whose update conflicted, with a fixed message and the
 * underlying exception kept as the cause.
 */
package telvabex.plugins.job;

/**
 * Thrown when a metaclip update conflicts.
 */
public class MetaclipUpdateConflictException extends Exception
{
	private int metaclipID;
	private String metaclipName;

	public MetaclipUpdateConflictException(int metaclipID, String metaclipName, Exception cause)
	{
		super("Metaclip update conflict", cause);
		this.metaclipID = metaclipID;
		this.metaclipName = metaclipName;
	}

	public int getMetaclipID()		{ return metaclipID; }
	public String getMetaclipName() { return metaclipName; }
}
