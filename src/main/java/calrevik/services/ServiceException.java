package calrevik.services;

/**
 * Thrown by a service that can't answer a request; the cause, if any,
 * is kept as the nested exception.
 */
public class ServiceException extends Exception
{
	private Throwable nestedException;

	public ServiceException(String msg)
	{
		super(msg);
	}

	public ServiceException(String msg, Throwable nested)
	{
		super(msg);
		nestedException = nested;
	}

	public Throwable getNestedException()
	{
		return nestedException;
	}
}
