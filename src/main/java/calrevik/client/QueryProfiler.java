package calrevik.client;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import com.askonce.profile.Profile;

import calrevik.data.Result;
import calrevik.jspapi.bean.ProfileEntry;
import calrevik.jspapi.bean.ProfileKeywords;
import calrevik.services.cluster.ClusterAdapters;
import calrevik.services.cluster.ProfileKeywordsAdapter;

/**
 * The relevance profile of a query: results the user gave as positive or
 * negative examples, by profile type. It ranks the other results by their
 * likeness to the examples and gives the keywords of each side. It is stored
 * with its query; the ranking engine is rebuilt from the entries.
 */
public class QueryProfiler implements Serializable
{
	static final long serialVersionUID = 123L;

	/** the examples, ProfileEntry objects */
	private Vector entries = new Vector();
	/** the attributes ranked for each profile type */
	private Hashtable relevantAttributes = new Hashtable();
	private transient Profile profile = null;

	private Profile profile()
	{
		if(profile == null)
		{
			profile = new Profile();
			for(Enumeration en = relevantAttributes.keys(); en.hasMoreElements();)
			{
				String type = (String)en.nextElement();
				profile.setRelevantAttributes(type, (String)relevantAttributes.get(type));
			}
			for(int i = 0; i < entries.size(); i++)
				profile.addEntry(ClusterAdapters.toDocProfileEntry((ProfileEntry)entries.elementAt(i), null));
		}
		return profile;
	}

	/**
	 * @param attributes the attributes compared for the profile type, separated by commas
	 */
	public void setRelevantAttributes(String type, String attributes)
	{
		relevantAttributes.put(type, (attributes == null ? "" : attributes));
		profile = null;
	}

	public void addEntry(ProfileEntry entry) throws ClientException
	{
		if(entry.getType() == null || entry.getResult() == null)
			throw new ClientException("Incomplete profile entry");
		entries.addElement(entry);
		profile = null;
	}

	/**
	 * Removes the entries of the same type and sign for the same result.
	 */
	public void removeEntry(ProfileEntry entry) throws ClientException
	{
		if(entry.getType() == null || entry.getResult() == null)
			throw new ClientException("Incomplete profile entry");
		for(int i = entries.size() - 1; i >= 0; i--)
		{
			ProfileEntry e = (ProfileEntry)entries.elementAt(i);
			if(e.getType().equals(entry.getType()) && e.isPositive() == entry.isPositive()
					&& sameResult(e.getResult(), entry.getResult()))
				entries.removeElementAt(i);
		}
		profile = null;
	}

	private static boolean sameResult(Result r1, Result r2)
	{
		return (r1.getSequenceNumber() == r2.getSequenceNumber()
				&& String.valueOf(r1.getBackendName()).equals(String.valueOf(r2.getBackendName())));
	}

	public void clearProfile()
	{
		entries.removeAllElements();
		profile = null;
	}

	public int countEntries()
	{
		return entries.size();
	}

	/**
	 * @return all the entries (ProfileEntry)
	 */
	public Enumeration getEntries()
	{
		return entries.elements();
	}

	/**
	 * @return the positive or negative entries (ProfileEntry) of a profile type
	 * @throws ClientException for a type without entries
	 */
	public Enumeration getEntries(String type, boolean positive) throws ClientException
	{
		checkType(type);
		Vector list = new Vector();
		for(int i = 0; i < entries.size(); i++)
		{
			ProfileEntry e = (ProfileEntry)entries.elementAt(i);
			if(e.getType().equals(type) && e.isPositive() == positive)
				list.addElement(e);
		}
		return list.elements();
	}

	private void checkType(String type) throws ClientException
	{
		for(Iterator it = getProfileTypes(); it.hasNext();)
			if(it.next().equals(type))
				return;
		throw new ClientException("Unknown profile type " + type);
	}

	/**
	 * @return the profile types (String) that have entries
	 */
	public Iterator getProfileTypes()
	{
		return profile().getTypes();
	}

	/**
	 * @return the ranking of a result, from -100 (like the negative examples) to 100 (like the positive ones)
	 */
	public int getRanking(Result result)
	{
		return profile().getRanking(ClusterAdapters.toDocument(result, null));
	}

	/**
	 * @return the best keywords (ProfileKeywords) of each type and sign that has entries
	 */
	public Enumeration getRankingKeys(int maxSize)
	{
		return ClusterAdapters.toProfileKeywordsEnumeration(profile().getRankingKeys(maxSize));
	}

	/**
	 * @return the best keywords of the positive or negative entries of a profile type
	 * @throws ClientException for a type without entries
	 */
	public ProfileKeywords getRankingKeys(boolean positive, String type, int maxSize) throws ClientException
	{
		checkType(type);
		return new ProfileKeywordsAdapter(profile().getRankingKeys(type, positive, maxSize));
	}
}
