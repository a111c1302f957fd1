package calrevik.client;

/**
 * Thrown by the client library when a request cannot be served: no connection
 * with the server, a shared account asked to save, no current query...
 */
public class ClientException extends RuntimeException
{
	public ClientException(String message)
	{
		super(message);
	}
}
