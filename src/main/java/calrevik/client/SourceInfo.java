package calrevik.client;

/**
 * Read-only view of the state of one source (backend) of a query.
 */
public interface SourceInfo
{
	/** @return the internal name of the source */
	public String getName();

	/** @return the state of the source: 0 idle, 3 contacted, 4 receiving, 5 done, 6 failed */
	public int getState();

	/** @return the number of results sent by the source */
	public int getProgress();

	/** @return the number of results kept from the source */
	public int getTally();

	/** @return the failure cause of the source, between 60 and 67 */
	public int getDelay();
}
