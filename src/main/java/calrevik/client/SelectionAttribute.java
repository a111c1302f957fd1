package calrevik.client;

/**
 * An attribute that can be selected in a query constraint or a result view,
 * with the share of the query backends that support it.
 */
public interface SelectionAttribute
{
	/** @return the name of the attribute */
	public String getName();

	/** @return the percentage of the backends supporting the attribute */
	public int getCoverage();
}
