package calrevik.jspapi.bean;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.PageContext;

import calrevik.client.QuerySetManager;
import calrevik.data.Domain;
import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiError;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiSynchroException;

/** 
 * This bean handles all the possible domains.<br>
 * The jsp page is supposed to set the Domains to be selected by the Query
 * BackEnd.
 */

public class QueryDomainsBean
   implements BeanLifeCycle
{

   //=============================================================
   //data
   //=============================================================
   /**the internal name of user selected domains. */
   private String[] domains = null;

   /**the internal names of displayed domains. */
   private String[] displayedDomains = null;

   /**the internal names of backends of the displayed domains. */
   private Vector[] displayedBackends = null;

   //=============================================================
   //   Class methods
   //=============================================================
   /** Sets the domains of the query.
    * @param domains the internal domain names to be set. This value must be 
    *        taken from a call to DomainProperties.getInternalName().
    */
   public void setDomain(String[] domains)
   {
      if (domains == null)
         this.domains = null;
      else
      {
         int length = domains.length;
         this.domains = new String[length];
         // The array is copied, so later changes to the caller's array do not alter the selection.
         System.arraycopy(domains, 0, this.domains, 0, length);
      }
   }

   /** Sets a domain of the query as defined in domains vectors.
    * @param index the index of the domain in the domains vector.
    * @param domain the internal domain name to be set. This value must be 
    *        taken from a call to DomainProperties.getInternalName().
    */
   public void setDomain(int index, String domain) throws JSPApiException
   {
      // This only replaces an existing slot; the array length is fixed by setDomain(String[]) or
      // setStringDomains().
      if (domains == null || index < 0 || index >= domains.length)
         throw new JSPApiDataException("OutOfBoundDomain",
               "The end-user tried to set a domain for "
               + "a bad domain index. JSP should first define the "
               + "domains with setDomain(String[]), which set the "
               + "number of domains.");

      domains[index] = domain;
   }

   /** Gets the domains of the query.
    * <p>When the values returned by getDomains() are given back to
    * setDomain() or setStringDomains(), the internal name of the domains are
    * expected. The DomainProperties.getInternalName() provides such values.
    * @return the domains of the query, in their internal format.
    */
   public String[] getDomains()
   {
      // This is the internal array itself; writing to it changes the selection.
      return domains;
   }

   /** Gets a domain of the query as defined in domains vectors.
    * <p>When the values returned by getDomain() are given back to
    * setDomain() or setStringDomains(), the internal name of the domains are
    * expected. The DomainProperties.getInternalName() provides such values.
    * @param index the index of the domain in the domains vector.
    * @return the domain of the query in the domains vector, in its internal 
    * format.
    */
   public String getDomain(int index)
   {
      if (domains == null || index >= domains.length)
         return null;
      return domains[index];
   }

   /** Sets the domains of the query with a comma separated string value.
    * @param domains the domains of the query. multiple domain names are 
    *        separated by comma. This string must represent the domains
    *        using their internal names i.e. the values returned by calls to
    *        DomainProperties.getInternalName().
    */
   public void setStringDomains(String domains)
   {
      if (domains == null || domains.length() == 0)
      {
         this.domains = null;
         return;
      }
      // Empty tokens are skipped and spaces are kept: "a,,b" gives {"a","b"}, while "a, b" gives
      // {"a"," b"}. A string of only commas gives an empty array, which storeData() rejects.
      StringTokenizer tokens = new StringTokenizer(domains, ",");
      this.domains = new String[tokens.countTokens()];
      int i = 0;
      while (tokens.hasMoreTokens())
      {
         this.domains[i] = tokens.nextToken();
         i++;
      }
   }

   /** Gets the names of the domains to be displayed of the query.
    * @return the names of the domains to be displayed of the query.
    * This values should be used for display ONLY
    */
   public String[] getDisplayedDomains()
   {
      return displayedDomains;
   }

   /** Sets the displayed domains and their backends of the query.
    * @param displayedDomains the displayed domains of the query.
    * @param displayedBackends the displayed backends of the query. The 
    *        backend name is composed of the name of its displayed domain
    *        concatenated with the character '/', then concatenated with the
    *        internal name of the backend domain. (e.g. if displayedBackend
    *        is "Documentation/Communications", it constitutes a backend of
    *        the displayedDomain "Documentation", whose name is "Communications".)
    */
   public void setDisplayedDomains(
      String[] displayedDomains,
      String[] displayedBackends)
   {
      // Both arrays are required; if either is null, both displayed arrays are cleared.
      if (displayedDomains == null || displayedBackends == null)
      {
         this.displayedDomains = null;
         this.displayedBackends = null;
      }
      else
      {
         int length = displayedDomains.length;
         this.displayedDomains = new String[length];
         this.displayedBackends = new Vector[length];

         for (int i = 0; i < length; i++)
         {
            this.displayedDomains[i] = displayedDomains[i];
            this.displayedBackends[i] = new Vector();
         }
         assignBackends(displayedBackends);
      }
      // This prunes the current selection against the new displayed list, so
      // setDomain()/setStringDomains() should come first. Selections set afterwards are not
      // pruned.
      keepSelectedDomains();
   }

   /** Gets an enumeration of the displayed backend domains.
    * <p>Displayed backend domains correspond to the java.lang.String 
    * representation of internal domain names.
    * @param index the index of the displayed backend's parent in the
    * displayed domains vector.
    * @return an enumeration of the displayed backends.
    */
   public java.util.Enumeration getDisplayedBackends(int index)
   {
      if (index < 0
         || displayedBackends == null
         || index >= displayedBackends.length
         || displayedBackends[index] == null)
         return (new Vector().elements());

      return displayedBackends[index].elements();
   }

   /** checks if a domain is part of the diplayed domains or not.
    * @param domain the domain to be checked.
    * @return <code>true</code> is the argument corresponds to a displayed
    * domain, <code>false</code> otherwise.
    */
   public boolean isDisplayedDomain(String domain)
   {
      boolean isDomain = false;
      if (domain != null && displayedDomains != null)
      {
         int i = 0;
         while (i < displayedDomains.length && !isDomain)
         {
            isDomain = domain.equals(displayedDomains[i]);
            i++;
         }
      }
      return isDomain;
   }

   /** checks if a domain is part of the diplayed backends or not.
    * @param parentDomain the back end's parent domain.
    * @param backEnd the domain to be checked.
    * @return <code>true</code> is the argument corresponds to a displayed
    * backend, <code>false</code> otherwise.
    */
   public boolean isDisplayedBackend(String parentDomain, String backEnd)
   {
      boolean isBackEnd = false;
      if (parentDomain != null
         && displayedDomains != null
         && backEnd != null
         && displayedBackends != null)
      {
         boolean found = false;
         for (int i = 0;
            i < displayedDomains.length && !found;
            i++)
         {
            // The search stops at the first displayed domain with this name, whether or not the
            // backend is found under it.
            found = parentDomain.equals(displayedDomains[i]);
            if (found && displayedBackends[i] != null)
            {
               int j = 0;
               while (j < displayedBackends[i].size() && !isBackEnd)
               {
                  isBackEnd = backEnd.equals(displayedBackends[i].elementAt(j));
                  j++;
               }
            }
         }
      }
      return isBackEnd;
   }

   /** Initializes the bean with the current values in the client.
    * @param page the context of the jsp page.
    */
   public void initialize(PageContext page) throws JSPApiException
   {
      // Clearing first means a missing current query leaves the selection null rather than stale.
      // The loaded selection is not pruned against the displayed domains here.
      clean();
      loadQueryDomains(page);
      restoreDisplayedDomains(page);
   }

   /**prepares the bean for later use. */
   public void clean()
   {
      domains = null;
      displayedDomains = null;
      displayedBackends = null;
   }

   /** Stores the values of the bean in the client.
    * @param page the context of the jsp page.
    * @throws JSPApiDataException when domains name are empty values.
    * @throws JSPApiSynchroException when the jsp page is not coherent with 
    * FS2 client.
    * @throws calrevik.jspapi.JSPApiError when the source selection fails 
    * unexpectedly.
    */
   public void storeData(PageContext page, String queryId)
      throws JSPApiException
   {
      if (!JSPUtil.isCurrentQueryId(page, queryId))
         throw new JSPApiSynchroException("InternalErrorView",
            "The end-user displayed page is not coherent "
            + " with FS2 client. The InternalErrorView has been sent "
            + "to the end-user.");

      if (displayedDomains == null || displayedBackends == null)
         throw new JSPApiDataException("NoDisplayedDomain",
               "The end user did not specify the domain to "
               + "display in the search page");
      // A null or empty selection, or any blank name, is rejected before the query set manager is
      // touched.
      if (!allNonBlank(this.domains))
         throw new JSPApiDataException("NoDomainSelected",
               "The end user did not specify the selected domain for "
               + "the search. Please set the selected domains through "
               + " setDomain() or setStringDomains() into QueryDomainsBean.");

      QuerySetManager querySetManager = JSPUtil.getQuerySetManager(page);
      try
      {
         Vector backends[] = new Vector[domains.length];
         for (int i = 0; i < domains.length; i++)
         {
            int index = displayedDomainIndex(domains[i]);
            // backends[i] stays null when the selected domain is not displayed or has no backends.
            // The vector is shared with displayedBackends, not copied.
            if (index >= 0 && displayedBackends[index].size() > 0)
               backends[i] = displayedBackends[index];
         }
         querySetManager.selectDomains(domains, backends);
      }
      catch (Exception e)
      {
         throw new JSPApiError(
            "SourceSelectionError",
            "Failed to select the sources,  check the JSP "
            + "domains in domains.conf and web.xml.",
            e);
      }

   }

   /**
    * Checks whether the given domain is part of the list of selected domains.
    * @param dom the domain to be checked.
    * @return <code>true</code> if the given domain is among the selected domains.
    */
   public boolean isSelectedDomain(String dom)
   {
      boolean res = false;
      if (dom != null && domains != null)
         for (int i = 0; i < domains.length && !res; i++)
            res = dom.equals(domains[i]);
      return res;
   }

   //=============================================================
   //   Private methods
   //=============================================================
   /** Fills the displayed domains vectors.
    */
   private void restoreDisplayedDomains(PageContext page)
      throws JSPApiException
   {
      try
      {
         // This stays null when there is no current query (id 0), giving the full maximum to
         // restored domains.
         Object[] currentQueryDomains = null;
         QuerySetManager querySetManager = JSPUtil.getQuerySetManager(page);
         if (querySetManager.getCurrentQueryId() != 0)
            currentQueryDomains =
               toObjectArray(querySetManager.getQueryDomains());
         Object[] restoreDomains =
            toObjectArray(JSPUtil
               .getAccountSettingManager(page)
               .getEndUserDomain()
               .getSubDomains());
         Domain root = JSPUtil.getBasicClient(page).getRootDomain();
         JSPConfig config =
            (JSPConfig) page.getAttribute("jspConfig", PageContext.APPLICATION_SCOPE);
         fillDisplayedDomains(
            root.getSubDomains(),
            currentQueryDomains,
            restoreDomains,
            config.getMaxSelectedDomains());
      }
      catch (Exception e)
      {
         throw JSPUtil.analyzeException(
            e,
            "InternalError",
            "Failed to restore " + "the displayed domains for the query");
      }
   }

   /** Fills the selected domains array.
    */
   private void loadQueryDomains(PageContext page) throws JSPApiException
   {

      QuerySetManager querySetManager = JSPUtil.getQuerySetManager(page);

      // Query id 0 means no current query, so there is nothing to select.
      if (querySetManager.getCurrentQueryId() == 0)
      {
         domains = null;
         return;
      }

      Enumeration doms = querySetManager.getQueryDomains();

      Vector domainsVect = new Vector(10);
      while (doms.hasMoreElements())
         domainsVect.add(((Domain)doms.nextElement()).getInternalName());

      int size = domainsVect.size();
      domains = new String[size];
      System.arraycopy(domainsVect.toArray(), 0, domains, 0, size);
   }

   /** Transfer an enumeration into an array of objects.
    * @param enumeration an enumeration which gathers the elements to
    * be extracted.
    * @return an array of object.
    */
   private Object[] toObjectArray(Enumeration enumeration)
   {
      Vector vector = new Vector(10);

      if (enumeration != null)
         while (enumeration.hasMoreElements())
            vector.add(enumeration.nextElement());
      return vector.toArray();
   }

   /** Tests whether all strings in the array are non null and not empty.
    * @param strs the array of strings to be tested. The elements of the array should
    * be filled with values.
    * @return <code>true</code> if all elements are not null and not empty.
    */
   private boolean allNonBlank(String strs[])
   {
      boolean allFilled = true;
      // A null or empty array counts as not filled, and whitespace-only names count as blank.
      if (strs == null || strs.length == 0)
         allFilled = false;
      else
         for (int i = 0; i < strs.length && allFilled; i++)
            allFilled =
               strs[i] != null && strs[i].trim().length() != 0;
      return allFilled;
   }

   /** Gets the index of the domain in the displayed domains.
    * @param domain the name of the domain to be searched for.
    * @return the index of the domain in the displayed domains, or -1 if the
    * domain is not a displayed domain.
    */
   private int displayedDomainIndex(String domain)
   {
      int res = -1;
      if (domain != null
         && domain.length() > 0
         && displayedDomains != null)
         for (int i = 0; i < displayedDomains.length; i++)
            if (domain.equals(displayedDomains[i]))
            {
               res = i;
               break;
            }
      return res;
   }

   /**
    * Fills the displayed domains array.
    * @param subDomains all the children domains of the root domain
    * @param currentQueryDomains the domains of the current query, or null.
    * @param restoreDomains the domains restored from the account settings.
    * @param maxSelectedDomains maximum number of displayed domains.
    */
   private void fillDisplayedDomains(
      Enumeration subDomains,
      Object[] currentQueryDomains,
      Object[] restoreDomains,
      int maxSelectedDomains)
   {
      // Slots left for domains restored from the account settings once the current query's domains
      // are counted. For example, a maximum of 5 with 2 query domains leaves 3. With no current
      // query the whole maximum is available. If the query has more domains than the maximum, the
      // value goes negative and no restored domain is added.
      int currentQueryDomainSize =
         currentQueryDomains == null
            ? maxSelectedDomains
            : maxSelectedDomains - currentQueryDomains.length;
      int labelledDomainSize = 0;
      Vector displayedDom = new Vector(maxSelectedDomains);

      // The displayed order follows the root's subdomain enumeration, not the query or settings
      // order. The total never exceeds maxSelectedDomains, even for current query domains.
      while (subDomains.hasMoreElements()
         && displayedDom.size() < maxSelectedDomains)
      {
         String domain =
            ((Domain)subDomains.nextElement()).getInternalName();
         int index = indexOfDomain(domain, currentQueryDomains);
         // Current query domains are always kept, up to the overall maximum; only restored domains
         // count against labelledDomainSize.
         if (index >= 0)
            displayedDom.add(currentQueryDomains[index]);
         else if (labelledDomainSize < currentQueryDomainSize)
         {
            index = indexOfDomain(domain, restoreDomains);
            if (index >= 0)
            {
               displayedDom.add(restoreDomains[index]);
               labelledDomainSize++;
            }
         }
      }

      int numberDomains = displayedDom.size();

      displayedDomains = new String[numberDomains];
      displayedBackends = new Vector[numberDomains];
      for (int i = 0; i < numberDomains; i++)
      {
         Domain displayedDomain =
            (Domain) displayedDom.elementAt(i);
         displayedDomains[i] = displayedDomain.getInternalName();
         displayedBackends[i] = backendNames(displayedDomain);
      }
   }

   /** get the position of the domain in the object vector.
    * @param domain internal name of the domain.
    * @param domains Domain array of the domains to be searched.
    * @return the index of the domain. -1 if domain not found.
    */
   private int indexOfDomain(String domain, Object[] domains)
   {
      int index = -1;

      if (domains == null || domain == null)
         return (index);

      for (int i = 0; i < domains.length; i++)
      {
         Domain cdp =
            (Domain)domains[i];
         if (domain.equals(cdp.getInternalName()))
         {
            index = i;
            break;
         }
      }

      return (index);
   }

   /**
    * Assigns the given backends to their displayed parent domains.
    * @param backendNames the backend names, each prefixed by the name of its
    * displayed domain and the character '/'.
    */
   private void assignBackends(String[] backendNames)
   {
      if (backendNames == null)
         return;

      for (int i = 0; i < backendNames.length; i++)
      {
         String nextBackend = backendNames[i];
         if (nextBackend == null)
            continue;

         // Matching on the name plus '/' keeps "Doc" from claiming "Documentation/Communications".
         // That entry becomes "Communications" under "Documentation". The first matching displayed
         // domain wins, and a backend with no matching prefix is dropped.
         for (int j = 0; j < displayedDomains.length; j++)
            if (backendNames[i].startsWith(displayedDomains[j] + '/'))
            {
               // The vectors are already created by setDisplayedDomains(); this only covers a
               // missing one.
               if (displayedBackends[j] == null)
                  displayedBackends[j] = new Vector(5);
               displayedBackends[j].add(
                  nextBackend.substring(displayedDomains[j].length() + 1));
               break;
            }
      }

   }
   /**
    * Gets the backend names of the given domain
    * @return a vector of the internal names of the backends of the domain.
    */
   private Vector backendNames(Domain prop)
   {
      Vector backNames = new Vector(5);
      Enumeration backends = prop.getBackends();
      while (backends.hasMoreElements())
         backNames.add(((Domain)backends.nextElement()).getInternalName());
      return backNames;
   }

   /**
    * Keeps only the selected domains that are displayed; falls back to the
    * first displayed domain, if any, when none of them is displayed.
    */
   private void keepSelectedDomains()
   {
      if (domains == null || displayedDomains == null)
         return;
      String[] tmpDoms = new String[domains.length];
      int index = 0;
      for (int i = 0; i < domains.length; i++)
      {
         if (isDisplayedDomain(domains[i]))
         {
            tmpDoms[index] = domains[i];
            index++;
         }
      }
      // If nothing selected is displayed, the first displayed domain becomes the sole selection.
      // With no displayed domains, the selection ends up empty, not null.
      if (index == 0 && displayedDomains.length > 0)
         domains = new String[] { displayedDomains[0]};
      else
      {
         domains = new String[index];
         System.arraycopy(tmpDoms, 0, domains, 0, index);
      }
   }

}
