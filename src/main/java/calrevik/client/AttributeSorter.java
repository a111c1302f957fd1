package calrevik.client;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Sorts a vector of CoverageAttribute by name, so that the occurrences of
 * one attribute become neighbours.
 */
public class AttributeSorter implements Comparator
{
	private boolean ascending = true;

	public void setAscending(boolean ascending)
	{
		this.ascending = ascending;
	}

	public void sort(Vector attributes)
	{
		if(attributes != null)
			Collections.sort(attributes, this);
	}

	public int compare(Object o1, Object o2)
	{
		int cmp = ((CoverageAttribute)o1).getName().compareTo(((CoverageAttribute)o2).getName());
		return (ascending ? cmp : -cmp);
	}
}
