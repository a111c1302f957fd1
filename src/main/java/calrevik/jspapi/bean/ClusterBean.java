package calrevik.jspapi.bean;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.jsp.PageContext;

import calrevik.client.BasicClient;
import calrevik.client.QuerySetManager;
import calrevik.client.SelectionAttribute;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiInternalException;
import calrevik.jspapi.util.TreeView;
import calrevik.services.cluster.Cluster;
import calrevik.services.cluster.ClusterAdapters;
import calrevik.services.cluster.ClusterController;
import calrevik.util.StringUtil;

/**
 * Java bean object manipulating cluster data.
 */
public class ClusterBean implements BeanLifeCycle
{
  /** Return value indicating that there are clusters */
  public static final int YES = 0;
  /** Return value indicating that there are NO clusters */
  public static final int NO = 1;
  /**
   * Return value indicating that the clusters have beeen requested and are
   * currently loading
   */
  public static final int WAITING = 2;

  /**
   * Built by refresh and emptied by processCluster and clean. Methods call setCurrent before
   * getInfo, setSelected or setOpened, so those act on the node set last.
   */
  private TreeView clusterTree = new TreeView();
  private boolean refreshed = false;
  /**
   * Case-insensitive, so "Title" and "title" are one strategy, isPotentialStrategy ignores case,
   * and iteration is in case-insensitive order.
   */
  private TreeSet potentialStrategies = new TreeSet(String.CASE_INSENSITIVE_ORDER);
  private String relevantAttributes = null;
  private String defaultRelevantAttributes = null;
  private String notRelevantAttributes = null;
  private String suffixNotRelevantAttributes = null;
  private String prefixNotRelevantAttributes = null;
  /**
   * True only if a cluster client existed and reported state -1 during initialize. processCluster
   * sets it back to false.
   */
  private boolean initialized;
  private String locale;


  /** Build an uninitialized ClusterBean. */
  public ClusterBean()
  {
  }

  /**
   * jspapi lifecycle spec: register the page context.
   */
  public void initialize(PageContext pageContext) throws JSPApiException
  {
    // The order matters: the default attributes and the not-relevant rules must be loaded before
    // setPotentialStrategies, which uses both.
    QuerySetManager qsm = JSPUtil.getQuerySetManager(pageContext);
    try
    {
      // Stays null unless setLocale was called before initialize.
      qsm.setLocale(locale);
      // Records whether the clustering module is present and in state -1
      ClusterController clusterClient = qsm.getClusterClient();
      // A missing cluster client counts as not initialized, not as an error.
      initialized = (clusterClient == null) ? false : (clusterClient.getState() == -1);

      // Initializes the attribute to use for clustering
      setDefaultRelevantAttributes(pageContext);
      // Initializes the list of non relevant attributes
      loadNotRelevantAttributes(pageContext);
      // Initializes the potential selectable attributes to use for the clustering
      setPotentialStrategies(pageContext);

      // A saved preference is kept only if it is still a potential strategy. Otherwise the default
      // is used and also pushed to the query set manager.
      if (isPotentialStrategy(qsm.getRelevantAttributes()))
	// Initializes the attribute to use for clustering from saved user preferences
	relevantAttributes = qsm.getRelevantAttributes();
      else
	// If not possible, initializes the attribute with the default value
	setRelevantAttributes(getDefaultRelevantAttributes(),pageContext);
    }
    catch (Exception e)
    {
      // Any failure in the steps above is rethrown under the key InitClusterError.
      throw JSPUtil.analyzeException(e, "InitClusterError", "Error while trying to init the clustering module");
    }

  }

  /** Set the locale passed to the query set manager on initialization.
   * @param locale locale to use.
   */
  public void setLocale(String locale)
  {
    this.locale = locale;
  }

  /** Was the Clustering module found in its initial state on initialization?
   * @return true if the module was initialized, false otherwise.
   */
  public boolean isInitialized()
  {
    return initialized;
  }


  /**
   * Starts clustering, then drops the old tree. The tree is cleared only if the manager call
   * succeeds. refreshed is reset, so isFirstRefresh is true until refresh runs again.
   */
  public void processCluster(PageContext pageContext, boolean pruning) throws JSPApiException
  {
    QuerySetManager qsm = JSPUtil.getQuerySetManager(pageContext);

    try
    {
      qsm.processCluster(pruning);
      initialized = false;
    }
    catch (Exception e)
    {
      throw JSPUtil.analyzeException(e, "InitClusterError", "Error while trying to init the clustering module");
    }

    clusterTree.clearAll();
    refreshed = false;
  }

  /**
   * Returns true if this refresh is the first time the bean is refreshed, in
   * other words, return false after one call to refresh.
   */
  public boolean isFirstRefresh()
  {
    return ! refreshed;
  }

  /**
   * Are there any clusters available? Returns NO for states -1 and 3,
   * WAITING for state 0 and YES otherwise.
   */
  public int areClustersAvailable(PageContext pageContext) throws JSPApiException
  {
    // Throws JSPApiInternalException when there is no cluster client. States -1 and 3 give NO, 0
    // gives WAITING, and any other value gives YES.
    ClusterController clusterClient = getClusterClient(pageContext, true);
    switch (clusterClient.getState())
    {
      case -1:
      case 3:
	return NO;

      case 0:
        return WAITING;

      default:
	return YES;
    }
  }

  /** wait for clusters to be available */
  public void waitClusters(PageContext pageContext) throws JSPApiException
  {
    ClusterController clusterClient = getClusterClient(pageContext, true);
    try
    {
      // An interruption just ends the wait, so callers cannot assume clusters are ready on return.
      clusterClient.waitClusters();
    }
    catch (InterruptedException ie)
    {
      // ignore
    }
  }


  /**
   * Returns the cluster tree.
   */
  public TreeView getClusterTree(PageContext pageContext) throws JSPApiException
  {
    return clusterTree;
  }

  /**
   * Are we in a state allowing a refresh of the Clusters ?
   */
  public int isRefreshAvailable(PageContext pageContext) throws JSPApiException
  {
    // States -1, 0, 3 and 4 give NO, 1 gives WAITING, and any other value gives YES.
    ClusterController clusterClient = getClusterClient(pageContext, true);
      switch (clusterClient.getState())
    {
      case -1:
      case 0:
      case 3:
      case 4:
	return NO;

      case 1:
	return WAITING;

      default:
	return YES;
    }
  }

  /** wait for refresh to be available */
  public void waitRefresh(PageContext pageContext) throws JSPApiException
  {
    ClusterController clusterClient = getClusterClient(pageContext, true);
    try
    {
      clusterClient.waitRefresh();
    }
    catch (InterruptedException ie)
    {
      // ignore
    }
  }

  /**
   * Refreshes the cluster list for later use.
   */
  public void refresh(PageContext pageContext) throws JSPApiException
  {
    ClusterController clusterClient = getClusterClient(pageContext, true);
    clusterClient.refresh();
    Iterator clusterList = clusterClient.getClusters();
    clusterTree.clearAll();
    // Top-level clusters are added under the current node, so the cursor is moved to the virtual
    // root first.
    String treeRoot = clusterTree.getVirtualRoot();
    clusterTree.setCurrent(treeRoot);
    if (clusterList != null)
    {
      while (clusterList.hasNext())
      {
	Cluster cluster = ClusterAdapters.wrapCluster((com.askonce.dlcc.Cluster)clusterList.next());
	ClusterInfoAdapter clusterInfo = new ClusterInfoAdapter(cluster);
	// Subclusters are not loaded here. setOpened loads them the first time a node is opened.
	clusterTree.addChild(clusterInfo, !cluster.hasSubClusters(), false);
      }
    }
    // Set even when the client returns no clusters, leaving an empty tree.
    refreshed = true;
  }


  /** Select or unselect a cluster.
    * @param id ID of the cluster node to select or unselect.
    * @param select true to select, false to unselect.
    * @param pageContext The servlet pageContext.
    */
   public void setSelected(String id, boolean select, PageContext pageContext) throws JSPApiException
   {
      clusterTree.setCurrent(id);

      ClusterInfoAdapter clusterInfo = (ClusterInfoAdapter) clusterTree.getInfo();
      if (clusterInfo == null)
        return;

      // Unselecting sends null to the client instead of the cluster.
      getClusterClient(pageContext, true).selectCluster(select ? clusterInfo.getCluster() : null);

      // The next operation are needed to update the clusterTree.
      clusterTree.setSelected(select);
   }

  /** Unselect if the current cluster is selected. */
  public void unselect(PageContext pageContext) throws JSPApiException
  {
    // Not required: with no cluster client this returns quietly instead of throwing.
    ClusterController cc = getClusterClient(pageContext, false);
    if (null == cc)
      return;
    cc.selectCluster((Cluster) null);
    String selectedId = clusterTree.getSelectedId();
    if (selectedId != null)
    {
      clusterTree.setCurrent(selectedId);
      clusterTree.setSelected(false);
    }
  }

  /** Is the current cluster selected?. */
  public boolean isSelected()
  {
    if (null == clusterTree)
      return false;

    String virtualRoot = clusterTree.getVirtualRoot();
    String selectedId = clusterTree.getSelectedId();
    // A selection on the virtual root counts as no selection.
    return (selectedId != null) && ! selectedId.equals(virtualRoot);
  }


   /** Is a subcluster of the current one selected ?
    * @return True if a sub cluster is selected, false otherwise (it is not an error if none is selected).
    */
  public boolean isSubClusterSelected()
  {
     String virtualRoot = clusterTree.getVirtualRoot();
     String selectedId = clusterTree.getSelectedId();
     if(null != selectedId && !virtualRoot.equals(selectedId))
     {
         // This moves the tree cursor, so callers must set it again before using the current node.
         // A father equal to the virtual root means a top-level cluster, so the result is false.
         clusterTree.setCurrent(selectedId);
         String fatherId = clusterTree.getFatherId();
         return (null != fatherId && ! virtualRoot.equals(fatherId));
     }
     else
       return false;
  }

  /** Get the fathers (parents) selected phrases to display.
    * @return Null if the current selected cluster doesn't have a father, its fathers phrases otherwise.
    */
  public Enumeration getFatherSelectedPhrases()
  {
     // Well it isn't a sub cluster, so it has no father.
     if(!isSubClusterSelected())
         return null;

     // The check above ensures the father exists and is not the virtual root, so it has info to
     // read.
     String selected = clusterTree.getSelectedId();
     clusterTree.setCurrent(selected);
     String fatherId= clusterTree.getFatherId();
     clusterTree.setCurrent(fatherId);
     ClusterInfo father = (ClusterInfo) clusterTree.getInfo();
     return father.getPhrases();
  }

  /** Get the fathers (parents) node.
    * @return A null string if the current selected cluster doesn't have a father, its node otherwise.
    */
  public String getFatherNode()
  {
     // Moves the tree cursor. Returns null when there is no father or the father id equals the
     // selected id.
     String selected = clusterTree.getSelectedId();
     clusterTree.setCurrent(selected);
     String fatherId= clusterTree.getFatherId();
     if(null == fatherId || fatherId.equals(selected))
         return null;
     return fatherId;
  }


  /** Get the phrases of the current selected cluster (if any).
    * @return Null if there isn't a selected cluster, its phrases otherwise.
    */
  public Enumeration getSelectedPhrases()
  {
    String virtualRoot = clusterTree.getVirtualRoot();
    String selectedId = clusterTree.getSelectedId();
    if(null == selectedId || virtualRoot.equals(selectedId))
      return null;
    clusterTree.setCurrent(selectedId);
    ClusterInfo sClus = (ClusterInfo) clusterTree.getInfo();
    return sClus.getPhrases();
   }

  /** Open or closes a node (sub cluster).
    * @param id ID of the node (sub cluster) to open or close
    * @param open Open it (true) or close it (false)?
    * @param pageContext The servlet pageContext.
    */
  public void setOpened(String id, boolean open, PageContext pageContext) throws JSPApiException
  {
    // Opens the node first. Children are imported only if it has none yet, and a node without
    // subclusters is marked terminal, so later calls return early.
    clusterTree.setCurrent(id);

    ClusterInfoAdapter clusterInfo = (ClusterInfoAdapter) clusterTree.getInfo();
    if (clusterInfo == null)
      return;

    // We can't open a leaf.
    if (clusterTree.isTerminal())
      return;

    clusterTree.setOpened(open);

    // Do we need to import the subtree?
    if (!clusterTree.hasChildren())
    {
      Enumeration subclusters = clusterInfo.getCluster().getSubClusters();
      if (subclusters != null && subclusters.hasMoreElements())
      {
	while (subclusters.hasMoreElements())
	{
	  Cluster cluster = (Cluster) subclusters.nextElement();
	  ClusterInfoAdapter subClusterInfo = new ClusterInfoAdapter(cluster);
	  clusterTree.addChild(subClusterInfo, !cluster.hasSubClusters(), false);
	}
      }
      else // If subclusters is null or has no more element, then it is a leaf.
        clusterTree.setTerminal(true);
    }
  }

  /** Gets all the clusters as an enumeration of Java beans. */
  public Enumeration getClusters(PageContext pageContext) throws JSPApiException
  {
    // Reads straight from the cluster client, not from the tree, so it does not depend on refresh.
    return ClusterAdapters.toClusterEnumeration(getClusterClient(pageContext, true).getClusters());
  }

  // ------------------
  // Clustering Configuration
  //-----------------


  public String getRelevantAttributes()
  {
    return relevantAttributes;
  }

  public void setRelevantAttributes(String attributes, PageContext pageContext) throws JSPApiException
  {
    // The field is set before the manager call, so if the call fails the bean keeps the new value.
    relevantAttributes = attributes;
    QuerySetManager qsm = JSPUtil.getQuerySetManager(pageContext);
    try
    {
      qsm.setRelevantAttributes(attributes);
    }
    catch (Exception e)
    {
      throw JSPUtil.analyzeException(e, "InternalError", "Can't set relevant attributes");
    }
  }

  public String getDefaultRelevantAttributes()
  {
    return defaultRelevantAttributes;
  }

 /**
  * Inits the default relevent attributes from the configuration file.<br>
  * If there is a problem to find those attributes, the defaults values used for clustering
  * are title, abstract, body and collection.
  */
  public void setDefaultRelevantAttributes(PageContext pageContext) throws JSPApiException
  {
    BasicClient basicClient = JSPUtil.getBasicClient(pageContext);

    try
    {
       // A failure or a missing property falls back to the built-in list. Spaces are then removed,
       // e.g. "title, abstract, body, collection" becomes "title,abstract,body,collection".
       defaultRelevantAttributes = basicClient.getProperty("calrevik.CLUSTER.defaultRelevantAttributes");
    }
    catch (Exception e)
    {
      // Nothing to do : no default values
    }
    finally
    {
       /** Set default relevant attributes if there is no information in the configuration file */
       if (null == defaultRelevantAttributes) defaultRelevantAttributes="title, abstract, body, collection";
    }
    // Remove all spaces from default relevant attributes
    defaultRelevantAttributes=StringUtil.removeChar(defaultRelevantAttributes,' ');
  }

 /**
  * Inits the non relevent attributes (not to be selected by the user for clustering)
  * used for clustering from the configuration.
  * There is 3 possible properties names possible :<br>
  * <ul>
  * <li>calrevik.CLUSTER.notRelevantAttributes : Equal contents value (not case-sensitive)
  * <li>calrevik.CLUSTER.suffixNotRelevantAttributes : end contents value (case-sensitive)
  * <li>calrevik.CLUSTER.prefixNotRelevantAttributes : begin contents value (case-sensitive)
  * </ul>
  */
  private void loadNotRelevantAttributes(PageContext pageContext) throws JSPApiException
  {
    BasicClient basicClient = JSPUtil.getBasicClient(pageContext);

    try
    {
       // Each of the three properties is read on its own. A failed read leaves that field at its
       // earlier value, which is null at first.
       notRelevantAttributes = basicClient.getProperty("calrevik.CLUSTER.notRelevantAttributes");
    }
    catch (Exception e)
    {
      // Nothing to do : no not relevant values read from configuration file
    }
    // Remove all spaces from the given list
    notRelevantAttributes=StringUtil.removeChar(notRelevantAttributes,' ');

    try
    {
       suffixNotRelevantAttributes = basicClient.getProperty("calrevik.CLUSTER.suffixNotRelevantAttributes");
    }
    catch (Exception e)
    {
      // Nothing to do : no not relevant values read from configuration file
    }
    // Remove all spaces from the given list
    suffixNotRelevantAttributes=StringUtil.removeChar(suffixNotRelevantAttributes,' ');

    try
    {
       prefixNotRelevantAttributes = basicClient.getProperty("calrevik.CLUSTER.prefixNotRelevantAttributes");
    }
    catch (Exception e)
    {
      // Nothing to do : no not relevant values read from configuration file
    }
    // Remove all spaces from the given list
    prefixNotRelevantAttributes=StringUtil.removeChar(prefixNotRelevantAttributes,' ');

  }

  /**
   * Says if the given attribute should be kept out of the clustering strategies
   * @param attributeName name of the attribute to check
   */
  public boolean isNotRelevantAttributes(String attributeName)
  {
    // Check if the given attribute name is in the not relevant attributes list
    if (null!=notRelevantAttributes)
    {
      // Exact names match ignoring case, while suffixes and prefixes below match case-sensitively.
      // StringTokenizer skips empty tokens, so "a,,b" yields a and b.
      StringTokenizer notRelevantAttributesTokenizer = new StringTokenizer(notRelevantAttributes,",");
      while (notRelevantAttributesTokenizer.hasMoreTokens())
        if (notRelevantAttributesTokenizer.nextToken().equalsIgnoreCase(attributeName))
        return true;
    }
    // Check if the given attribute name ends with the not relevant suffixes
    if (null!=suffixNotRelevantAttributes)
    {
      // For example, a suffix list "_id,_ts" excludes "doc_id".
      StringTokenizer suffixNotRelevantAttributesTokenizer = new StringTokenizer(suffixNotRelevantAttributes,",");
      while (suffixNotRelevantAttributesTokenizer.hasMoreTokens())
        if (attributeName.endsWith(suffixNotRelevantAttributesTokenizer.nextToken()))
        return true;
    }
    // Check if the given attribute name starts with the not relevant prefixes
    if (null!=prefixNotRelevantAttributes)
    {
      StringTokenizer prefixNotRelevantAttributesTokenizer = new StringTokenizer(prefixNotRelevantAttributes,",");
      while (prefixNotRelevantAttributesTokenizer.hasMoreTokens())
        if (attributeName.startsWith(prefixNotRelevantAttributesTokenizer.nextToken()))
        return true;
    }
    return false;
  }

 /**
  * Returns a String with comma separated values. Those values are
  * the translations of the given comma separated values received
  * in parameter, obtained from the session's localizationBean.
  * @param attributeNames the comma separated values to translate.
  * @return a String corresponding to the translation of comma separated values
  * received in parameter.
  */

  public String getLocalizedAttributes(PageContext pageContext, String attributeNames) throws JSPApiException{
    String nest_attributes = null;
    // A null list, or one with no tokens, returns null. Otherwise "title,body" becomes the two
    // translations joined by ", ".
    if (null != attributeNames)
    {
      // Requires a localizationBean in session scope and throws InternalError if there is none.
      LocalizationBean localizationBean = (LocalizationBean) pageContext.getAttribute("localizationBean", PageContext.SESSION_SCOPE);
      if (localizationBean == null)
             throw new JSPApiInternalException("InternalError", "Failed to retreive the localizationBean from the pageContext");

      boolean firstAttribute = true;
      StringTokenizer nestAttributesTokenizer = new StringTokenizer(attributeNames,",");
      while (nestAttributesTokenizer.hasMoreTokens())
      {
        String nestAttribute = nestAttributesTokenizer.nextToken();
        if (firstAttribute)
        {
          firstAttribute = false;
          nest_attributes = localizationBean.getTranslation("attribute",nestAttribute);
        }
        else
        {
          nest_attributes = nest_attributes + ", " + localizationBean.getTranslation("attribute",nestAttribute);
        }
      }
    }
    return nest_attributes;
  }

  public void setPotentialStrategies(PageContext pageContext) throws JSPApiException
  {
    // Init the strategies
    potentialStrategies.clear();
    // The whole default list, e.g. "title,abstract,body,collection", is a single strategy. It is
    // added without the not-relevant check.
    potentialStrategies.add(getDefaultRelevantAttributes());

    // Set other strategies from the selection attributes of the query set manager
    QuerySetManager qsm = JSPUtil.getQuerySetManager(pageContext);

    Enumeration relevantAttributes = qsm.getSelectionAttributes(false, false,true, false);
    while (relevantAttributes.hasMoreElements())
    {
      SelectionAttribute attribute = (SelectionAttribute) relevantAttributes.nextElement();

      // Keep all relevant attributes unless they match the configuration for not relevant attributes
      if (! isNotRelevantAttributes(attribute.getName()))
        potentialStrategies.add(attribute.getName());
    }
  }

  public Iterator getPotentialStrategies()
  {
    return potentialStrategies.iterator();
  }

  public boolean isPotentialStrategy(String strategy)
  {
    return potentialStrategies.contains(strategy);
  }


  /** jspapi lifecycle spec: reset the bean state. */
  public void clean()
  {
    // Only the tree and the refresh flag are reset. Configuration fields, the locale and
    // initialized are kept.
    clusterTree.clearAll();
    refreshed = false;
  }

  private ClusterController getClusterClient(PageContext pageContext, boolean required) throws JSPApiException
  {
    QuerySetManager qsm = JSPUtil.getQuerySetManager(pageContext);
    ClusterController clusterClient = qsm.getClusterClient();
    // When required is false, a missing client is returned as null for the caller to handle.
    if (clusterClient == null && required)
      throw new JSPApiInternalException("JSPError", "Invalid (null) object 'ClusterClient'. Clustering module can't be obtained.");
    return clusterClient;
  }

  public boolean isCompleted(PageContext pageContext) throws JSPApiException
  {
    // States 3, 4 and 5 count as completed.
    switch (getClusterClient(pageContext, true).getState())
    {
      case 3:
      case 4:
      case 5:
	return true;

      default:
	return false;
    }
  }

}
