/*
 * Orders results by one attribute's value, as numbers when both values parse as doubles and
 * otherwise as text ignoring case; the sorter's direction is then applied.
 */
package calrevik.client;

import calrevik.data.Attribute;
import calrevik.data.Result;

/**
 * Sorts results by the value of one attribute; results without the attribute come last.
 */
public class ResultSortedByAttrib extends ResultSorter
{
	private String attribute;

	public ResultSortedByAttrib(String attribute)
	{
		this.attribute = attribute;
	}

	public int compare(Object o1, Object o2)
	{
		String v1 = valueOf((Result)o1);
		String v2 = valueOf((Result)o2);
		// A missing value sorts after any present one even in descending order, because this
		// return skips order().
		if(v1 == null || v2 == null)
			return (v1 == null ? (v2 == null ? 0 : 1) : -1);
		int cmp;
		try
		{
			cmp = Double.compare(Double.parseDouble(v1), Double.parseDouble(v2));
		} catch(NumberFormatException e)
		{
			cmp = v1.compareToIgnoreCase(v2);
		}
		return order(cmp);
	}

	private String valueOf(Result result)
	{
		Attribute attr = result.getAttribute(attribute);
		return (attr == null ? null : attr.getValue());
	}
}
