package calrevik.client;

import calrevik.data.Result;

/**
 * Sorts the results selected (marked) by the user first, then in their order of arrival.
 */
public class ResultSortedByRelevant extends ResultSorter
{
	public int compare(Object o1, Object o2)
	{
		Result r1 = (Result)o1;
		Result r2 = (Result)o2;
		int cmp = (r1.isMarked() == r2.isMarked() ? 0 : (r1.isMarked() ? -1 : 1));
		if(cmp == 0)
			cmp = r1.getSequenceNumber() - r2.getSequenceNumber();
		return order(cmp);
	}
}
