package telvabex.plugins.service;

/**
 * A checked failure of a service operation. FatalServiceException marks the ones that should not
 * be reattempted.
 */
public class ServiceException extends Exception
{
	public ServiceException(String message)
	{
		super(message);
	}

	public ServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
