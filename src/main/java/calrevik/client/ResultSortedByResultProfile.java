package calrevik.client;

import calrevik.data.Result;

/**
 * Sorts results by their ranking in a relevance profile.
 */
public class ResultSortedByResultProfile extends ResultSorter
{
	private QueryProfiler profiler;

	public ResultSortedByResultProfile(QueryProfiler profiler)
	{
		this.profiler = profiler;
	}

	public int compare(Object o1, Object o2)
	{
		int cmp = profiler.getRanking((Result)o1) - profiler.getRanking((Result)o2);
		return order(cmp);
	}
}
