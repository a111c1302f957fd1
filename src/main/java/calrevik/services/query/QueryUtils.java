/*
 * Static helpers shared by the query services. Term extraction and replacement each run on one
 * shared instance, and both methods are synchronized on the class, so one translation at a time
 * uses the translator's replacement field. The remaining methods copy elements between List,
 * Vector and Enumeration.
 */
package calrevik.services.query;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import calrevik.data.Constraint;
import calrevik.data.DataException;
import calrevik.data.TermExtractor;

public class QueryUtils
{
	private static TermExtractor termExtractor = new TermExtractor(false, false);

	private static QueryTranslator translator = new QueryTranslator();

	public static synchronized List extractTerms(Constraint cnstr)
	{
		return termExtractor.getTerms(cnstr);
	}

	public static synchronized Constraint applyReplacements(HashMap map, Constraint cnstr)
	{
		Constraint c = null;

		try
		{
			c = translator.translateConstraint(map, cnstr);
		}
		catch (DataException e)
		{
			// If translation fails, the input constraint is returned unchanged, which callers
			// cannot tell apart from a map with no matching words.
			c = cnstr;
		}
		return c;
	}

	/**
	 * Construit une enumeration des elements de la liste specifiee.
	 */
	public static Enumeration enumerate(List list)
	{
		// The enumeration runs over a copy, so later changes to list do not affect it.
		Vector v = new Vector();
		for (Iterator it = list.iterator(); it.hasNext();)
		{
			v.add(it.next());
		}
		return v.elements();
	}

	/**
	 * Construit une liste des elements de l'enumeration.
	 */
	public static List toList(Enumeration e)
	{
		ArrayList alist = new ArrayList(5);
		while (e.hasMoreElements())
		{
			alist.add(e.nextElement());
		}
		return alist;
	}

	/**
	 * Construit un vecteur des elements de la liste specifiee.
	 */
	public static Vector toVector(List list)
	{
		Vector v = new Vector();
		for (Iterator it = list.iterator(); it.hasNext();)
		{
			v.add(it.next());
		}
		return v;
	}
}
