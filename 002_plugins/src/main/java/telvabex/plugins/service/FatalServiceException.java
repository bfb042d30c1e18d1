package telvabex.plugins.service;

/**
 * An error that should not be reattempted
 */
public class FatalServiceException extends ServiceException
{
	public FatalServiceException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the cause so its stack trace travels with this exception.
	 */
	public FatalServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
