package calrevik.jspapi.bean;

import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.jsp.PageContext;

import calrevik.client.ClientException;
import calrevik.client.QueryProfiler;
import calrevik.client.QuerySetManager;
import calrevik.data.Result;
import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;

/** JavaBean for querying profile information.
 * The bean gives access to the query profiler kept by the query set manager.
 * The bean allows to add/remove entries to profile the query.
 */
public class QueryProfileBean implements BeanLifeCycle
{
   /** the default profile type used. */
   public static final String DEFAULT_PROFILE_TYPE = "Text";
   /** the current profiler to be used. */
   private QueryProfiler profiler = null;

   /** initializes the bean in the context. */
   public void initialize(PageContext page) throws JSPApiException
   {
      try
      {
         QuerySetManager queryManager = JSPUtil.getQuerySetManager(page);
         // The profiler lives in the query set manager under this key, which must match the one
         // used in storeData(). A ClientException or a missing entry starts a fresh profiler.
         profiler =
            (QueryProfiler)queryManager.getObject(
               "calrevik.client.QueryProfile");
         if (profiler == null)
            // no profiler stored yet
            profiler = new QueryProfiler();
      }
      catch (ClientException ex)
      { //no profiler
         profiler = new QueryProfiler();
      }
      try
      {
         // send to the profile the relevantAttribute domain element
         String relevantAttribs =
            JSPUtil.getBasicClient(page).getProperty("calrevik.profile.relevantAttributes");
         // The relevant attributes are set for the "Text" type, the same value as
         // DEFAULT_PROFILE_TYPE. Any failure here leaves the profiler as loaded.
         profiler.setRelevantAttributes("Text", relevantAttribs);
      }
      catch (Exception e)
      {
         // no relevantAttributes element, do nothing
      }
   }

   /** stores the bean data in the context.
    * it should be called at the end of the page.
    */
   public void storeData(PageContext page) throws JSPApiException
   {
      QuerySetManager queryManager = JSPUtil.getQuerySetManager(page);
      // Profile changes made through this bean reach the query set manager only through this call.
      queryManager.setObject("calrevik.client.QueryProfile", profiler);
   }

   /** cleans the bean.  */
   public void clean()
   {
      // After clean(), every profiler method fails until initialize() runs again.
      profiler = null;
   }

   /** adds an entry to the query profiler.
    * @param entry  the entry to be added.
    * @throws JSPApiDataException if the entry is null.
    * @throws JSPApiException if the profiler failed to add the given entry.
    */
   public void addEntry(ProfileEntry entry) throws JSPApiException
   {
      if (entry == null)
         throw new JSPApiDataException("profile.error.nullEntry");
      try
      {
         profiler.addEntry(entry);
      }
      catch (ClientException ex)
      {
         // The ClientException is not attached to the thrown exception.
         throw new JSPApiException("profile.error.addEntry");
      }
   }

   /** removes an entry from the query profiler.
    * @param entry  the entry to be removed.
    * @throws JSPApiDataException if the entry is null.
    * @throws JSPApiException if the profiler failed to remove the given entry.
    */
   public void removeEntry(ProfileEntry entry) throws JSPApiException
   {
      if (entry == null)
         throw new JSPApiDataException("profile.error.nullEntry");
      try
      {
         profiler.removeEntry(entry);
      }
      catch (ClientException ex)
      {
         throw new JSPApiException("profile.error.removeEntry");
      }
   }

   /** gets the ranking of the given document.
    * @param docResult the document whose ranking is to be computed.
    * This argument must not be null.
    * @return the ranking.
    * @throws JSPApiDataException if the document is null.
    */
   public int getRanking(Result docResult) throws JSPApiException
   {
      if (docResult == null)
         throw new JSPApiDataException("profile.error.nullResult");
      return profiler.getRanking(docResult);
   }

   /** gets all the entries of the profiler.
    * @return an enumeration of all the profiled queries.
    */
   public Enumeration getEntries() throws JSPApiException
   {
      return profiler.getEntries();
   }

   /** gets all entries matching a given profile type.
    * @param profileType the profile type whose related entries are to be returned.
    * @param normalized <code>true</code> if the entries rankings are normalized.
    * @return an enumeration of Profile Entries.
    */
   public Enumeration getEntries(String profileType, boolean normalized)
      throws JSPApiException
   {
      if (profileType == null)
         throw new JSPApiDataException("profile.error.nullType");
      try
      {
         return profiler.getEntries(profileType, normalized);
      }
      catch (ClientException ex)
      {
         throw new JSPApiException("profile.error.unknownType");
      }
   }

   /** returns the number of entries in the profiler.
    */
   public int countEntries() throws JSPApiException
   {
      return profiler.countEntries();
   }

   /** gets the top rated  five keywords of the profiler.
    * @return an enumeration of sorted entries.
    */
   public Enumeration getRankingKeys() throws JSPApiException
   {
      return getRankingKeys(5);

   }

   /** gets the top <code>maxSize</code> rated  keywords of the profiler.
    * @param maxSize the maximum number of keywords to be returned.
    * @return an enumeration of sorted entries.
    */
   public Enumeration getRankingKeys(int maxSize) throws JSPApiException
   {
      return profiler.getRankingKeys(maxSize);

   }

   /** gets the top rated five keywords for a given profile type.
    * @param profileType the profile type whose related entries are to be returned.
    * @param normalized <code>true</code> if the entries rankings are normalized.
    * @return a ProfileKeywords object.
    */
   public ProfileKeywords getRankingKeys(String profileType, boolean normalized)
      throws JSPApiException
   {
      if (profileType == null)
         throw new JSPApiDataException("profile.error.nullType");
      return getRankingKeys(profileType, normalized, 5);

   }

   /** gets the top rated <code>maxSize</code> keywords for a given profile type.
    * @param profileType , the profile type whose related entries are to be returned.
    * @param normalized <code>true</code> if the entries rankings are normalized.
    * @param maxSize the maximum number of keywords to be returned.
    * @return a ProfileKeywords object.
    * @throws JSPApiException if the profile type is unknown.
    */
   public ProfileKeywords getRankingKeys(
      String profileType,
      boolean normalized,
      int maxSize)
      throws JSPApiException
   {
      if (profileType == null)
         throw new JSPApiDataException("profile.error.nullType");
      try
      {
         // The profiler takes normalized before profileType, unlike this method's parameter order.
         return profiler.getRankingKeys(normalized, profileType, maxSize);
      }
      catch (ClientException ex)
      {
         throw new JSPApiException("profile.error.unknownType");
      }
   }

   /**
    *returns an iterator of all the profile types used by profiled queries.
    *@throws JSPApiException
    */
   public Iterator getProfileTypes() throws JSPApiException
   {
      return profiler.getProfileTypes();
   }
   /** Clears the profiler.
    */
   public void clearProfile() throws JSPApiException
   {
      profiler.clearProfile();
   }
}
