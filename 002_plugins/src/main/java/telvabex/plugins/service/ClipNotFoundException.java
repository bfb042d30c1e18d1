/*
 * A ServiceException for a missing clip that carries only a message.
 */
package telvabex.plugins.service;

public class ClipNotFoundException extends ServiceException
{
	public ClipNotFoundException(String message)
	{
		super(message);
	}
}
