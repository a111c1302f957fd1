package calrevik.jspapi.bean;

import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.jsp.PageContext;

import calrevik.client.BasicClient;
import calrevik.client.ClientException;
import calrevik.client.QuerySetManager;
import calrevik.data.QueryInfo;
import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiInternalException;
import calrevik.jspapi.JSPApiSynchroException;
import calrevik.jspapi.util.HtmlUtil;

/**
 * This bean provides the list of queries ( Id and Name). 
 * Note: The query Id is only valid relatively to the current session.
  */

public class QuerySetBean implements BeanLifeCycle {
	
	/* The public field modified by the MAX_QUERY_VIEW_RANGE property */
	public int MAX_VISIBLE_QUERY = 5 ;
	
	/* The list of query in the queryset
	 *  	Key: 		Long	= Id of the query
	 * 		Element:	 		QueryInfo of the query
	 * */
	private SortedMap queryMap = null;
	/* this is the Id of the first visible query */
	private Long windowStartId = new Long(0);
	/** Initialize the query's listed
	 * 	
	 *  @parameter pageContext is used to get the initialization parameters
	 *  	MAX_QUERY_VIEW_RANGE property = 5 (default), number of query displayed in the tabs
	 * */
	public void initialize (PageContext pageContext) throws JSPApiException {
		
		//1. set the public field for MAX_VISIBLE_QUERY using the
		// MAX_QUERY_VIEW_RANGE init parameter;
		// if the property has a wrong values, if it is absent or the variable has not been
		// set then use the default value (MAX_VISIBLE_QUERY)
		MAX_VISIBLE_QUERY = parseMaxVisibleQuery(pageContext.getServletContext().getInitParameter("MAX_QUERY_VIEW_RANGE"));
		//2. create/load the queryModelList : Map (Id, QueryInfo)
		loadQueryMap (pageContext);
		//if there are queries
		if (!queryMap.isEmpty()) {
			//3. Set the first Id 
			windowStartId = (Long) queryMap.firstKey();
			//4. Load the current query
			if (this.isHidden())	this.load(pageContext, String.valueOf(this.getQueryId(pageContext)));
		}
	}
	/** Load the queryMap
	 * */
	private void loadQueryMap (PageContext pageContext ) throws JSPApiException {
		SortedMap map = JSPUtil.getQuerySetManager(pageContext).getQueryMap();
		// A null map from the manager is replaced by an empty one, so later code can rely on
		// queryMap being non-null after this.
		if (map == null) map = new TreeMap();
		queryMap = map;
	}
	/** determine the values of MAX_VISIBLE_QUERY
	 * */
	private int parseMaxVisibleQuery (String maxQuery){
		int maxVisibleQuery = 5;	//default
		// if the parameter has the correct format
		if (maxQuery != null && maxQuery.length()>0) {
			try {	
				// null, empty, non-numeric, zero or negative values all give 5. For example "0"
				// becomes 5, and "abc" becomes 5 after a printed warning.
				maxVisibleQuery = Integer.parseInt(maxQuery);				
				// if it is not greater than 0 then send default values
				if (maxVisibleQuery <= 0) maxVisibleQuery = 5;
			} 
			catch (NumberFormatException nfe) { 
				System.out.println ("Warning: Impossible to convert the string " + maxQuery + " into integer .... (for MAX_QUERY_VIEW_RANGE). A default value is set."); 
			}	
		}
		return maxVisibleQuery;
	}
	
	/** Reset the bean
	 * */
	public void clean () {
		queryMap = null;
		windowStartId = new Long(0);
		MAX_VISIBLE_QUERY = 5 ;
	}
								   
	public int getMaxVisibleQuery (){
		// Guards against the public field being set to zero or a negative value from outside.
		if (MAX_VISIBLE_QUERY > 0)
			return MAX_VISIBLE_QUERY;
		else 	return 5; 
	}
		
	/** Check with the client the current query.
	 * 	The query must belong to the queryset
	 * 
	 * @param pageContext
	 * @param queryId Id retrieved from the JSP  
	 * @return 
	 * 		true >if the query is created and if it loaded (its modification date has been set)
	 * 		false > the requested query is wrong or it is not created or it is not loaded
	 * */
	public boolean isDefined (PageContext pageContext, String queryId ) throws JSPApiException {
		QuerySetManager qsManager = JSPUtil.getQuerySetManager(pageContext);
		// Returns false without asking the manager when the page's id is not the current query.
		if (!JSPUtil.isCurrentQueryId(pageContext, queryId)) return false;
		return qsManager.isQueryDefined();
	}
	
	/** Check if the selected query is or not running
	 * 
	 * @param pageContext
	 * @param queryId Id retrieved from the html form
	 * @return 
	 * 		true > the process is running
	 * 		false > otherwise
 	 * */
	public boolean isRunning (PageContext pageContext , String queryId ) throws JSPApiException {
		QuerySetManager qsManager = JSPUtil.getQuerySetManager(pageContext);
		if (!JSPUtil.isCurrentQueryId(pageContext, queryId)) return false;
		return qsManager.isQueryRunning();
	}
	
	
	/**	Retrieve the last query date update from the client
	 * @param pageContext
	 * @return  the date
	 */
	public Date getLastQueryDate (PageContext pageContext) throws JSPApiException {
		return JSPUtil.getQuerySetManager(pageContext).getLastQueryDate();	
	}
	
	
	/**	Retrieve the number of results for which an alert has not yet been sent
	 * @param pageContext
	 * @return  the number of results
	 */
	public int getNbrNewResults (PageContext pageContext)  throws JSPApiException {
		return JSPUtil.getQuerySetManager(pageContext).getNbrNewResults();	
	}
	
	
	/** Create a new query and set its source language
	 * */
	public long newQuery (PageContext pageContext, String language) throws JSPApiException {
		long queryId = this.newQuery(pageContext);
		try {			
			// The source language is only written when the client has no language set.
			if(!(JSPUtil.getBasicClient(pageContext).isLanguageSet()))
			{	
				Enumeration Enum = null;
				boolean isSourceLanguage = false;
				
				try {
							Enum =  HtmlUtil.createEnumeration("english", ",");
				  			String str_lang;																										
				  			while(Enum.hasMoreElements() )
				  			{
				  				str_lang =  ((String) Enum.nextElement());																										
																									   						  
				  				// The match ignores case, and the value is stored lowercased.
				  				// Anything not in the list, or a failure while reading it, stores
				  				// english and turns multilingual search off.
				  				if(str_lang.equalsIgnoreCase(language)){
				  					isSourceLanguage=true;									                				                									
				  					break;
				  				}
				  			}
							} 		
				catch (Exception e ) { }				
				
				if(isSourceLanguage)
					JSPUtil.getQuerySetManager(pageContext).setProperty("SOURCE_LANGUAGE_CLIR_PROP",language.toLowerCase());
				else
				{
					JSPUtil.getQuerySetManager(pageContext).setProperty("SOURCE_LANGUAGE_CLIR_PROP","english");
					JSPUtil.getQuerySetManager(pageContext).setProperty("IS_MULTILINGUAL_SEARCH_CLIR_PROP","false");
				}					    				 			
	    	  }					
		} catch(ClientException e) {
			throw new JSPApiInternalException("InternalError", "Unable to initialize the new query",e);
		}
		return queryId;
	}
	
	/** Create a new query on the client and initialize it
	 * 
	 * @return the new query Id 
	 */
	public long newQuery (PageContext pageContext) throws JSPApiException {
		
		// A null queryMap (new bean, or after clean()) triggers lazy initialization. load and
		// isEditable do the same.
		if (queryMap == null ) initialize(pageContext);
		QuerySetManager qsManager = JSPUtil.getQuerySetManager(pageContext);
		BasicClient basicClient = JSPUtil.getBasicClient(pageContext);
		try {
			try { 
			// initialize the query model 
				qsManager.createQuery();
			}
			catch (ClientException ex) {
			 	// The outer catch also receives this exception and passes it to
			 	// JSPUtil.analyzeException. The message reports the current query count and the
			 	// user's maxQueriesInContext limit.
			 	throw new JSPApiDataException("MaxQueries",
			 			"Number of created queries [" + qsManager.getQueryMap().size() +
			 			"] - The limit is reached (" +
			 			basicClient.getProperty("calrevik.user.maxQueriesInContext") + ").",
			 			ex);
			 }
			long queryId = qsManager.getCurrentQueryId();
			// update the queryMap
			loadQueryMap (pageContext);
			//if it is not visible add it
			if (this.isHidden()) windowStartId = new Long(queryId);
			return queryId;
		} catch (Exception ex) { throw JSPUtil.analyzeException (ex, "InternalError", "Unable to create a new query"); }
	}
	
	
	/** Load the desired query
	 * 
	 * @param pageContext
	 * @param newQueryId The id of the needed query
	 * @return the result of the load on the client
	 */
	public boolean load (PageContext pageContext, String newQueryId ) throws JSPApiException {
		
		if (queryMap == null ) initialize(pageContext);
		Long loadedQueryId = null;
		// Check if the query id string can be parsed
		try 	{ loadedQueryId = new Long (newQueryId); }
		catch (NumberFormatException ex) { 
			throw  new JSPApiDataException ("WrongQueryId", "The query to load (" + newQueryId + ") was expected to be long, invalid format." , ex ); }
		// Check if the target query id belongs to the queryMap
		if (!queryMap.containsKey( loadedQueryId ))
			throw  new JSPApiDataException ("WrongQueryId", "The query to load (" + newQueryId + ") was expected to belong to the query list.");
		//Load the desired query
		boolean before = false;
		QuerySetManager qsManager = JSPUtil.getQuerySetManager(pageContext);
		try { before = qsManager.loadQuery ( loadedQueryId.longValue()  ); }
		catch (Exception ex) { throw JSPUtil.analyzeException (ex, "InternalError", "Can't load the query " + newQueryId); }
		// Parsing succeeded above, so this conversion cannot fail.
		if (this.isHidden()) this.windowStartId = new Long (newQueryId);
		return before;
	}
	
	
	
	/**
	 * Test if the fields of a query model can be modified.
	 * 
	 * @param pageContext
	 * @param queryId the selected query Id
	 * 
	 * @return true if the fields can be modified
	 */
	public boolean isEditable (PageContext pageContext, String queryId) throws JSPApiException {
		if (queryMap == null ) initialize(pageContext);
		return JSPUtil.getQuerySetManager(pageContext).isQueryEditable();
	}
	
	/** Send the current query to the client.
	 */
	public void search     (PageContext pageContext , String queryId ) throws JSPApiException {
		QuerySetManager qsManager = JSPUtil.getQuerySetManager(pageContext);
		// The page's id must match the current query. Otherwise the page is showing another query
		// than the one the action would affect.
		if (!JSPUtil.isCurrentQueryId(pageContext, queryId)) 
			throw new JSPApiSynchroException ( "InternalErrorView", "Wrong query Id, impossible to send the search. It was expected to work on " +
					qsManager.getCurrentQueryId() + " also the displayed data are on " + queryId);
		try	{ qsManager.sendQuery(); }					 
 		catch (Exception ex ) { throw JSPUtil.analyzeException(ex, "InternalError", "Can't send the query."); }
	}
	
	
	/** Stop the current query.
	 */
	public void stop     (PageContext pageContext , String queryId ) throws JSPApiException {
		QuerySetManager qsManager = JSPUtil.getQuerySetManager(pageContext);
		if (!JSPUtil.isCurrentQueryId(pageContext, queryId)) 
			throw new JSPApiSynchroException ( "InternalErrorView", "Wrong query Id, impossible to stop the query. It was expected to work on " +
												qsManager.getCurrentQueryId() + " also the displayed data are on " + queryId);
		try	{ qsManager.stopQuery(); }	
		catch (Exception ex) { throw JSPUtil.analyzeException (ex, "InternalError", "Can't stop the query."); }
	}
	
	/** Delete the query from the client.
	 * 	The query to delete must be the current query.
	 *  
	 * @param pageContext
	 * @param queryToDelete Id of the query to delete
	 * @return The Id of the query which should be displayed.
	 * */ 
	public long delete     (PageContext pageContext , String queryToDelete ) throws JSPApiException {
		
		long id2open = 0;
		QuerySetManager qsManager = JSPUtil.getQuerySetManager(pageContext);
		//If the query is not the current one .... throw an exception.
		if (!JSPUtil.isCurrentQueryId(pageContext, queryToDelete)) 
			throw new JSPApiSynchroException ( "InternalErrorView", "Wrong query Id, impossible to delete the query. It was expected to work on " +
												qsManager.getCurrentQueryId() + " also the displayed data are on " + queryToDelete);
		//If the window don't contain the query to delete, continue
		//Else load next query if possible otherwise the previous one
		if (windowStartId !=null && windowStartId.toString().equals (queryToDelete)) {
			// Both the new window start and the next query to open are worked out before
			// deleteQuery and the reload. nextKey and previousKey return null for a key no longer
			// in the map.
			Long newWinStartId = nextKey (queryMap, windowStartId);
			//if out of the window range, just select the previous ID
			if (newWinStartId!=null) {
				windowStartId = newWinStartId;
			} else {
				windowStartId = previousKey( queryMap, windowStartId);
			} 
		}
		//Get the next queryId to open after deletion of the current query
		if (queryMap != null) {
			//get the current query Id
			Long currentId = new Long(qsManager.getCurrentQueryId());
			//Select the next query id or the previous one if current == last query
			Long next2Open = nextKey (queryMap, currentId);
			// After the current one, else before it. For ids 3, 7 and 9, deleting 7 opens 9 and
			// deleting 9 opens 7. Deleting the only query returns 0.
			if (next2Open == null) next2Open= previousKey( queryMap, currentId);
			//Set the answer
			if (next2Open != null) id2open = next2Open.longValue();
		}

		try	{
			qsManager.deleteQuery(); 
			loadQueryMap (pageContext );
		}
		catch (Exception ex) { throw JSPUtil.analyzeException (ex, "InternalError", "Can't delete the query"); }

		return id2open;
	}
	
	
	
	/**
	 * Get the query information through the string queryId which is 
	 * the (string) representation of the Id on the client.
	 * 
	 * @param pageContext
	 * @param queryId the string representation of the wanted query info 
	 * 
	 * @return the query information
	 */
	public QueryInfo getQueryInfo (PageContext pageContext , String queryId )  throws JSPApiException {
		long id = parseQueryId (queryId);
		return JSPUtil.getQuerySetManager(pageContext).getQueryInfo(id);
	}

	
	/**
	 * Get the query name through the string queryId which is
	 * the (string) representation of the Id on the client.
	 * 
	 * @param queryId the string representation of the queryId
	 * 
	 * @return the query name associated with queryId, null if cannot be found
	 * 
	 * @throws JSPApiException
	 */
	public String getName (String queryId) throws JSPApiException {
	    
	    if (queryMap == null || queryMap.isEmpty()) {
	        return null;
	    }
	    
	    // Unlike parseQueryId, a non-numeric id throws NumberFormatException here without
	    // wrapping.
	    QueryInfo value = (QueryInfo) queryMap.get(new Long(queryId));
	    
	    return (value == null ? null : HtmlUtil.getHTMLString(value.getName()));
	}

	
	/**
	 * Get the query name through the string queryId which is 
	 * the (string) representation of the Id on the client.
	 * 
	 * @param pageContext
	 * @param queryId the string representation of the wanted query name 
	 * 
	 * @return the query name 
	 */
	public String getName (PageContext pageContext , String queryId ) throws JSPApiException {
		// Check if the query id string can be parsed
		long id = parseQueryId (queryId);
		return JSPUtil.getQuerySetManager(pageContext).getQueryName(id);
	}
	
	/**
	 * Return the id of the current query of the querySet.
	 * 
	 * @param pageContext
	 * 
	 * @return the id of the current query in the context.
	 */
	public long getQueryId (PageContext pageContext) throws JSPApiException {
		QuerySetManager qsmgr = JSPUtil.getQuerySetManager (pageContext);
		return qsmgr.getCurrentQueryId();
	}
	
	
	/**
	 * Return the id of the query corresponding to the query name.
	 * 
	 * @param name the name of the query.
	 * 
	 * @return the id of the query, 0 if not found.
	 */
	public long getIdFromName (String name) {
		long id = 0;
		if(queryMap==null) return 0;
		java.util.Set keys = queryMap.keySet();
		// Keys are visited in ascending order, so the lowest matching id wins. 0 means no match.
		for (Iterator it = keys.iterator(); it.hasNext();)
		{
			Long queryId = (Long) it.next();
			QueryInfo val = (QueryInfo)queryMap.get(queryId);
			if(val!=null && name.equals(val.getName())){
				id = queryId.longValue();			
				break;
			} 
			
		}
		return id;
	}
	

	
	/**
	 * Return the id of the query corresponding to the query name.
	 * 
	 * @param pageContext
	 * @param name the name of the query.
	 * 
	 * @return the id of the query, 0 if not found.
	 */
	public long getIdFromName (PageContext pageContext , String name ) throws JSPApiException {
		// Reloads the map first, so names of queries created elsewhere are found.
		loadQueryMap(pageContext);
		return getIdFromName( name );
	}
	

	/**
	 * Return true if the query of same Id is a scheduled query.
	 * 
	 * @param pc
	 * @param queryId the Id of the query (string).
	 * 
	 * @return true if the query is a scheduled query.
	 */
	public boolean isScheduledQuery (PageContext pc, String queryId) throws JSPApiException {
		long id = parseQueryId (queryId);
        return JSPUtil.getQuerySetManager(pc).isScheduledQuery(id);
	}
	
	/*Converts the String parameter into long value.
	 * @return the long equivalent value 
	 * */

	private long parseQueryId ( String queryId ) throws JSPApiInternalException {
		long id = 0;
		try {
			id = Long.parseLong (queryId);
		} catch (NumberFormatException ex) {
			// Wraps the parse failure as an internal error that includes the offending text.
			throw new JSPApiInternalException	("InternalError", "Failed to parse the id [" +
					 queryId + "].", ex);
		}
		return id;
	}
	
	/*Get the entire list of queryId */
	public Enumeration listAllIds (PageContext pageContext) throws JSPApiException {
		Vector vect = null;
		if (queryMap == null || queryMap.isEmpty()) return null;
		
		//Collect the list of query id
		vect = new Vector ();
		Set setId = queryMap.keySet ();
		//Fill the vect
		for (Iterator it=setId.iterator(); it.hasNext();)
			vect.addElement(new String (((Long) it.next ()).toString ()) );
		
		// Return the vector content
		return vect.elements ();
		
	}

	
	/**	Return the ids of the queries of the current window.
	 * @return Enumeration on a vector containing the index of the current windows.
	 * In the case the number of query ids from the window start is smaller than the number of viewable windows,
	 * the first ids of the query list are added to the list of index.  
	 */
	public Enumeration listIds () {
		if (queryMap == null || queryMap.isEmpty()) return null;
		
		// When every query fits, the window always starts at the lowest id.
		if (queryMap.size() <= this.getMaxVisibleQuery()) {
			//Update the window start Id
			windowStartId = (Long) queryMap.firstKey();
			return this.toIdEnumeration (queryMap);
		} else  {
			{
			//Extract the set of id starting from the window start id
				TreeMap subSet = new TreeMap (queryMap.tailMap(windowStartId));
				Iterator iterator  = subSet.keySet().iterator();
				Vector vect = new Vector ();
				//if the Id's numbers from the windowStartId are greater the 
				// the required, then extract only from this set
				if (subSet.size() > this.getMaxVisibleQuery()) {
					for (int i=0; i<this.getMaxVisibleQuery(); i++) {
						vect.add( ((Long)iterator.next()).toString() );
					}
				} 
				//Otherwise there is not enough Id's
				else {
					//Add the one from the subSet
					for (int i=0; i< subSet.size(); i++)
						vect.add ( ((Long)iterator.next()).toString() );
				
						//Complete with the first ids of the queryMap
						Iterator it = queryMap.keySet().iterator();
						// Too few ids from the window start, so the list wraps to the lowest ids.
						// With a window of 5 and ids 1 to 8 starting at 6, this gives 6, 7, 8, 1,
						// 2.
						for (int i=0; i<(this.getMaxVisibleQuery() - subSet.size()); i++)  {
							vect.add( ((Long)it.next()).toString() );
						}
				}
			
				// return the vector content
				return vect.elements ();
			}
		}
	}

	/* 
	 * Set the windowStartId to the previous one,
	 * or to the last one if there is no previous id.
	 */
	public void shiftLeft () {
		if (this.isHidden()) {
			Long prev = previousKey(queryMap, windowStartId);
			// Wraps to the highest id when the window already starts at the lowest.
			if (prev == null)
				windowStartId = (Long) queryMap.lastKey();
			else windowStartId = prev;
		}
	}

	/* set the windowStartId to the next one, or to the first one if there is no next id*/
	public void shiftRight () {
        if (this.isHidden()) {
            // Moves one id past the window start, wrapping to the lowest id. For ids 1 to 8,
            // starting at 8 moves to 1.
            Set tail = (new TreeMap(queryMap.tailMap(windowStartId))).keySet();
            Iterator it = tail.iterator();
//Jump the first one
            it.next();
//	if there are others, select the second one
            if (it.hasNext()) 
                windowStartId = ((Long) it.next());
            else windowStartId = (Long) queryMap.firstKey();
        }
	}

	/* Check if there are queries outside the current windows
	 * */
	public boolean isHidden ( ){
		if (queryMap == null) return false;					//array empty
		// True only when there are more queries than the window shows; only then does the window
		// start move.
		if (queryMap.size() > this.getMaxVisibleQuery() ) return true;			//array out of the windows
		//otherwise
		return false;
	}
	
	
	/*Convert a K/V SortedSet into an Enumeration on the Key*/
	private Enumeration toIdEnumeration (SortedMap map) {
		Vector vect = new Vector ();
		Iterator it = map.keySet().iterator();
		Long key;
		while (it.hasNext()) {
			key = (Long)it.next();
			vect.add ( key.toString() );

		}
		return vect.elements();
	}
	
	/*Return the following id if it exists.
	 * Used to select the next query to open after deleting the current query. 
	 * */
	private Long nextKey (java.util.SortedMap map, Long currentKey) {
		Long resultId = null;
		// Returns null when currentKey is absent or is the highest key.
		if (!map.containsKey(currentKey)) return resultId;
 		TreeMap m = new TreeMap (map.tailMap( currentKey));
 		//if map is not empty
 		if (!m.isEmpty()) {
	 		Iterator i = m.keySet().iterator();
	 		//Jump the first one
	 		i.next();
	 		//	if there are others, select the second one
	 		if (i.hasNext()) resultId = ((Long)i.next());
 		}
 		return resultId;
	}
	
	/*Return the previous key or null if not found 
	 * */
	private Long previousKey (java.util.SortedMap map, Long currentKey) {
		if (!map.containsKey(currentKey)) return null;
 		// headMap excludes currentKey, so its last key is the nearest lower one. The result is
 		// null for the lowest key or an absent one.
 		SortedMap m = new TreeMap ( map.headMap(currentKey));
 		if (!m.isEmpty()) return (Long) m.lastKey();
 		else return null;
	}
	
}
