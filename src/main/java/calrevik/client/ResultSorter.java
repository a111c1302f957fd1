package calrevik.client;

import java.util.Comparator;

/**
 * A sort criterion for the results of a query: compares two Result objects.
 */
public abstract class ResultSorter implements Comparator
{
	private boolean ascendant = true;

	/**
	 * @param ascendant true to sort in ascendant order, false for descendant order
	 */
	public void setAscendantOrder(boolean ascendant)
	{
		this.ascendant = ascendant;
	}

	/**
	 * @param cmp the comparison of two results in ascendant order
	 * @return the comparison in the order of this sorter
	 */
	protected int order(int cmp)
	{
		return (ascendant ? cmp : -cmp);
	}
}
