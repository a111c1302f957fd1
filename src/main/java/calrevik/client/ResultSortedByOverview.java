package calrevik.client;

import java.util.Map;

import calrevik.data.Attribute;
import calrevik.data.Result;

/**
 * Sorts results by their overview: the values of the display attributes of their
 * backend (a map from backend name to attribute names) joined by a separator.
 */
public class ResultSortedByOverview extends ResultSorter
{
	private Map displayAttributes;
	private String separator;

	public ResultSortedByOverview(Map displayAttributes, String separator)
	{
		this.displayAttributes = displayAttributes;
		this.separator = separator;
	}

	public int compare(Object o1, Object o2)
	{
		int cmp = overview((Result)o1).compareToIgnoreCase(overview((Result)o2));
		return order(cmp);
	}

	private String overview(Result result)
	{
		String[] names = (String[])displayAttributes.get(result.getBackendName());
		StringBuffer text = new StringBuffer();
		for(int i = 0; names != null && i < names.length; i++)
		{
			Attribute attr = result.getAttribute(names[i]);
			if(attr == null || attr.getValue() == null)
				continue;
			if(text.length() > 0)
				text.append(separator);
			text.append(attr.getValue());
		}
		return text.toString();
	}
}
