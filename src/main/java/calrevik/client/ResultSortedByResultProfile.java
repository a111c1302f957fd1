package calrevik.client;

import calrevik.data.Result;

/**
 * Sorts results by their ranking in a relevance profile.
 */
public class ResultSortedByResultProfile implements ResultSorter
{
	private QueryProfiler profiler;
	private boolean ascendant = true;

	public ResultSortedByResultProfile(QueryProfiler profiler)
	{
		this.profiler = profiler;
	}

	public void setAscendantOrder(boolean ascendant)
	{
		this.ascendant = ascendant;
	}

	public int compare(Object o1, Object o2)
	{
		int cmp = profiler.getRanking((Result)o1) - profiler.getRanking((Result)o2);
		return (ascendant ? cmp : -cmp);
	}
}
