package calrevik.client;

import java.util.Comparator;

/**
 * A sort criterion for the results of a query: compares two Result objects.
 */
public interface ResultSorter extends Comparator
{
	/**
	 * @param ascendant true to sort in ascendant order, false for descendant order
	 */
	public void setAscendantOrder(boolean ascendant);
}
