package calrevik.client;

/**
 * A TrimClient is the client side of the connection with the search server:
 * it logs into an account and processes the requests of the queries of this
 * account. The Clerk is the common implementation of all protocols.
 */
public interface TrimClient
{
}
