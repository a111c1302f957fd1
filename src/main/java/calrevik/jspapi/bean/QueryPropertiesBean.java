package calrevik.jspapi.bean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.PageContext;

import calrevik.client.QuerySetManager;
import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.util.HtmlUtil;

/** Represents the properties of the current query.
 * The properties of the query are stored in the query set manager.
 */
public class QueryPropertiesBean implements BeanLifeCycle
{
   //  ============================================================ 
   //  Data
   //  ============================================================ 
   /** Query name. */
   private String queryName = "";
   /** The filtering level used by the query. */
   private int filteringLevel = 0;
   /** whether the query should be translated. */
   private boolean queryTranslated = false;
   /** the source language of the query. */
   private String queryLanguage = null;
   /** the name of the message to be displayed in case of technical errors. */
   private String queryWarningMsg = null;

   /** custom properties of the bean, values by key. */
   private Map customProperties = new HashMap(20);

   //  ============================================================ 
   //  Class methods
   //  ============================================================ 
   /** Gets the name of the query.
    * @return the query name.
    */
   public String getQueryName()
   {
      return queryName;
   }

   /** Sets the query name.
    * @param queryName the name to be given to the query
    * @throws JSPApiDataException
    */
   public void setQueryName(String queryName) throws JSPApiException
   {
      if (queryName == null)
         throw new JSPApiDataException(
            "queryNameError",
            "The End-user specified an invalid query name");
      this.queryName = queryName;
   }

   /** Gets the translation flag.
    * If <code>true</code> the query should be translated in all languages.
    * @return the translation flag.
    */
   public boolean isQueryTranslated()
   {
      return queryTranslated;
   }
   /** Sets the translation flag.
    * @param queryTranslated set whether the query should be translated.
    */
   public void setQueryTranslated(boolean queryTranslated)
   {
      this.queryTranslated = queryTranslated;
   }

   /** gets the source language of the query.
    * @return the language of the query.
    */
   public String getQueryLanguage()
   {
      return queryLanguage;
   }
   /** sets the source language of the query.
    * @param queryLanguage the language of the query,
    * null if the language is not defined.
    */
   public void setQueryLanguage(String queryLanguage)
   {
      // Null is ignored, so the previous language stays. Other values are lower-cased, so "EN"
      // becomes "en".
      if (queryLanguage != null)
         this.queryLanguage = queryLanguage.toLowerCase();
   }

   /** gets the current filtering level of the query.
    * @return the filtering level of the query, 0 means no filtering.
    */
   public int getFilteringLevel()
   {
      return filteringLevel;
   }

   /** sets the filtering level of the query.
    * @param filtering the filtering level of the query,
    * 0 to set no filtering.
    */
   public void setFilteringLevel(int filtering)
   {
      filteringLevel = filtering;
   }

   /**
    * Sets a custom property identified by its key.
    * If the key is already set, its value is replaced.
    */
   public void setCustomProperty(String key, String value)
   {
      customProperties.put(key, value);
   }

   /**
    * Gets the value for a custom property.
    * The custom property is looked up in the bean's custom ones and, if necessary, in the query set manager.
    * @return the value of the custom property, <code>null</code> if the latter is not set.
    */
   public String getCustomProperty(String key, PageContext page)
      throws JSPApiException
   {
      String value = (String)customProperties.get(key);
      // A key set to null falls through to the query set manager.
      if(value != null) return value;
      String sessionKey =
         "CUSTOM-" + key;
      QuerySetManager queryManager =
         JSPUtil.getQuerySetManager(page);
      // Custom properties are kept in the query set manager under "CUSTOM-" plus the key; for
      // example, "color" is stored as "CUSTOM-color". storeData() writes them back with the same
      // prefix.
      value = queryManager.getProperty(sessionKey);
      
      // A value found here is cached, so storeData() writes it back unchanged.
      if(value != null) customProperties.put(key, value);
      
      return value;
   }

   public String getQueryWarningMsg()
   {
      return this.queryWarningMsg;
   }

   //  ============================================================ 
   //  Framework methods
   //  ============================================================ 
   /** initializes the bean in the context. */
   public void initialize(PageContext page) throws JSPApiException
   {
      QuerySetManager queryManager = JSPUtil.getQuerySetManager(page);
      long queryId = queryManager.getCurrentQueryId();

      // a current query exists: load its properties
      if (queryId != 0)
      {
         queryName = queryManager.getQueryName(queryId);
         queryTranslated =
            HtmlUtil.isTrue(
               queryManager.getProperty("IS_MULTILINGUAL_SEARCH_CLIR_PROP"));
         queryLanguage =
            queryManager.getProperty("SOURCE_LANGUAGE_CLIR_PROP");
         filteringLevel = queryManager.getFilteringLevel();
         // The cache is emptied so later lookups reread values from the query set manager.
         customProperties.clear();
         
         if(queryManager.hasDomainsError())
            queryWarningMsg = "ClientDomainsError";
         else 
            queryWarningMsg =  null;
      }
      // going to be reinitialized
      else
         clean();
   }

   /**prepares the bean for later use. */
   public void clean()
   {
      filteringLevel = 0;
      queryTranslated = false;
      queryLanguage = null;
      queryName = "";
      customProperties.clear();
      queryWarningMsg = null;
   }
   /** stores the bean data in the context.
    * it should be called at the end of the query.
    */
   public void storeData(PageContext page, String queryId)
      throws JSPApiException
   {
      // This check runs before the try block, so its exception is thrown as is rather than passed
      // through analyzeException().
      if (!JSPUtil.isCurrentQueryId(page, queryId))
         throw new JSPApiDataException(
            "InternalErrorView",
            "The end-user displayed page is not coherent "
               + " withECISclient. The InternalErrorView has been sent "
               + "to the end-user.");

      QuerySetManager queryManager = JSPUtil.getQuerySetManager(page);
      try
      {
         queryManager.setQueryName(queryManager.getCurrentQueryId(), queryName);
         queryManager.setFilteringLevel(filteringLevel);
         queryManager.setProperty(
            "IS_MULTILINGUAL_SEARCH_CLIR_PROP",
            String.valueOf(queryTranslated));
         // With no language set, any language already stored for the query is left in place.
         if (queryLanguage != null)
         {
            queryManager.setProperty("SOURCE_LANGUAGE_CLIR_PROP", queryLanguage);
         }

         for (Iterator keys = customProperties.keySet().iterator();
            keys.hasNext();
            )
         {
            String key = (String)keys.next();
            String value = (String)customProperties.get(key);
            queryManager.setProperty(
               "CUSTOM-" + key,
               value);
         }
         // All properties are set before updateQuery(), and saveQuery() runs only for a query not
         // yet saved.
         queryManager.updateQuery();
         if (!queryManager.isQuerySaved())
         {
            queryManager.saveQuery();
         }
      }
      catch (Exception e)
      {
         throw JSPUtil.analyzeException(
            e,
            "InternalError",
            "Failed to store the query "
               + "properties in the client (method "
               + "QueryPropertiesBean.storeData()).");
      }
   }

} // End QueryPropertiesBean
