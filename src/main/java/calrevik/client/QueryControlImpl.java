package calrevik.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import calrevik.data.Constraint;
import calrevik.data.DataConstants;
import calrevik.data.DataException;
import calrevik.data.DataFactory;
import calrevik.data.DataUtility;
import calrevik.data.Domain;
import calrevik.data.DomainConfig;
import calrevik.data.DomainInfo;
import calrevik.data.EditableDomain;
import calrevik.data.Query;
import calrevik.data.QueryImpl;
import calrevik.data.QueryInfo;
import calrevik.data.QueryInfoImpl;
import calrevik.data.Result;
import calrevik.data.ResultImpl;
import calrevik.data.ScheduledQueryProperty;
import calrevik.data.CalrevikEvent;
import calrevik.ui.QueryIcon;
import calrevik.ui.Calrevik;
import calrevik.util.Assert;
import calrevik.util.GlobalConfig;
import calrevik.util.ResourceBundle;

/**
 * This is the master class in charge of the core functionalities of a query,
 * including its containment of results, its states and events.<br>
 * To monitor modifications, one should also manually set modifiedSinceSaving_
 * to 'true'.
 */
public class QueryControlImpl implements EditableQueryControl, Serializable
{
  /**
   * Serialization goes through the custom writeObject and readObject below, whose stream carries
   * its own format version. This UID must stay unchanged for existing streams to load.
   */
  static final long serialVersionUID = 123L;
  /**
   * Constructor constructing a new query for given domain with given icon.
   *
   * @param app Calrevik UI helper.
   * @param queryId Unique ID of this query.
   * @param icon QueryIcon that can represent it on the graphic screen.
   */
  public QueryControlImpl(Calrevik app, long queryId, QueryIcon icon)
  {
    app_ = app;
    
    // A failure leaves query_ null. The check below reports it and returns, leaving the remaining
    // fields unset.
    try {
      query_ = new QueryImpl(queryId);
    }
    catch (DataException e) {
      reportError(ResourceBundle.getMessage("QueryControl.NoInitQuery") + " "
      + ResourceBundle.getMessage("Error.SeeConsole"));
      System.err.println("QueryControlImpl: caught exception " + e);
    }
    
    if (query_ == null) {
      reportError(ResourceBundle.getMessage("QueryControl.EmptyQueryDef") + " "
      + ResourceBundle.getMessage("Error.SeeConsole"));
      Thread.dumpStack();
      return;
    }
    // This runs after query_ exists, so the maximum is pushed into it.
    initMaxResults();
    // The query starts unscheduled. removeScheduledQueryProp restores this same setting.
    query_.setFilterProperties(false, 1);
    
    history_ = new StringBuffer();
    // Both source tables must exist before selectSources below, which looks names up in them.
    sourceStates_ = new Hashtable(10);
    previousSourceStates_ = new Hashtable(10);
    properties_  = new Hashtable(10);
    refreshAttributes();
    
    setIconPeer(icon, true);
    selectSources();
    
    // The back-reference is set only when an icon was given.
    if (queryIcon_ != null) {
      icon.setControlPeer(this);
      icon.redraw();
    }
  }
  
  /**
   * Constructor creating an editable copy of given QueryControl.
   */
  QueryControlImpl(Calrevik app, long uid, QueryControl copy, QueryIcon icon)
  {
    app_ = app;
    
    // With nothing to copy, the constructor returns after the report, leaving query_ and the
    // tables null.
    if (copy == null || copy.getQuery() == null) {
      reportError(ResourceBundle.getMessage("QueryControl.CopyEmptyQuery")
      + " " + ResourceBundle.getMessage("Error.SeeConsole"));
      return;
    }
    
    try {
      query_ = new QueryImpl(uid, copy.getQuery(), true);
    }
    catch (DataException e) {
      reportError(ResourceBundle.getMessage("QueryControl.CopyQueryProblem")
      + " " + ResourceBundle.getMessage("Error.SeeConsole"));
      System.err.println("QueryControlImpl: caught exception " + e);
    }
    
    if (query_ == null) {
      reportError(ResourceBundle.getMessage("QueryControl.EmptyQueryDef") + " "
      + ResourceBundle.getMessage("Error.SeeConsole"));
      Thread.dumpStack();
      return;
    }
    initMaxResults();
    query_.setFilterProperties(false, 1);
    
    // The copy must be a QueryControlImpl. Any other QueryControl throws ClassCastException here.
    time_ = ((QueryControlImpl)copy).time_;
    // The copy never inherits a running state. It starts at 1 or 0, depending on the validity of
    // the copied query.
    status_ = query_.isValid()? 1 : 0;
    // total_ is set before copySourcesFrom, which resets only success_ and failed_.
    total_ = copy.getNbrSources();
    copySourcesFrom((QueryControlImpl)copy);
    copyPropertiesFrom((QueryControlImpl)copy);
    
    // Copy also the cross-language search properties
    String prop = copy.getQuery().getOptionalProperty("IS_MULTILINGUAL_SEARCH_CLIR_PROP");
    // Null and empty values are not copied.
    if (prop != null && ! prop.equals("")) {
      query_.setOptionalProperty("IS_MULTILINGUAL_SEARCH_CLIR_PROP", prop);
    }
    prop = copy.getQuery().getOptionalProperty("SOURCE_LANGUAGE_CLIR_PROP");
    if (prop != null && ! prop.equals("")) {
      query_.setOptionalProperty("SOURCE_LANGUAGE_CLIR_PROP", prop);
    }
    
		try {
      // A failure here is only logged, and the copy keeps the filtering level of the new
      // QueryImpl.
      query_.setFilteringLevel(copy.getFilteringLevel());
		} catch (Exception e) {
			System.out.println("Copy/Query: unable to copy the filtering option e="+e);
			e.printStackTrace();
		}
		    
    history_ = new StringBuffer(copy.getHistory());
    // Cloning means edits to the copy's attribute lists never reach the original.
    constraintAttributes_ = cloneAttributes(copy.getAttributes(false, true, false, false));
    resultAttributes_ = cloneAttributes(copy.getAttributes(false, false, true, false));
    
    setIconPeer(icon, true);
    
    if (queryIcon_ != null) {
      icon.setControlPeer(this);
      icon.redraw();
    }
  }
  
  
  /**
   * Constructor loading the query from given DataInput stream.
   */
  public QueryControlImpl(DataInput input) throws DataException
  {
    // No UI is attached after loading. connectToUI attaches it later and restores the icon.
    try {
      readFields(input);
    }
    catch (IOException e) {
      throw new DataException("impossible to restore QueryControlImpl"
      + " caught exception in constructor:" + e);
    }
  }
  
  /**
   * Retrieves the UI peer of this query.
   *
   * @return The <code>QueryIcon</code> representing the QueryControlImpl
   * object.
   * @see QueryIcon
   */
  public QueryIcon getIconPeer()
  {
    return queryIcon_;
  }
  
  /**
   * Manually sets the UI peer of this query.
   * This object normally maintains the UI peer in a transparent fashion and
   * this method shall not need to be called.
   *
   * @param queryIcon New UI peer.
   * @param saveIconOnExit Specifies whether the queryIcon should be
   * saved upon exit of application.
   */
  public void setIconPeer(QueryIcon queryIcon, boolean saveIconOnExit)
  {
    queryIcon_ = queryIcon;
    saveIconOnExit_ = saveIconOnExit;
  }
  
  /**
   * Returns a reference to the underlying Query.
   *
   * @return <code>Query</code> encoding the data specific to this
   * query (constraints, result, ...).
   */
  public final Query getQuery()
  {
    return query_;
  }
  
  /**
   * Sets any useful additional information to query.
   */
  public synchronized void setOptionalProperty(String tag, String data)
  {
    // Status 10 is set by deleted() once query_ is null. This guard recurs in every method that
    // reaches query_.
    if (status_ == 10) {
      return;
    }
    query_.setOptionalProperty(tag, data);
  }
  
  /**
   * Sets the name of the query.
   *
   * @param name Name of the query. Assumed to be correctly formatted from a user
   * presentation standpoint.
   */
  public synchronized void setName(String name)
  {
    if (status_ == 10) {
      return;
    }
    query_.setName(name);
    modifiedSinceSaving_ = true;
  }
  
  /**
   * Returns the name of the query.
   *
   * @return A String specifying the name of the query.
   */
  public final String getName()
  {
    if (status_ == 10) {
      return "";
    }
    return query_.getName();
  }
  
  /**
   * Returns <tt>true</tt> if the query has been scheduled to run at more or
   * less regular intervals.
   *
   * @return Returns <tt>true</tt> if the query is expected to be run
   * regularly.
   */
  public final boolean isQueryScheduled()
  {
    boolean isScheduled = false;
    if (scheduledQueryProp != null) {
      isScheduled = scheduledQueryProp.isScheduled();
    }
    return isScheduled;
  }
  
  /**
   * @return Returns the last searching date.
   * @deprecated Use getLastQueryDate() instead
   */
  public Date getLastSearchDate()
  {
    return getLastQueryDate();
  }
  
  /**
   * @return Returns the last searching date, or <tt>null</tt> if no search
   * has ended yet. This date can correspond to a scheduled or a manual query.
   */
  public Date getLastQueryDate()
  {
    return lastQueryDate_;
  }
  
  /**
   * @return Returns the number of results during last search.
   * @deprecated Use getNbrNewResults() instead
   */
  public int getLastSearchResultNb()
  {
    return getNbrNewResults();
  }
  
  /**
   * @return If applicable, returns the number of new resutls during last query.
   * Otherwise, returns all known results.
   */
  public int getNbrNewResults()
  {
    // For a scheduled query, this is the count taken when the last search ended. Otherwise it is
    // the live number of results.
    if (isQueryScheduled()) {
      return scheduledNewResultNb_;
    } else {
      return getNbrResults();
    }
  }

  /**
   * Change the maximum number of results stored inside a scheduled query.
   * Note that changing of value does not remove the results already retrieved
   * by previous queries, if any.
   * It is also possible to force always a max number by setting the property
   * "calrevik.user.maxResultsInScheduledQuery" at start time of calrevik.
   *
   * @param maxNumber Maximum number of results to be stored for a scheduled query.
   */
  public void setScheduledQueryMaximumResultNumber(int maxNumber) {
    scheduledMaxResults_ = maxNumber;
    if ((query_ != null)) {
      query_.setScheduledQueryMaximumResultNumber(scheduledMaxResults_);
    }
  }
  
  /**
   * Provides READ ACCESS to any state reachable from this QueryControlImpl
   * (i.e.: constraints, domain definition, results, ...).
   *
   * @return A QueryInfo instance holding read-only access to the query
   * controlled by this class.
   */
  public QueryInfo getQueryInfo() {
    return new QueryInfoImpl(this);
  }

  /**
   * Sets the level of filtering for query results.
   *
   * @param level The filter level to set.
   */
  synchronized public void setFilteringLevel(int level) 
    throws DataException
  {
    if (status_ == 10) {
      return;
    }
    // Setting the current level again leaves the status and the UI untouched.
    int old = getFilteringLevel();
	if (old == level) { // No change
	  return;	
	}
		
    query_.setFilteringLevel(level);
    
    // Update the validity flag after the filtering change
    setStatus(query_.isValid()? 1 : 0);
    if (queryIcon_ != null && app_ != null) {
      app_.updateStatus();
    }
  }

  /**
   * Returns the level of filtering for query results.
   *
   * @return The filter level currently set.
   */
  public final int getFilteringLevel()
  {
    if (status_ == 10) {
      return 0;
    }
    return query_.getFilteringLevel();
  }


  /**
   * Sets the domain covering the range of operations for this query.
   *
   * @param domainName Name of the Domain to associate with this query. This
   * name must be INTERNAL, and not user-friendly presentation name.
   */
  public void setDomain(String domainName)
  {
    if (status_ == 10) {
      return;
    }
    
    Domain dom = DomainConfig.getConfig(DomainConfig.SYSTEM_CONFIG).getDomain(domainName);
    if (dom != null)
      setDomain(dom);
    else {
      reportError(ResourceBundle.getMessage("QueryControl.DomainProblem")
      + " " + ResourceBundle.getMessage("Error.SeeConsole"));
      System.err.println("QueryControlImpl: Domain.getDomain(" + domainName
      + ") returns null. Invalid domain name?!");
    }
  }
  
  /**
   * Sets the domain covering the range of operations for this query.
   *
   * @param elements A vector of domains.
   */
  public synchronized void setDomain(Vector elements)
  {
    if (status_ == 10) {
      return;
    }
    
    Domain onlyDomain = null;
    // A single element that is not a Domain makes the call a no-op. A single non-backend domain is
    // used as is, without building a custom domain.
    if (elements.size() == 1) {
      Object o = elements.elementAt(0);
      if (!(o instanceof Domain)) {
        return;
      }
      onlyDomain = (Domain) o;
      if (!onlyDomain.isBackend()) {
        setDomain(onlyDomain);
        return;
      }
    }
    
    // If [size == 1 &&isBackend()==true] or [size > 1]
    // then we build a custom domain out of pieces
    EditableDomain custom = DomainConfig.getConfig(DomainConfig.TRANSIENT_CONFIG)
    .createNewDomain(DataConstants.DEFAULT_CUSTOM_DOMAIN_NAME);
    Domain domain;
    
    Enumeration e = elements.elements();
    while (e.hasMoreElements()) {
      Object o = e.nextElement();
      if (!(o instanceof Domain)) {
        continue;
      }
      domain = (Domain) o;
      // Backends the custom domain already includes are skipped, so each appears only once.
      if (domain.isBackend() && custom.includesBackend(domain)) {
        continue;
      }
      
      try {
        custom.addSubDomainAt(domain, custom.getSubDomainsCount());
      }
      catch (DataException ex) {
        // skip domains that cannot be added
      }
    }
    
    // Here, building a new domain out of pieces
    if (custom.getNbrBackends() > 0) {
      // The custom domain is applied only when at least one backend was added. Otherwise the
      // selection stays unchanged.
      setDomain(custom);
    }
    else {
      return;
    }
  }
  
  /**
   * Sets the domain covering the range of operations for this query.
   *
   * @param domain Domain to associate with this query.
   */
  public synchronized void setDomain(Domain domain)
  {
    if (status_ == 10) {
      return;
    }
    
    // Only allowed while the query is not running
    if (status_ != 0
    && status_ != 1
    && status_ != 5
    && status_ != 6
    && status_ != 8) {
      reportError(ResourceBundle.getMessage("QueryControl.StopDomain"));
      return;
    }
    
    // The previous selection must not be null. The new domain is set even when its backends match;
    // only the re-selection below is skipped.
    Domain oldDomain = query_.getDomainSelection();
    query_.setDomain(domain);
    if (oldDomain.hasSameBackends(domain)) {
      // no need to update query statuses if domain is identical
      return;
    }
    
    // Set new status according to constraints and applicable backends
    selectSources();
    refreshAttributes();
    setStatus(query_.isValid()? 1 : 0);
    
    if (queryIcon_ != null && app_ != null) {
      app_.updateStatus();
    }
  }
  
  /**
   * Retrieves the user-friendly name of sub-domains used to a certain extent
   * by the queries, along with the backends (service providers) known to the
   * session to cover each of them (in alphabetic order).
   * [e.g.: all backends known to the session covering "Western Europe"]
   *
   * @return Depending on the situation, this returns either nothing or :<br>
   * 1) a single Domain specifying exactly the Domain documented and<br>
   * 2) a list of n sub-domains within which this Domain is found.<br>
   */
  public final Enumeration getDomain()
  {
    if (status_ == 10) {
      return null;
    }
    return query_.getDomain();
  }
  
  /**
   * Returns a Domain specifying constraints placed on the sources used for
   * this query. If no specific sources are yet selected, it returns a Domain
   * specifying the default range of operation for the query.
   *
   * @return Domain specifying the sources used to execute the query or the
   * default range of operation.
   */
  public final Domain getDomainSelection()
  {
    if (status_ == 10) {
      return null;
    }
    return query_.getDomainSelection();
  }
  
  public final String getDomainName()
  {
    if (status_ == 10) {
      return null;
    }
    return query_.getDomainName(ResourceBundle.getLocaleObject());
  }
  
  /**
   * Specifies how many results are associated with this query.
   *
   * @return Number of results returned by the query and associated with this
   * query.
   */
  public final int getNbrResults()
  {
    if (status_ == 10) {
      return 0;
    }
    return query_.getNbrResults();
  }
  
  /**
   *    Returns the QueryEngineI status associated with this query.
   */
  public final int getStatus()
  {
    return status_;
  }
  
  public int getNbrSources()
  {
    if (status_ == 10) {
      return 0;
    }
    return query_.getDomainSelection().getNbrBackends();
  }
  
  /**
   * Returns the number of sources that successfully returned a collection of
   * results.
   *
   * @return Specifies the number of backends that returned a collection of
   * results.
   */
  public int getNbrSuccess()
  {
    return success_;
  }
  
  /**
   * Returns the number of sources that either failed descriptively or
   * violently.
   *
   * @return Returns the number of backends that either failed descriptively or
   * violently.
   */
  public int getNbrFailed()
  {
    return failed_;
  }
  
  /**
   * Returns the cumulative sequence of messages to be displayed to the user
   * for all important events encountered during the query.
   *
   * @return A cumulative sequence of informative messages.
   */
  public String getHistory()
  {
    return history_.toString();
  }
  
  /**
   * Returns the state of each source of this query.
   */
  public synchronized SourceInfo[] getSourceInfos()
  {
    if (status_ == 10) {
      return new SourceInfo[0];
    }
    SourceInfo[] infos = new SourceInfo[sourceStates_.size()];
    // toArray into a SourceInfo[] requires every stored SourceState to be a SourceInfo.
    sourceStates_.values().toArray(infos);
    return infos;
  }
  
  /**
   * prop must not be null. The call is ignored entirely while query_ is null.
   */
  public void setScheduledQueryProp(ScheduledQueryProperty prop) {
    if (query_ != null) {
      scheduledQueryProp = prop;
      query_.setFilterProperties(scheduledQueryProp.isScheduled(), scheduledQueryProp.getFilterCondition());
    }
  }
  
  public ScheduledQueryProperty getScheduledQueryProp() {
    return scheduledQueryProp;
  }
  
  public void removeScheduledQueryProp() {
    if (query_ != null) {
      scheduledQueryProp = null;
      query_.setFilterProperties(false, 1);
    }
  }
  
  public void modifiedScheduledQueryProp() {
    if (query_ != null && scheduledQueryProp != null) {
      query_.setFilterProperties(scheduledQueryProp.isScheduled(), scheduledQueryProp.getFilterCondition());
    }
    modifiedSinceSaving_ = true;
  }

  /**
   * Associates a serializable object with a tag in order to save some information about the query.
   *
   * @param tag A name that has to been unique to the property.
   * @param object A non-null serializable object to associate with the tag.
   */
  public void setProp(String tag, Serializable object) {
    // Byte arrays are reserved for the serialized form that getProp decodes lazily. A byte[]
    // stored here would be taken for that form and deserialized by getProp.
    if (object instanceof byte[]) {
      throw new IllegalArgumentException("The property to set can not be a byte[]");
    }
    properties_.put(tag, object);
  }
    
  /**
   * Retrieves a serializable object associated earlier with a tag.
   *
   * @param tag A non-null tag to associate with the object.
   * @exception IOException is thrown if cannot retrieve the object attached to the tag.
   * @return A serializable object associated with the tag or null if it was not set before.
   */
  public Serializable getProp(String tag) throws IOException {
    Object rawobject;
    byte[] anbyte;
    Serializable object;
    // The table is locked so that lookup, decoding and replacement happen as one step for
    // concurrent callers.
    synchronized (properties_) {
      rawobject = properties_.get(tag);
      if (rawobject == null) {
        return null;
      }
      // A byte[] value is always the serialized form left by readProperties, since setProp refuses
      // byte[] values. It is decoded on first access and stored back, so later calls skip the
      // decoding.
      if (rawobject instanceof byte[]) {
        // This case is when last properties where retrieved from an input stream.
        // Deserialization was defered to this point.
        anbyte = (byte[])rawobject;
        ByteArrayInputStream bi = new ByteArrayInputStream(anbyte);
        ObjectInputStream oi = new ObjectInputStream(bi);
        try {
          object = (Serializable)oi.readObject();
        } catch (Exception e) {
          throw new IOException(e.toString());
        }
        setProp(tag, object);
      } else {
        object = (Serializable)rawobject;
      }
    }
    return object;
  }
  
  /**
   * Remove a property contained in the query under 'tag'.
   *
   * @param tag A non-null tag to associate with the property to be removed.
   */
  public void removeProp(String tag) {
    properties_.remove(tag);
  }
  
  /**
   * Call this method once you modified a property via 'tag'.
   */
  public void modifiedProp() {
    modifiedSinceSaving_ = true;
  }
  
  /**
   * Sorts directly <code>QueryControlImpl</code> results
   * by attribute name given as parameter.
   *
   * @param attr Attribute name.
   */
  public synchronized void sort(String attr)
  {
    if (status_ == 10) {
      return;
    }
    ResultSortedByAttrib rs = new ResultSortedByAttrib(attr);
    rs.setAscendantOrder(true);
    query_.sort(rs);
  }
  
  /**
   * Sorts directly <code>QueryControlImpl</code> results
   * with the sort criterium given as parameter.
   *
   * @param rs Result sorter.
   */
  public synchronized void sort(ResultSorter rs)
  {
    if (status_ == 10) {
      return;
    }
    query_.sort(rs);
  }
  
  /**
   * Returns the textual form of the underlying query.
   */
  public String toString()
  {
    return query_.toString();
  }
  
  /**
   * Returns a user-compliant textual representation of this query.
   *
   * @return A string specifying all the criteria reduced to their minimal
   * expression and all applicable capabilities.
   */
  public String toUser()
  {
    return query_.toUser();
  }
  
  /**
   * Tells whether a source is contacted or not.
   */
  public int getStatus(String domain)
  {
    // Unknown sources report 0.
    SourceState state = (SourceState) sourceStates_.get(domain);
    if (state == null) {
      return 0;
    }
    return state.getState();
  }
  
  /**
   * Tells how many results a source finds.
   */
  public int getAvailable(String domain)
  {
    return getCollected(domain);
  }
  
  /**
   * Tells how many results a source sends.
   */
  public int getCollected(String domain)
  {
    SourceState state = (SourceState) sourceStates_.get(domain);
    if (state == null) {
      return 0;
    }
    return state.getProgress();
  }
  
  /**
   * Tells how many results a source finds are kept.
   */
  public int getValid(String domain)
  {
    SourceState state = (SourceState) sourceStates_.get(domain);
    if (state == null) {
      return 0;
    }
    return state.getTally();
  }
  
  /**
   * Tells why a source failed.
   *
   * @return The failure cause recorded for the source, or 60 if the source
   * is unknown.
   */
  public int getFailedCause(String domain)
  {
    // get the state of the source
    SourceState state = (SourceState) sourceStates_.get(domain);
    if (state == null) {
      return 60;
    }
    return state.getDelay();
  }
  
  /**
   * Returns the time it has taken to execute this query so far.
   */
  public long getElapsedTime()
  {
    if (time_ == 0) {
      return 0;
    }
    // This is whole seconds since started(), or 0 when no run has started.
    return (System.currentTimeMillis() - time_) / 1000;
  }
  
  /**
   * Returns Vector of Attribute specifying the aggregate set of attributes
   * matching all domain backends.
   */
  public Vector getAttributes(boolean mergeLists, boolean noPattern, boolean result, boolean queryWise)
  {
    Vector attrs = null;
    boolean clean = false;
    
    // Without mergeLists, duplicates are removed only when two lists were combined, and with no
    // flag set the result is null. With mergeLists, the combined result is always cleaned and ends
    // up ascending.
    if (!mergeLists) {
      if (noPattern) {
        attrs = cloneAttributes(constraintAttributes_);
      }
      if (result) {
        if (attrs != null) {
          clean = true;
          mergeAttributes(attrs, resultAttributes_);
        }
        else {
          attrs = cloneAttributes(resultAttributes_);
        }
      }
      if (queryWise) {
        clean = true;
        if (attrs == null) {
          attrs = cloneAttributes(buildConstraintAttributes());
        } else {
          mergeAttributes(attrs, buildConstraintAttributes());
        }
      }
      if (clean) { // No need to clean an already clean vector!
        cleanAttributes(attrs, false);
      }
    } else { // mergeList
      if (noPattern) {
        if (attrs == null) {
          attrs = cloneAttributes(constraintAttributes_);
        } else {
          mergeAttributes(attrs, constraintAttributes_);
        }
      }
      if (result) {
        if (attrs == null) {
          attrs = cloneAttributes(resultAttributes_);
        } else {
          mergeAttributes(attrs, resultAttributes_);
        }
      }
      if (queryWise) {
        if (attrs == null) {
          attrs = cloneAttributes(buildConstraintAttributes());
        } else {
          mergeAttributes(attrs, buildConstraintAttributes());
        }
      }
      cleanAttributes(attrs, true);
    }    
    return attrs;
  }
  
  /**
   * Add a constraint to this query.
   *
   * @param name Name of attribute.
   * @param operator Operator value to use for this constraint.  See
   * <code>ConstraintI</code> for more information.
   * @param value <code>String</code> encoding the value of the attribute.
   * @see <code>Constraint</code>
   */
  public synchronized void addConstraint(String name, String operator,
  String value)
  {
    if (status_ == 10) {
      return;
    }
    
    if (status_ != 0
    && status_ != 1
    && status_ != 5
    && status_ != 6
    && status_ != 8) {
      reportError(ResourceBundle.getMessage("QueryControl.StopConstraint"));
      return;
    }
    
    try {
      query_.addConstraint(DataFactory.createConstraint(name, operator, value));
    }
    catch (DataException e) {
      reportError(ResourceBundle.getMessage("QueryControl.ConstraintProblem")
      + " ['" + name + "', " + operator + ", '" + value + "']");
      return;
    }
    // Set new status according to constraints and applicable backends
    setStatus(query_.isValid()? 1 : 0);
    
    if (queryIcon_ != null && app_ != null) {
      app_.updateStatus();
    }
  }
  
  /**
   * Add a constraint to this query.
   *
   * @param name Name of attribute.
   * @param operator Operator value to use for this constraint.  See
   * <code>ConstraintI</code> for more information.
   * @param value <code>String</code> encoding the value of the attribute.
   * @see <code>Constraint</code>
   */
  public synchronized void addConstraint(String name, int operator,
  String value)
  {
    if (status_ == 10) {
      return;
    }
    
    if (status_ != 0
    && status_ != 1
    && status_ != 5
    && status_ != 6
    && status_ != 8) {
      reportError(ResourceBundle.getMessage("QueryControl.StopConstraint"));
      return;
    }
    
    try {
      query_.addConstraint(DataFactory.createConstraint(name, operator, value));
    }
    catch (DataException e) {
      reportError(ResourceBundle.getMessage("QueryControl.ConstraintProblem")
      + " ['" + name + "', " + operator + ", '" + value + "']");
      return;
    }
    // Set new status according to constraints and applicable backends
    setStatus(query_.isValid()? 1 : 0);
    
    if (queryIcon_ != null && app_ != null) {
      app_.updateStatus();
    }
  }
  
  
  /**
   * Returns the <code>Constraint</code> with given name for this query.
   *
   * @param name Name of the constraint.
   * @return Constraint with given name or null if such a constraint does not
   * exist.
   */
  public Constraint getConstraint(String name)
  {
    if (status_ == 10) {
      return null;
    }
    return query_.getConstraint(name);
  }
  
  /**
   * Remove the constraint associated with given string.
   *
   * @param s Name of the constraint.
   */
  public synchronized void delConstraint(String s)
  {
    if (status_ == 10) {
      return;
    }
    
    if (status_ != 0
    && status_ != 1
    && status_ != 5
    && status_ != 6
    && status_ != 8) {
      reportError(ResourceBundle.getMessage("QueryControl.StopDelConstraint"));
      return;
    }
    
    query_.delConstraint(s);
    
    // Set new status according to constraints and applicable backends
    setStatus(query_.isValid()? 1 : 0);
    
    if (queryIcon_ != null && app_ != null) {
      app_.updateStatus();
    }
  }
  
  /**
   * Removes all constraints defined for this query.
   */
  public synchronized void clearConstraints()
  {
    if (status_ == 10) {
      return;
    }
    
    if (status_ != 0
    && status_ != 1
    && status_ != 5
    && status_ != 6
    && status_ != 8) {
      reportError(ResourceBundle.getMessage("QueryControl.StopDelAllConstraint"));
      return;
    }
    
    query_.clearConstraints();
    
    // Without constraints the query is no longer valid
    setStatus(0);
    
    if (queryIcon_ != null && app_ != null) {
      app_.updateStatus();
    }
  }
  
  /**
   * Removes all recorded results.
   */
  public synchronized void clearResults()
  {
    // Outside states 0, 1, 5, 6 and 8 the call is silently ignored.
    if (status_ == 0
    || status_ == 1
    || status_ == 5
    || status_ == 6
    || status_ == 8) {
      
      query_.clearResults();
      
      if (queryIcon_ != null) {
        queryIcon_.redraw();
      }
      
      Enumeration e = sourceElements();
      while (e.hasMoreElements()) {
        SourceState src = (SourceState) e.nextElement();
        src.resetCounts();
      }
      
      GregorianCalendar date = new GregorianCalendar();
      // The entry is stamped with Date.toString and written directly, without appendHistory's
      // length limit.
      history_.append("\n" + date.getTime().toString()
      + " Clear out of the query");
    }
  }
  
  /**
   * (Re)Connects the QueryControlImpl to the Calrevik UI.
   */
  public void connectToUI(Calrevik app) throws IOException {
    app_ = app;
    // The bytes are cleared only when restoreQueryIcon returns an icon. Otherwise they are kept
    // and written again on the next save.
    if (serializedQueryIcon_.length > 0) {
      if (app_.restoreQueryIcon(serializedQueryIcon_, serializedQueryIconFormat_, this) != null) {
        serializedQueryIcon_ = new byte[0];
      }
    }    
  }

  
  // ============================================================= //
  //                      INTERNAL METHODS                         //
  // ============================================================= //
  
  /**
   * Initiates the search for this query.
   * This method may be used to run one query with a different behavior
   * than what was previously specified.
   */
  public synchronized void starting()
  {
    // A query at status 3 or 4 first goes through the normal stop path, so its history and source
    // states are closed before the restart.
    if (status_ == 3 || status_ == 4) {
      stopping();
      stopped();
    }
    if (getNbrResults() != 0) {
      query_.resetAllResultsStatus();
    }
    // A query with status 1, as set when isValid() is true, moves to 2. Any other status moves to
    // 12, and started() then skips filtering.
    setStatus(status_ == 1?
    2 : 12);
    // The history is emptied here, so it covers only the current run.
    history_.setLength(0);
  }
  
  /**
   * Signals that a search has started.
   */
  public synchronized void started()
  {
    if (app_ != null) {
      app_.playSound(1);
    }
    
    // The status is read before it is overwritten below. Only a start from status 2 filters the
    // existing results.
    boolean partialFiltering = status_ == 2? true : false;
    status_ = 3;
    success_ = 0;
    failed_ = 0;
    // This is a snapshot of the source table before this run, and selectSources falls back to it
    // when a backend returns to the selection. Hashtable.clone is shallow, so both tables share
    // the same SourceState objects and begin() below affects both.
    previousSourceStates_ = (Hashtable) sourceStates_.clone();
    
    Enumeration e = sourceElements();
    while (e.hasMoreElements()) {
      // Inform sources of a new query coming
      SourceState src = (SourceState) e.nextElement();
      src.begin();
    }
    // Elapsed times, event delays and the time shown in the history all count from this moment.
    time_ = System.currentTimeMillis();
    
    if (partialFiltering) {
      try {
        query_.filter(true);
      }
      catch (DataException err) {
        System.err.println("QueryControlImpl: caught exception " + err);
        // On a filter failure the method returns without writing the history header or redrawing
        // the icon.
        return;
      }
    }
    
    StringBuffer msg = new StringBuffer(getName());
    msg.append(": ");
    msg.append(query_.toUser());
    msg.append("\n---------------------------------");
    appendHistory(msg.toString(), false);
    
    // Results kept from an earlier run are credited to their sources again, and the query moves
    // straight to status 4.
    if (getNbrResults() != 0) {
      updateResultStatuses();
      setStatus(4);
      
      msg = new StringBuffer();
      msg.append(ResourceBundle.getCompoundMessage("QueryControl.Refine",
                                                   new String[] {getName(), String.valueOf(getNbrResults())}));
      appendHistory(msg.toString(), false);
      
      if (app_ != null) {
        app_.msg(msg.toString());
        app_.playSound(status_);
      }
    }
    
    if (queryIcon_ != null) {
      queryIcon_.redraw();
    }
  }
  
  /**
   * Sends some new results found by a source associated with this query.
   */
  public synchronized void receiving(String src, Vector result)
  {
    // If query already stopped, then no new result should appear
    if (status_ == 7 || status_ == 8) {
      return;
    }

    long delay = (System.currentTimeMillis() - time_) / 1000;
    SourceState source = (SourceState) sourceStates_.get(src);
    // Results from a backend missing from the current source table are ignored without any
    // message.
    if (source == null) {
      return;
    }
    
    if (result == null || result.size() == 0) {
      reportError(ResourceBundle.getMessage("QueryControl.ResultProblem")
      + " " + ResourceBundle.getMessage("Error.SeeConsole"));
      System.err.println("QueryControlImpl: list of results shall not be empty");
      return;
    }
    
    int nbrAccepted;
    try {
        nbrAccepted = query_.addResults(result);
    }
    catch (DataException e) {
      reportError(ResourceBundle.getMessage("QueryControl.ResultProblem")
      + " " + ResourceBundle.getMessage("Error.SeeConsole"));
      System.err.println("QueryControlImpl: caught exception " + e);
      return;
    }
    
    setStatus(4);
    // A success is counted only while the source is at state 3.
    if (source.getState() == 3)
      success_++;
    // Progress counts every result sent, while the tally counts only those addResults accepted.
    // For example, a batch of 10 with 7 accepted adds 10 and 7.
    source.addProgress(result.size());
    source.setTally(source.getTally() + nbrAccepted);
    
    if (queryIcon_ != null) {
      queryIcon_.redraw();
    }
    if (app_ != null) {
      String[] param = new String [] {
        DomainConfig.extractDisplayName(src),
        String.valueOf(nbrAccepted),
        getName(),
        String.valueOf(delay) };
      if (nbrAccepted > 1) {
        app_.msg(ResourceBundle.getCompoundMessage("QueryControl.SeveralResultReturn", param));
      }
      else {
        app_.msg(ResourceBundle.getCompoundMessage("QueryControl.OneResultReturn", param));
      }
      // The UI gets one click per accepted result, not one per batch.
      for (int i = 0; i < nbrAccepted; i++) {
        app_.click(queryIcon_, src);
      }
    }
  }
  
  /**
   * Signals that a search has completed (ran out of data or resources).
   */
  public synchronized void searchCompleted()
  {
    if (status_ == 7 || status_ == 8) {
      return;
    }
    
    // When no source counted as a success, the run is reported through searchFailed() instead of
    // as completed.
    if (success_ == 0) {
      // it may happen if previous source states were
      // initialized because of a restore of a query.
      searchFailed();
      return;
    }
    
    setStatus(5);
    recordSearchEnd();
    StringBuffer msg = new StringBuffer();
    if (isQueryScheduled()) {
      String date = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss").format(lastQueryDate_);
      msg.append(ResourceBundle.getCompoundMessage("QueryControl.HistoryCompleted.Scheduled",
      new String[] {getName(), date , Integer.toString(scheduledNewResultNb_)}));
    } else {
      msg.append(ResourceBundle.getCompoundMessage("QueryControl.HistoryCompleted",
      new String[] {getName()}));
    }
    appendHistory(msg.toString(), true);
    
    if (queryIcon_ != null) {
      queryIcon_.redraw();
    }
    if (app_ != null) {
      app_.msg(msg.toString());
      app_.playSound(status_);
    }
  }
  
  /**
   * Marks the search as completed unless it has already completed, failed
   * or stopped.
   */
  public synchronized void reinit()
  {
    // Unlike searchCompleted, this does not look at success_. Any status other than 5, 6 or 8 ends
    // as completed.
    if (status_ == 5
    || status_ == 6
    || status_ == 8) {
      return;
    }
    
    setStatus(5);
    recordSearchEnd();
    StringBuffer msg = new StringBuffer();
    if (isQueryScheduled()) {
      String date = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss").format(lastQueryDate_);
      msg.append(ResourceBundle.getCompoundMessage("QueryControl.HistoryCompleted.Scheduled",
                                                   new String[] {getName(), date , Integer.toString(scheduledNewResultNb_)}));
    } else {
      msg.append(ResourceBundle.getCompoundMessage("QueryControl.HistoryCompleted",
                                                   new String[] {getName()}));
    }
    
    appendHistory(msg.toString(), true);
    
    if (queryIcon_ != null) {
      queryIcon_.redraw();
    }
    if (app_ != null) {
      app_.msg(msg.toString());
      app_.playSound(status_);
    }
  }
  
  /**
   * Signals that a search has complety failed (ran out of backends to try).
   */
  synchronized void searchFailed()
  {
    // 60 is the default cause. getFailedCause also returns it for unknown sources.
    searchFailed(60);
  }
  
  /**
   * Signals that a search has complety failed (ran out of backends to try).
   * @param delay Specifies the delay why it has too failed.
   */
  synchronized void searchFailed(int delay)
  {
    if (status_ == 7 || status_ == 8) {
      return;
    }
    setStatus(6);
    success_ = 0;
    // Every selected source counts as failed, whatever it returned before.
    failed_ = total_;
    recordSearchEnd();
    
    StringBuffer msg = new StringBuffer();
    if (isQueryScheduled()) {
      String date = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss").format(lastQueryDate_);
      msg.append(ResourceBundle.getCompoundMessage("QueryControl.HistoryFail.Scheduled",
      new String[] {getName(), date}));
    } else {
      msg.append(ResourceBundle.getCompoundMessage("QueryControl.HistoryFail",
      new String[] {getName()}));
    }
    appendHistory(msg.toString(), true);
    
    // Now, the state of each source is FAIL, update it
    for(Enumeration e = sourceElements(); e.hasMoreElements(); ) {
      SourceState src = (SourceState) e.nextElement();
      // Sources still at state 3 get the given failure cause, sources at state 4 are completed,
      // and all others keep their state.
      switch (src.getState()) {
        case 3:
          src.setDelay(delay);
          break;
        case 4:
          src.complete();
          break;
        default:
      }
    }
    
    if (queryIcon_ != null) {
      queryIcon_.redraw();
    }
    if (app_ != null) {
      app_.msg(msg.toString());
      app_.playSound(status_);
    }
  }
  
  /**
   * Signals that a search is about to stop.
   */
  public synchronized void stopping()
  {
    if (status_ == 10) {
      return;
    }
    setStatus(7);
  }
  
  /**
   * Signals that a search is complety stopped.
   */
  public synchronized void stopped()
  {
    if (status_ == 10) {
      return;
    }
    
    setStatus(8);
    // Every source not counted as a success counts as failed. For example, 5 sources with 2
    // successes give 3 failures.
    failed_ = total_ - success_;
    recordSearchEnd();
    
    StringBuffer msg = new StringBuffer();
    if (isQueryScheduled()) {
      String date = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss").format(lastQueryDate_);
      msg.append(ResourceBundle.getCompoundMessage("QueryControl.HistoryStop.Scheduled",
      new String[] {getName(), date }));
    } else {
      msg.append(ResourceBundle.getCompoundMessage("QueryControl.HistoryStop", new String[] {getName()}));
    }
    appendHistory(msg.toString(), false);
    
    // Now, the state of each source is STOP, update it
    for(Enumeration e = sourceElements(); e.hasMoreElements(); ) {
      SourceState src = (SourceState) e.nextElement();
      switch (src.getState()) {
        case 3:
          // Sources still at state 3 when the search stops get cause 66.
          src.setDelay(66);
          break;
        case 4:
          src.complete();
          break;
        default:
      }
    }
    
    if (app_ != null) {
      app_.playSound(status_);
      app_.msg(msg.toString());
    }
    
    if (queryIcon_ != null) {
      queryIcon_.redraw();
    }
  }
  
  /** Signals that a query is about to get deleted. */
  synchronized void deleting()
  {
    if (status_ == 10) {
      return;
    }
    setStatus(9);
  }
  
  /**
   * Signals that a search is complety stopped.
   * ALL memory structured controlled are to be garbaged.
   */
  public synchronized void deleted()
  {
    // After this call query_, the tables and the lists are null and status is 10. Every guarded
    // method returns early from then on.
    if (status_ == 10) {
      return;
    }
    
    // disconnect GUI component from QueryIconI
    if (queryIcon_ != null) {
      // The icon is detached before its reference is dropped.
      queryIcon_.delete();
    }
    queryIcon_ = null;
    app_ = null;
    
    query_.clearResults();
    query_ = null;
    sourceStates_.clear();
    sourceStates_ = null;
    properties_.clear();
    properties_ = null;
    constraintAttributes_.removeAllElements();
    constraintAttributes_ = null;
    resultAttributes_.removeAllElements();
    resultAttributes_ = null;
    // The status is set last, after every reference has been released.
    status_ = 10;
  }
  
  /**
   * Store information in event.
   */
  public synchronized void status(CalrevikEvent event)
  {
    // Events are discarded without touching history or counters in three cases: after a stop, when
    // they carry another query's uid, or when the query is not at status 3 or 4.
    if (status_ == 7 || status_ == 8) {
      return;
    }
    
    if (event.getUid() != getQuery().getUid()) {
      // this event should not be processed by this query
      return;
    }
    
    if (status_ != 3 && status_ != 4) {
      return;
    }
    
    // Every accepted event marks the query for saving, including those that only play a sound.
    modifiedSinceSaving_ = true;
    
    String source = event.getSource();
    if (app_ != null) {
      app_.click(queryIcon_, source);
    }
    appendEventHistory(event);
    
    int type = event.getId();
    // Event ids 2, 3 and 4 only play a sound. Source state changes only for ids 6 and 7, and only
    // for sources present in the current table.
    if (type == 2
    || type == 3
    || type == 4) {
      if (app_ != null) {
        app_.playSound(3);
      }
    }
    else {
      SourceState status = (SourceState) sourceStates_.get(source);
      if (status == null) {
        return;
      }
      switch (type) {
        case 6:
          // connects stage has been reached
          if (status.getState() == 3) {
            success_++;
          }
          status.complete();
          break;
        case 7:
          int reason;
          // we have a delay error
          if (status.getState() == 3) {
            failed_++;
          }
          // Sub-ids not listed below fall back to cause 60, the same default searchFailed() uses.
          int event_delay = event.getSubid();
          // find out the reason of failure
          switch (event_delay) {
            case 70:
              reason = 61;
              break;
            case 72:
              reason = 62;
              break;
            case 73:
              reason = 63;
              break;
            case 75:
              reason = 67;
              break;
            default:
              reason = 60;
          }
          status.setDelay(reason);
          break;
      }
    }
  }
  
  /**
   * Returns only the description relevant to the Domain of this query.
   */
  String getBackends()
  {
    StringBuffer names = new StringBuffer();
    Enumeration e = getBackendsEnum();
    
    while (e.hasMoreElements()) {
      Domain dom = (Domain) e.nextElement();
      if (names.length() > 0) {
        names.append(", ");
      }
      names.append(dom.toString());
    }
    
    return names.toString();
  }
  
  // ============================================================= //
  //                    CHECKPOINTING METHODS                      //
  // ============================================================= //
  
  /**
   * Returns true whenever the query has changed in a potentially
   * important way such that <code>QueryController</code> would want
   * to automatically save it. This method is called on a regular
   * basis by <code>QueryController</code>.
   * The modifiedSinceSaving_ flag is reset each time
   * <code>writeObject()</code> gets called, whether
   * during periodical or exit saving.
   */
  public synchronized boolean needsBackgroundSaving()
  {
    // A query at any other status is never saved in the background. needsFinalSaving has no such
    // check.
    if (status_ != 0
    && status_ != 1
    && status_ != 5
    && status_ != 6
    && status_ != 8) {
      return false;
    }
    
    if (queryIcon_ != null) {
      return modifiedSinceSaving_ || queryIcon_.hasChangedSinceSaving();
    }
    return modifiedSinceSaving_;
  }
  
  /**
   * Returns true whenever the query has changed in a potentially
   * important way such that it would need to be saved at exit.
   * Only after this method call shall one be able to stop the JVM
   * without loosing any query state changes this far for any query.
   * The modifiedSinceSaving_ flag is reset each time
   * <code>writeObject()</code> gets called, whether
   * during periodical or exit saving.
   */
  public synchronized boolean needsFinalSaving()
  {
    if (queryIcon_ != null) {
      return modifiedSinceSaving_ || queryIcon_.hasChangedSinceSaving();
    } else {
      return modifiedSinceSaving_;
    }
  }

  /**
   * Manually flags this query as having been modified in order to force it to get saved.
   * This method is provided to enable external modules to trigger a saving explicitly, should they really want to.
   */
  public synchronized void flagAsModified()
  {
    modifiedSinceSaving_ = true;
  }
  
  // ============================================================= //
  //        SERIALIZATION INTERFACE SUPPORTED DIRECTLY             //
  // ============================================================= //
  
  /**
   * <p>Helper method used by the serialization interface to automatically
   * write the content of the object in a serialized stream.
   */
  private void writeObject(java.io.ObjectOutputStream output)
  throws IOException
  {
    // ObjectOutputStream is a DataOutput, so Java serialization uses the same custom format as
    // writeObject(DataOutput) instead of default field serialization.
    writeObject((DataOutput) output);
  }
  
  /**
   * <p>Helper method used by the serialization interface to automatically
   * read the content of the object in a serialized stream.
   */
  private void readObject(ObjectInputStream input)
  throws IOException, ClassNotFoundException
  {
    try {
      // DataException is wrapped because readObject may only throw IOException or
      // ClassNotFoundException.
      readFields(input);
    }
    catch (DataException e) {
      throw new IOException(e.toString());
    }
  }
  
  /**
   * Implement Serializable interface.
   *
   * @param output an <code>DataOutput</code> value.
   * @exception IOException if an error occurs.
   */
  public synchronized void writeObject(DataOutput output) throws IOException
  {
    // The flag is reset first. needsBackgroundSaving and needsFinalSaving then report no change
    // until the next modification, unless the icon reports one.
    modifiedSinceSaving_ = false;
    // serialization format version
    output.writeInt(16);
    
    // From here on, the field order must match readFields exactly. readFields still accepts
    // versions down to 3, so a new field has to be appended at the end and read there only for a
    // higher version.
    query_.writeObject(output);
    output.writeInt(scheduledMaxResults_);
    // Write the results
    int nbrResults = query_.getNbrResults();
    output.writeInt(nbrResults);
    Enumeration e = query_.getResults();
    while (e.hasMoreElements()) {
      Result result = (Result) e.nextElement();
      result.writeObject(output);
    }
    
    // If QueryController shall not save icon, it can write nothing
    if (queryIcon_ != null && saveIconOnExit_) {
      // The icon is serialized again only when one is attached and saving on exit is enabled.
      // Otherwise the bytes restored by readFields, or kept from the last write, are written
      // unchanged, so an icon that connectToUI has not yet restored is kept.
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream(500);
      DataOutputStream dataOut = new DataOutputStream(byteOut);
      queryIcon_.writeObject(dataOut);
      serializedQueryIcon_ = byteOut.toByteArray();
      // This matches the version written at the top of the stream, and it is handed to
      // restoreQueryIcon as the format of these bytes.
      serializedQueryIconFormat_ = 16;
    }
    
    // Now, write the content of the icon
    output.writeInt(serializedQueryIcon_.length);
    output.write(serializedQueryIcon_);
    
    output.writeInt(status_);
    output.writeInt(total_);
    output.writeInt(success_);
    output.writeInt(failed_);
    output.writeLong(time_);
    
    writeSources(sourceStates_, output);
    // store also the previous sources
    writeSources(previousSourceStates_, output);
    
    writeAttributes(constraintAttributes_, output);
    writeAttributes(resultAttributes_, output);
    
    output.writeUTF(history_.toString());
    
    // from version 9 and over, add the scheduled information
    boolean isScheduled = scheduledQueryProp != null;
    output.writeBoolean(isScheduled);
    if (isScheduled) {
      scheduledQueryProp.writeObject(output);
    }
    // from version 9 and over, add the query property information
    writeProperties(properties_, output); 
    // from version 9 and over, add the last query date information
    boolean hasLastQueryDate = lastQueryDate_ != null;
    output.writeBoolean(hasLastQueryDate);
    if (hasLastQueryDate) {
      output.writeLong(lastQueryDate_.getTime());
    }
    // from version 9 and over, add the scheduled number of new results information
    output.writeInt(scheduledNewResultNb_);
  }
  
  /**
   * A helper method that returns a string representation of the object.
   */
  public String toInternalString()
  {
    int failures = 0;
    int successes = 0;
    int collected = 0;
    
    StringBuffer string = new StringBuffer("QueryControl(" + getQuery().getName() + ")\t");
    string.append("[status=");	string.append(status_);
    string.append("] [total=");	string.append(total_);
    string.append("]\t[success=");	string.append(success_);
    string.append("]\t[failed=");	string.append(failed_);
    string.append("]");
    string.append("\n\t[domain = "); string.append(getBackends());
    string.append("]");
    
    for(Enumeration e = sourceElements(); e.hasMoreElements(); ) {
      SourceState src = (SourceState) e.nextElement();
      
      if (src.getState() == 4
      || src.getState() == 5) {
        successes++;
      }
      else {
        if (src.getState() == 6) {
          failures++;
        }
      }
      collected += src.getProgress();
      
      string.append("\n\t");
      string.append(src.toString());
    }
    
    string.append("\n\n");
    
    return string.toString();
  }
  
  /**
   * Sets a new processing status and flags the query as modified.
   */
  private synchronized void setStatus(int status)
  {
    modifiedSinceSaving_ = true;
    status_ = status;
  }
  
  // MESSAGE BOX POPUP UTILITIES //
  /**
   * Reports errors sensed when modifying the contents of queries or
   * when interacting with external clients like EngineController.
   *
   * @param error Text of the error to report.
   */
  private void reportError(String error) {
    if (app_ == null) {
      System.err.println(error);
      System.err.flush();
    }
    else {
      app_.err(error);
    }
  }
  
  //----------------------------------------------------------------------
  //	Aggregated source management
  //----------------------------------------------------------------------
  
  /**
   * returns a sequence of the SourceState instances for this query.
   */
  private Enumeration sourceElements() {
    return sourceStates_.elements();
  }
  
  /**
   * returns a sequence of the SourceState instances contained in the
   * previousSourceStates table for this query.
   */
  private Enumeration previousSourceElements() {
    return previousSourceStates_.elements();
  }
  
  /**
   * Update source information for all known results
   * and update the success_ variable.
   */
  private synchronized void updateResultStatuses()
  {
    Enumeration e = query_.getResults();
    while (e.hasMoreElements()) {
      Result res = (Result) e.nextElement();
      // The backend of every result must have an entry in sourceStates_.
      SourceState src = (SourceState) sourceStates_.get(res.getBackendName());
      if (src.getState() == 3)
        success_++;
      src.addProgress(1);
      // The tally is set equal to the progress, so every known result counts as kept.
      src.setTally(src.getProgress());
    }
  }
  
  /**
   * tally the sources selected, reusing their known states when
   * available.
   */
  protected void selectSources()
  {
    SourceState source;
    String backend;
    
    total_ = getNbrSources();
    success_ = 0;
    failed_ = 0;
    
    Hashtable newStates = new Hashtable(10);
    for (Enumeration e = getBackendsEnum(); e.hasMoreElements();) {
      Domain dom = (Domain) e.nextElement();
      backend = dom.getInternalName();
      // State is taken from the current table first, then from the snapshot in
      // previousSourceStates_, and only otherwise starts fresh. A backend dropped and re-added
      // since the last start therefore keeps its earlier state.
      source = (SourceState) sourceStates_.get(backend);
      
      // the backend is not inside current source states.
      if (source == null) {
        // check if it was present inside the previous sources
        source = (SourceState) previousSourceStates_.get(backend);
        if (source == null) {
          source = new SourceState(backend);
        }
      }
      
      // Only states 5 and 6 are counted. Sources at any other state count as neither success nor
      // failure.
      if (source.getState() == 5) {
        success_++;
      }
      else if (source.getState() == 6) {
        failed_++;
      }
      newStates.put(backend, source);
    }
    // Backends no longer in the selection leave the current table. previousSourceStates_ is not
    // touched.
    sourceStates_.clear();
    sourceStates_ = newStates;
  }
  
  /**
   * Copies source information of a given query into current query,
   * according to current state.
   */
  private void copySourcesFrom(QueryControlImpl query)
  {
    success_ = 0;
    failed_ = 0;
    sourceStates_ = new Hashtable();
    previousSourceStates_ = new Hashtable();
    SourceState source;
    
    for (Enumeration e = query.sourceElements(); e.hasMoreElements(); ) {
      source = (SourceState) e.nextElement();
      // Sources that cannot be cloned are left out of the copy.
      try {
        source = (SourceState) source.clone();
      }
      catch(CloneNotSupportedException e1) {
        continue;
      }
      // A source at state 4 is completed and then falls through to be counted as a success, like
      // state 5. A source at state 3 has its delay restored and counts as failed.
      switch (source.getState()) {
        case 4:
          source.complete();
        case 5:
          success_++;
          break;
        case 3:
          source.restoreDelay();
          failed_++;
          break;
        case 6:
          failed_++;
          break;
      }
      sourceStates_.put(source.getName(), source);
    }
    
    // put in only previous source not yet present
    for (Enumeration f = query.previousSourceElements(); f.hasMoreElements(); ) {
      source = (SourceState) f.nextElement();
      SourceState psource = (SourceState) sourceStates_.get(
      source.getName());
      // A name already in the current table reuses that same SourceState object, so both tables of
      // the copy share it. Only names missing from the current table get a clone of their own.
      if (psource == null) {
        try {
          psource = (SourceState) source.clone();
        }
        catch(CloneNotSupportedException e1) {
          continue;
        }
      }
      previousSourceStates_.put(psource.getName(), psource);
    }
  }
  
  /**
   * Copies properties from a given query into current query,
   * according to current state.
   */
  private void copyPropertiesFrom(QueryControlImpl query)
  {
    // set scheduled query property
    if (query.scheduledQueryProp == null) {
      scheduledQueryProp = null;
      query_.setFilterProperties(false, 1);
    } else {
      // The clone goes through setScheduledQueryProp so the query's filter settings follow it.
      setScheduledQueryProp((ScheduledQueryProperty)query.scheduledQueryProp.clone());
    }
    
    String key;
    Serializable serobj;
    Enumeration keys = query.properties_.keys();
    // set the query properties
    properties_ = new Hashtable(2);
    while (keys.hasMoreElements()) {
      key = (String)keys.nextElement();
      serobj = (Serializable)query.properties_.get(key);
      try {
        // Each value is deep-copied through serialization, so the copy's objects are independent
        // of the original's. A value still held as byte[] is copied as bytes and stays lazily
        // decoded. Values that fail to serialize are dropped.
        properties_.put(key, copySerializable(serobj));
      } catch (Exception e) {
        // do not include property which can not be correctly serialized
      }
    }
  }
  
  /**
   * Copy a serializable object.
   */
  private Serializable copySerializable(Serializable serobj) throws Exception {
    // Round-tripping through Java serialization copies everything serialization writes, leaving no
    // shared state in those fields.
    ByteArrayOutputStream  bo = new ByteArrayOutputStream();
    ObjectOutputStream osout = new ObjectOutputStream (bo);
    osout.writeObject(serobj);
    osout.flush();
    byte[] abyte = bo.toByteArray();
    ByteArrayInputStream bi = new ByteArrayInputStream(abyte);
    return (Serializable)(new ObjectInputStream(bi)).readObject();
  }
  
  /**
   * constraintAttributes_ and resultAttributes_ are computed reading
   * the backends information
   */
  private void refreshAttributes()
  {
    // Collect the attributes of all domain backends
    constraintAttributes_ = new Vector();
    resultAttributes_ = new Vector();
    
    Enumeration e = getBackendsEnum();
    int nbr_backends = 0;
    // If domain is not set then attributes must be query backends
    // when appropriate
    if (!e.hasMoreElements()) {
      // With an empty selection, coverage is computed over all backends of the system
      // configuration's root domain.
      e = DomainConfig.getConfig(DomainConfig.SYSTEM_CONFIG).getRootDomain().getBackends();
    }
    while (e.hasMoreElements()) {
      Domain dom = (Domain) e.nextElement();
      nbr_backends ++;
      DomainInfo di = dom.getDomainInfo(ResourceBundle.DEFAULT_LOCALE_OBJ);
      
      for (Enumeration f = di.getQueryableAttributes(); f.hasMoreElements();) {
        String attr_name = (String) f.nextElement();
        CoverageAttribute attr = findAttribute(constraintAttributes_, attr_name);
        if (attr == null) {
          constraintAttributes_.addElement(new CoverageAttribute(attr_name, 1));
        }
        else {
          attr.increaseCoverage();
        }
      }
      
      for (Enumeration f = di.getResultAttributes(); f.hasMoreElements();) {
        String attr_name = (String) f.nextElement();
        CoverageAttribute attr = findAttribute(resultAttributes_, attr_name);
        if (attr == null) {
          resultAttributes_.addElement(new CoverageAttribute(attr_name, 1));
        }
        else {
          attr.increaseCoverage();
        }
      }
    }
    
    // Now, let's normalize the coverage values
    for (Enumeration f = constraintAttributes_.elements(); f.hasMoreElements();) {
      // compute the attribute coverage
      CoverageAttribute attr = (CoverageAttribute) f.nextElement();
      // Coverage becomes the truncated percentage of backends offering the attribute. For example,
      // 2 of 3 backends gives (2*100)/3 = 66. With no backends at all both lists are empty, so no
      // division takes place.
      attr.setCoverage((int)((double)(attr.getCoverage() * 100) / nbr_backends));
    }
    
    for (Enumeration f = resultAttributes_.elements(); f.hasMoreElements();) {
      // compute the attribute coverage
      CoverageAttribute attr = (CoverageAttribute) f.nextElement();
      attr.setCoverage((int)((double)(attr.getCoverage() * 100) / nbr_backends));
    }
    
    // Sort the attribute lists in descending order
    AttributeSorter srt = new AttributeSorter();
    srt.setAscending(false);
    srt.sort(constraintAttributes_);
    srt.sort(resultAttributes_);
  }
  
  /**
   * Search for an attribute inside the given list.
   *
   * @param list List wherein the attribute will be searched.
   * @param name Name of the attribute to search for.
   * @return The searched attribute, or null if the attribute is not found.
   */
  private CoverageAttribute findAttribute(Vector list, String name)
  {
    for (Enumeration e = list.elements(); e.hasMoreElements();) {
      CoverageAttribute source = (CoverageAttribute) e.nextElement();
      if (source.getName().equals(name)) {
        return source;
      }
    }
    return null;
  }
  
  /**
   * Creates a new vector with cloned objects from attributes.
   *
   * @param attributes Attributes to be cloned to new vector.
   */
  private Vector cloneAttributes(Vector attributes)
  {
    Vector newAttributes = new Vector(attributes.size());
    CoverageAttribute attr;
    for (Enumeration e = attributes.elements(); e.hasMoreElements();) {
      attr = (CoverageAttribute) e.nextElement();
      try {
        newAttributes.addElement(attr.clone());
      }
      catch(CloneNotSupportedException exp) {
        continue;
      }
    }
    return newAttributes;
  }
  
  /**
   * Adds a given string inside the history, followed by a line break.
   *
   * @param str String to add inside history
   * @param end <code>boolean</code> set to <code>true</code> if this message
   * is the last one in the history, so time will be appended as well.
   * Set to <code>false</code> if, on the contrary, there will be more messages.
   */
  private void appendHistory(String str, boolean end)
  {
    String tmp;
    history_.append(str);
    if (end) {
      // This is the number of whole seconds since time_ was set in started().
      String time = String.valueOf((System.currentTimeMillis() - time_) / 1000);
      tmp = ResourceBundle.getCompoundMessage("QueryControl.HistoryTime",
                                              new String[] {time});
      history_.append(" " + tmp);
    }
    history_.append("\n");
    // keep the history within its maximal length
    history_ = DataUtility.enforceMaximalLength(history_,false);
  }
  
  /**
   * Adds an event description inside the history.
   */
  private void appendEventHistory(CalrevikEvent event)
  {
    String msg = "";
    String backend = "";
    String date = "";
    String time = "";
    String tmp;
    
    switch (event.getId()) {
      case 1:
        history_.append(event.getSource() + " ");
        break;
      case 2:
        msg = "\t" + ResourceBundle.getMessage("QueryControl.EventCalled");
        history_.append("\t" + event.getSource() + " " + msg + " ");
        break;
      case 3:
        msg = "\t" + ResourceBundle.getMessage("QueryControl.EventFetched");
        history_.append("\t" + event.getSource() + " " + msg + " ");
        break;
      case 4:
        msg = "\t" + ResourceBundle.getMessage("QueryControl.EventParsed");
        history_.append("\t" + event.getSource() + " " + msg + " ");
        break;
      case 5:
        msg = ResourceBundle.getMessage("QueryControl.EventFound");
        history_.append(event.getSource() + " " + msg + " ");
        break;
      case 6:
        msg = ResourceBundle.getMessage("QueryControl.EventDone");
        history_.append(event.getSource() + " " + msg + " ");
        break;
      case 7:
        msg = ResourceBundle.getMessage("QueryControl.EventFailed");
        history_.append(event.getSource() + " " + msg + " ");
        break;
      case 8:
        msg = "";
        history_.append("\t"+event.getSource() + " " + backend + " ");
        break;
      default:
    }
    
    history_.append("[" + event.getMsg() + "]");
    
    // Always log the date
    msg = ResourceBundle.getMessage("QueryControl.HistoryAt");
    history_.append(" " + msg + " [");
    tmp = event.getTime().toString();
    // Date.toString ends with the four-digit year, so its last four characters give the year.
    // getMonth is zero-based, hence the +1. Nothing is zero-padded, so month 3, day 5 at 9:07:02
    // prints as year-3-5 9:7:2.
    date = tmp.substring(tmp.length()-4);
    date += "-"+(event.getTime().getMonth()+1)+"-"+event.getTime().getDate();
    time = event.getTime().getHours()+":"+event.getTime().getMinutes()+":"+event.getTime().getSeconds();
    history_.append(date.concat(" "+time));
    history_.append("]\n");
  }
  
  /**
   * Reads the fields embedded inside <code>input</code>, as written by
   * <code>writeObject(DataOutput)</code>.
   *
   * @param input A stream from which the query state is to be read.
   */
  private void readFields(DataInput input) throws IOException, DataException
  {
    int version = input.readInt();
    // Versions below 3 are rejected. Every version from 3 up to the current 16 is read, and fields
    // that older versions lack are given defaults.
    if (version < 3) {
      throw new DataException("Imcompatible query serialization format. "
        + "Supporting format #:16"
          + " and trying to read format #:" + version);
    }
    // The icon bytes were written under this version, so connectToUI passes it to restoreQueryIcon
    // to decode them.
    serializedQueryIconFormat_ = version;
    
    // Versions 6 to 8 stored the properties before the query. From version 9 they come after the
    // history.
    if (version >= 6 && version <= 8) {
      properties_ = readProperties(input, version);
    }
    query_ = new QueryImpl(input, version);
    // The stored maximum is honoured only on the client side. Elsewhere the system property or the
    // default of 200 applies, but the int is still read so the stream stays aligned.
    if (version >= 9) {
      int maxResults = input.readInt();
      if (GlobalConfig.isRunningOnClientSide()) {
          setScheduledQueryMaximumResultNumber(maxResults);
      } else {
          initMaxResults();
      }
    } else {
      initMaxResults();
    }
    // Reset a potential scheduled query directly associated with the query instance
    scheduledQueryProp = null;
    // Any scheduled property is dropped here and only read again below for version 9 and later, so
    // older streams load as unscheduled.
    query_.setFilterProperties(false, 1);
    
    // Read results
    int nbrResults = input.readInt();
    Vector result = null;
    if (nbrResults > 0) {
      result = new Vector(nbrResults);
      for(int i = 0; i < nbrResults; i++) {
        result.addElement(new ResultImpl(input, version));
      }
      try {
        query_.addResults(result, true);
      }
      catch (DataException e) {
        Assert.check(false, "Could not restore results from underlying query. "
                     + "Caught:" + e);
      }
    }
    
    // Read serialized query icon
    int length = input.readInt();
    // A zero length leaves an empty array, which connectToUI treats as no icon to restore.
    if (length > 0) {
      byte[] bytes = new byte[length];
      try {
        input.readFully(bytes, 0, length);
      }
      catch(EOFException e) {
        throw new DataException("Impossible to restore queryIcon: "
        + "serialized stream is too short. "
        + "Query #" + query_.getUid()
        + " is corrupted. Caught:" + e);
      }
      serializedQueryIcon_ = bytes;
    }
    else {
      serializedQueryIcon_ = new byte[0];
    }
    
    status_ = input.readInt();
    total_ = input.readInt();
    success_ = input.readInt();
    failed_ = input.readInt();
    time_ = input.readLong();
    
    sourceStates_ = readSources(input);
    
    // read also the previous sources
    previousSourceStates_ = readSources(input);
    
    // read the restored attribute values
    constraintAttributes_ = readAttributes(input);
    // The stored attribute lists are read to keep the stream position. refreshAttributes at the
    // end of this method replaces both from the current backend configuration.
    resultAttributes_ = readAttributes(input);
    
    history_ = new StringBuffer(input.readUTF());
    if (version >= 9) {
      boolean read = input.readBoolean();
      if (read) {
        setScheduledQueryProp(new ScheduledQueryProperty(input, version));
      }
      properties_ = readProperties(input, version);
      boolean hasLastQueryDate = input.readBoolean();
      if (hasLastQueryDate) {
        lastQueryDate_ = new Date(input.readLong());
      } else {
        lastQueryDate_ = null;
      }
      scheduledNewResultNb_ = input.readInt();
    } else {
      if (version < 6) {
        properties_ = new Hashtable(2);
      }
      lastQueryDate_ = null;
      scheduledNewResultNb_ = 0;
    }
    
    // Two cases trigger a repair. Either the saved source table differs in size from the current
    // domain selection, or it names a backend that the system configuration no longer knows. In
    // both cases the results of missing sources are dropped, sources are selected again, and the
    // query is flagged so the repaired state gets saved.
    boolean domainSelectionChanged = false;
    String removedBackend = null;
    
    // Check domain consistency against the current configuration.
    int domainSelectionCount = query_.getDomainSelection().getNbrBackends();
    // sourceStates_ table of sources must be of the size of the domain
    if (sourceStates_.size() != domainSelectionCount) {
      domainSelectionChanged = true;
    }
    else {
      // sourceStates_ table must not contain any source which is not
      // registered inside the domain of the query
      for (Enumeration e = sourceStates_.keys(); e.hasMoreElements(); ) {
        String backendName = (String)e.nextElement();
        if (DomainConfig.getConfig(DomainConfig.SYSTEM_CONFIG).getDomain(backendName) != null) {
          continue;
        }
        domainSelectionChanged = true;
        // Unknown backend names are joined with ", " for the message. When only the size differs,
        // the generic domain-changed message is reported instead.
        if (removedBackend == null) {
          removedBackend = backendName;
        }
        else {
          removedBackend = removedBackend + ", " + backendName;
        }
      }
    }
      
    if (domainSelectionChanged) {
      modifiedSinceSaving_ = true;
      if (removedBackend == null)
        reportError(ResourceBundle.getMessage("QueryControl.DomainChanged"));
      else
        reportError(ResourceBundle.getCompoundMessage("QueryControl.DomainRemoved", new String[] {removedBackend}));
      // Remove the results of sources which are removed from domain
      query_.filterResultsAgainstDomain();
      // Reload source corresponding to the actual domain
      selectSources();
    }

    // recompute the attribute values
    refreshAttributes();
  }
  
  /**
   * Compare two instances of query, in order to see if they are identical.
   */
  public boolean equals(Object obj)
  {
    if (obj == null || !(obj instanceof QueryControlImpl))  {
      return(false);
    }
    QueryControlImpl other = (QueryControlImpl) obj;

    if (!query_.equals(other.query_)) {
      return(false);
    }
    // If the icon is set up, then we can check the icon identity
    if (queryIcon_ != null) {
      // When an icon is attached, the icons themselves are compared. Otherwise the stored icon
      // bytes must match byte for byte.
      if (other.queryIcon_ == null || !queryIcon_.equals(other.queryIcon_))
        return false;
    }
    // Else, test icon content one by one
    else {
      if (serializedQueryIcon_ == null || other.serializedQueryIcon_ == null
          || serializedQueryIcon_.length != other.serializedQueryIcon_.length) {
        return(false);
      }
      else {
        for (int i = 0; i < serializedQueryIcon_.length; i++) {
          if (serializedQueryIcon_[i] != other.serializedQueryIcon_[i])
            return false;
        }
      }
    }
    if (status_ != other.status_) {
      return(false);
    }
    if (total_ != other.total_) {
      return(false);
    }
    if (success_ != other.success_) {
      return(false);
    }
    if (failed_ != other.failed_) {
      return(false);
    }
    if (time_ != other.time_) {
      return(false);
    }
    if (!sameHashtableContent(sourceStates_, other.sourceStates_)) {
      return(false);
    }
    if (!sameHashtableContent(previousSourceStates_, other.previousSourceStates_)) {
      return(false);
    }
    // check the content of the scheduled query properties
    if (!sameQueryProperties(this, other)) {
      return(false);
    }
    // check the contrainst/attributes
    if (!sameVectorContent(constraintAttributes_, other.constraintAttributes_)) {
      return(false);
    }
    if (!sameVectorContent(resultAttributes_, other.resultAttributes_)) {
      return(false);
    }
    if (! history_.toString().equals(other.history_.toString())) {
      return(false);
    }
    return(true);
  }
  
  
  /**
   * Returns the hash code, which is the one of the underlying class.
   */
  public int hashCode()
  {
    // This is consistent with equals, which requires equal query_ objects.
    return(query_.hashCode());
  }
  
  /**
   * Write source states to the given stream from a Hastable holding them.
   */
  private void writeSources(Hashtable sources, DataOutput output)
  throws IOException
  {
    // Write the aggregated source states
    output.writeInt(sources.size());
    for(Enumeration e = sources.keys(); e.hasMoreElements();) {
      String source = (String)e.nextElement();
      output.writeUTF(source);
      ((SourceState) sources.get(source)).writeTo(output);
    }
  }
  
  /**
   * Read source states from a given stream.
   *
   * @return A Hashtable holding the list of all SourceState objects
   * associated with this query.
   */
  private Hashtable readSources(DataInput input) throws IOException
  {
    Hashtable sources;
    // Read the aggregated source states
    int nbrSources = input.readInt();
    sources = new Hashtable(nbrSources+1);
    for(int i = 0; i < nbrSources; i++) {
      String source = input.readUTF();
      sources.put(source, new SourceState(input));
    }
    return sources;
  }
  
  /**
   * Write query properties to the given stream from a Hastable holding them.
   */
  private void writeProperties(Hashtable table, DataOutput output)
  throws IOException
  {
    Enumeration keys = table.keys();
    Vector objects = new Vector(); // contains the keys and the serialization of objects
    int index = 0;
    Object obj;
    byte[] snap;
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      objects.addElement(key);
      index ++;
      obj = table.get(key);
      // A byte[] value here was loaded by readProperties and never read through getProp, because
      // setProp refuses byte[] values. It is written back as is, without being deserialized.
      if (obj instanceof byte[]) {
        snap = (byte[])obj;
      } else {
        ByteArrayOutputStream  bo = new ByteArrayOutputStream();
        ObjectOutputStream osout = new ObjectOutputStream (bo);
        try {
          osout.writeObject(obj);
          osout.flush(); // Try to flush output, so that the object can be rebuilt
          snap = bo.toByteArray();
        } catch (Exception e) {
          // do not include this object inside the table of objects
          index --;
          objects.removeElementAt(index);
          continue;
        }
      }
      objects.addElement(snap);
    }
    // Write the table of serializable properties
    output.writeInt(objects.size() /2);
    keys = objects.elements();
    while (keys.hasMoreElements()) {
      Object name = keys.nextElement();
      output.writeUTF((String)name);
      snap = (byte[])keys.nextElement();
      // write the byte[]: FIRST the size then the byte[]
      output.writeInt(snap.length);
      output.write(snap);
    }
    objects.removeAllElements();
  }
  
  /**
   * Read query properties from a given stream.
   *
   * @return A Hashtable holding the serialized form of all properties
   * associated with this query.
   */
  private Hashtable readProperties(DataInput input, int version) throws IOException
  {
    Hashtable table;
    // Read the serialized properties
    int nbr = input.readInt();
    table = new Hashtable(nbr+1);
    String key;
    for(int i = 0; i < nbr; i++) {
      key = input.readUTF();
      // The length prefix sizes the buffer. readFully throws EOFException if the stream ends
      // early.
      byte[] snap = new byte[input.readInt()];
      input.readFully(snap);
      // defer object deserialization until the object is accessed
      table.put(key, snap);
    }
    return  table;
  }
  
  /**
   * Write coverage attributes to the given stream based on given vector.
   */
  private void writeAttributes(Vector attributes, DataOutput output)
  throws IOException
  {
    // Write the attributes
    output.writeInt(attributes.size());
    for (Enumeration e = attributes.elements(); e.hasMoreElements();) {
      CoverageAttribute attr = (CoverageAttribute) e.nextElement();
      attr.writeTo(output);
    }
  }
  
  /**
   * Read coverage attributes from a given stream.
   */
  private Vector readAttributes(DataInput input) throws IOException
  {
    Vector attributes;
    
    // Read the attributes
    int nbrAttributes = input.readInt();
    attributes = new Vector(nbrAttributes+1);
    for(int i = 0; i < nbrAttributes; i++) {
      CoverageAttribute srcAttribute = new CoverageAttribute(input);
      attributes.addElement(srcAttribute);
    }
    return attributes;
  }
  
  /**
   * Test if two hashtables of source states have the same content.
   */
  public static boolean sameHashtableContent(Hashtable table1, Hashtable table2)
  {
    String aName;
    
    if (table1.size() != table2.size()) {
      return(false);
    }

    for (Enumeration e = table1.keys(); e.hasMoreElements(); ) {
      aName = (String) e.nextElement();
      Object val = table2.get(aName);
      if (val == null) {
        return(false);
      }
      
      if (!(table1.get(aName)).equals(table2.get(aName))) {
        return(false);
      }
    }
    return(true);
  }
  
  /**
   * Test if two query have the same properties
   */
  public static boolean sameQueryProperties(QueryControlImpl query1, QueryControlImpl query2)
  {
    if (query1.scheduledQueryProp == null) {
      if (query2.scheduledQueryProp != null) {
        return(false);
      }
    } else if (!query1.scheduledQueryProp.equals(query2.scheduledQueryProp)) {
      return(false);
    }
    
    if (query1.properties_.size() != query2.properties_.size()) {
      return(false);
    }
    
    try {
      for (Enumeration e = query1.properties_.keys(); e.hasMoreElements(); ) {
        String tag = (String) e.nextElement();
        // As a side effect, getProp decodes and caches lazily stored properties in both queries.
        // An IOException while decoding counts as a difference.
        Serializable val = query2.getProp(tag);
        if (val == null) {
          return(false);
        }
        if (!val.equals(query1.getProp(tag))) {
          return(false);
        }
      }
    } catch (IOException e) {
      return(false);
    }
    return(true);
  }
  
  /**
   * Compare two Vector objects element by element.
   */
  protected boolean sameVectorContent(Vector vector1, Vector vector2)
  {
    if (vector1.size() != vector2.size()) {
      return(false);
    }
    for (int i = 0; i < vector1.size(); i++) {
      if (!vector1.elementAt(i).equals(vector2.elementAt(i))) {
        return(false);
      }
    }
    return(true);
  }
  
  /**
   * Returns a sequence of sources defined for this Query instance.
   */
  protected Enumeration getBackendsEnum()
  {
    return query_.getDomainSelection().getBackends();
  }
  
  /**
   * Removes double occurrences of attributes inside the list of given attributes.
   */
  private void cleanAttributes(Vector attributes, boolean sort)
  {
    AttributeSorter attrSorter = new AttributeSorter();
    attrSorter.setAscending(false);
    attrSorter.sort(attributes);
    
    // Only neighbouring entries are compared, so duplicates merge only when the sort puts
    // same-named attributes next to each other. Of a pair, a zero-coverage or lower-coverage entry
    // is dropped, so entries from buildConstraintAttributes give way to backend entries.
    for (int i = 0; i < attributes.size()-1; i++) {
      CoverageAttribute current = (CoverageAttribute)attributes.elementAt(i);
      CoverageAttribute next = (CoverageAttribute)attributes.elementAt(i+1);
      if (current.getName().equals(next.getName())) {
        if (current.getCoverage() == 0) {
          attributes.removeElementAt(i);
        } else if (current.getCoverage() < next.getCoverage()) {
          attributes.removeElementAt(i);
        } else {
          attributes.removeElementAt(i+1);
        }
        // Stepping back makes the kept entry meet the following one. At i=0 this goes to -1, and
        // the loop increment brings it back to 0.
        i--; // compare the kept one with the next
      }
    }
    // With sort set, the final order is ascending. Otherwise it stays descending from the first
    // sort.
    if (sort) {
      attrSorter.setAscending(sort);
      attrSorter.sort(attributes);
    }
  }
  
  /**
   * Add all new attributes from given vector of attributes in order to nearly create an union of the vectors.
   */
  private void mergeAttributes(Vector attributes, Vector vectorAttributes)
  {
    try {
      // A null on either side leaves attributes unchanged. The appended elements are clones, so
      // the caller's list never shares objects with vectorAttributes.
      if (attributes == null || vectorAttributes == null) {
        return;
      }
      // Add the attributes inside
      Vector tmp = cloneAttributes(vectorAttributes);
      for (int i = 0; i < tmp.size(); i++) {
        attributes.addElement(tmp.elementAt(i));
      }
    } catch (Exception e) {
    }
  }
  
  /**
   * Build an attribute object for each constraint defined to this query.
   */
  private Vector buildConstraintAttributes()
  {
    Vector attributes = new Vector();
    for (Enumeration e = getQuery().getConstraints(); e.hasMoreElements();) {
      String attr_name = ((Constraint) e.nextElement()).getName();
      // Coverage 0 makes these entries the weaker duplicate in cleanAttributes.
      attributes.addElement(new CoverageAttribute(attr_name, 0));
    }
    return attributes;
  }
  
  /**
   * Called at the end of a query search, whether it is successful or not,
   * in order to record the date and tally the new results (if applicable).
   */
  private void recordSearchEnd()
  {
    lastQueryDate_ = new Date();
    // The end is recorded after the caller has set the final status, using the current scheduled
    // property.
    scheduledNewResultNb_ = countScheduledResults();
  }
  
  /**
   * Counts the number of 'new' results if the query is scheduled.
   * Otherwise, returns the number of all results.
   */
  private int countScheduledResults()
  {
    int nbNew = 0;
    if (!isQueryScheduled()) {
      return getNbrResults();
    }
    int filterCondition = getScheduledQueryProp().getFilterCondition();
    for (Enumeration e = getQuery().getResults(); e.hasMoreElements();) {
      boolean isNewResult = false;
      Result item = (Result) e.nextElement();
      // A result at status 1 never counts. Status 2 counts under filter conditions 1 and 3. Status
      // 3 counts under condition 1, and under condition 2 only when the result is marked. Any
      // other status never counts.
      switch (item.getStatus()) {
        case 1:
          isNewResult = false;
          break;
        case 2:
          if (filterCondition == 1 || filterCondition == 3) {
            isNewResult = true;
          }
          break;
        case 3:
          if (filterCondition == 1) {
            isNewResult = true;
          } else if (filterCondition == 2 && item.isMarked()) {
            isNewResult = true;
          }
          break;
      }
      if (isNewResult) {
        nbNew ++;
      }
    }
    return nbNew;
  }

  /**
   * Retrieve the maximum number of results from system property
   *
   */
  private void initMaxResults() {
    // The default is 200. The system property replaces it only when it parses as an int of 0 or
    // more; any other value keeps 200.
    scheduledMaxResults_ = 200;
    String numberResultsProp = System.getProperty("calrevik.user.maxResultsInScheduledQuery");
    if (numberResultsProp != null) {
      boolean errorParsing = false;
      int parsedValue = 0;
      try {
        parsedValue = Integer.parseInt(numberResultsProp);
        if (parsedValue >= 0) {
          scheduledMaxResults_ = parsedValue;
        } else {
          errorParsing = true;
        }
      } catch (NumberFormatException ex) {
        errorParsing = true;
      }
    }
    if (query_ != null) {
      query_.setScheduledQueryMaximumResultNumber(scheduledMaxResults_);
    }
  }
  
  // DATA STRUCTURES //
  protected Calrevik app_;					// UI interface
  protected QueryImpl query_;			// Internal state
  protected QueryIcon queryIcon_;			// Associated graphical markers, if empty, then nothing
  // 	was load (but the source machine had some)
  protected boolean saveIconOnExit_ = true;					// Save queryIcon or not on exit
  /**
   * An empty array means no stored icon. This class never sets the field to null.
   */
  protected byte[] serializedQueryIcon_ = new byte[0];	// A serialized form of the queryIcon
  /**
   * This is -1 until a stream is read or written. After that it holds the stream version read, or
   * 16 after a write.
   */
  protected int serializedQueryIconFormat_ = -1;
  protected int status_;						// Query current processing status
  protected int total_ ;       			// total amount of data stores
  protected int success_;					// Total number of sources returning results
  protected int failed_;						// Total number of sources not returning results
  protected long time_;						// start of query time in ms
  /**
   * The table is keyed by backend internal name.
   */
  private Hashtable sourceStates_ = null;                        // List of sources aggregated states
  /**
   * This is the snapshot taken by started(), and selectSources falls back to it.
   */
  private Hashtable previousSourceStates_ = null;                // List of previous sources aggregated states
  private Vector constraintAttributes_ = null;
  private Vector resultAttributes_ = null; 
  private StringBuffer history_ = null;				// Cumulated history        
  protected boolean modifiedSinceSaving_ = false;// true:the query has been modified
  /** The map to store the serializable properties. */
  private Hashtable properties_ = null;
  /** The property concerning the scheduled query. Will be null for a non scheduled query. */
  private ScheduledQueryProperty scheduledQueryProp = null;
  /** Maximum number of results to be stored for a scheduled query. */
  private int scheduledMaxResults_ = 200;
  /** The date the last search ended */
  private Date lastQueryDate_ = null;
  /** The number of new results of the last search */
  private int scheduledNewResultNb_ = 0;
}
// end of class QueryControlImpl
