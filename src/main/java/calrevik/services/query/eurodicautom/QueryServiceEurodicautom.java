/*
 * Answers word-suggestion requests by sending a back-end domain query whose constraint holds the
 * quoted prefix, and returns the bridge's search results. On the first call, loadProperties reads
 * four client properties: the back-end, the query field, the result and the timeout. Each property
 * key is built from the prefix plus the inherited service name, and the values are kept in
 * instance fields for later calls. ClientException and DataException are both turned into
 * QueryException. autoFormat returns its input unchanged.
 */
package calrevik.services.query.eurodicautom;

import java.util.List;

import calrevik.client.ClientException;
import calrevik.data.DataException;
import calrevik.data.Domain;
import calrevik.data.EditableQuery;
import calrevik.rmiapi.QueryFactory;
import calrevik.services.query.QueryException;
import calrevik.services.query.QueryServiceAbstract;
import calrevik.services.query.WrapperBridge;

/** The Eurodicautom QueryService class.
 */
public class QueryServiceEurodicautom extends QueryServiceAbstract {

    // ======================================================================
    // module parameters
    // ======================================================================

    protected static final boolean debug = false;

    /**
     * Keys are this prefix, then the service name, then a suffix; for a service named dict the
     * back-end key is calrevik.QUERYSERVICE.Wrapper.dict.backend.
     */
    private static String propertyPrefix =
        "calrevik.QUERYSERVICE.Wrapper.";

    // ======================================================================
    // instance data
    // ======================================================================

    private String backend;
    /**
     * First argument of the constraint built in getPropsWord, read from the .query property.
     */
    private String query;
    /**
     * Passed with the query to bridge.search, read from the .result property.
     */
    private String result;
    /**
     * Passed to bridge.search; 20 when the .timeout property is absent or not an integer.
     */
    private int timeout;

    // ======================================================================
    // service methods
    // ======================================================================

  /** Retrieve the suggestions for a word by querying the configured back-end.
   *  Properties are loaded from the server on first use.
   */
    public List getPropsWord(WrapperBridge bridge, String prefix, Object[] props)
      throws QueryException {

        log(1, "getPropsWord(" + prefix + ")");
        List suggestions;

        try {

            // get back-end
            if (backend == null)
                loadProperties(bridge);
            // Properties are loaded only while backend is null, so once a load has set it, later
            // calls reuse the same back-end, query field, result and timeout.
            Domain domain = bridge.getDomain(backend);

            // build the Eurodicautom query
            EditableQuery q = bridge.createQuery();
            q.setDomain(domain);
            // The prefix is wrapped in double quotes, so prefix tax becomes the constraint value
            // "tax" with the quotes included.
            q.addConstraint(QueryFactory.createConstraint (query, 1, '"' + prefix + '"'));

            // execute the query
            suggestions = bridge.search(q, result, timeout);

        } catch (ClientException ce) {
            // Both failure kinds become a QueryException whose message names the prefix and the
            // caught exception.
            throw new QueryException("Unable to retrieve suggestions for [" + prefix + "], caught: " + ce);
        } catch (DataException de) {
            throw new QueryException("Unable to retrieve suggestions for [" + prefix + "], caught: " + de);
        }
        log(1, "getPropsWord(" + prefix + ") = " + suggestions);
        return suggestions;
    }

  /** Implements the AutoFormat function.
   *  Returns the word as-is.
   */
    public String autoFormat(String word) {
        log(2, "autoFormat(" + word + ")");
        return word;
    }

    // ======================================================================
    // helper methods
    // ======================================================================

  /** Load module properties from the server.
   *  The timeout falls back to 20 when it is missing or not a number.
   */
    private void loadProperties(WrapperBridge bridge) throws QueryException {

        // get parameters from server
        try {
            log(2, "backend property = [" + propertyPrefix + serviceName + ".backend" + "]");
            backend = bridge.getClientProperty(propertyPrefix + serviceName + ".backend");
            query = bridge.getClientProperty(propertyPrefix + serviceName + ".query");
            result = bridge.getClientProperty(propertyPrefix + serviceName + ".result");
            try {
                timeout =
                    Integer.parseInt(bridge.getClientProperty(propertyPrefix + serviceName + ".timeout"));
            } catch (NumberFormatException e) {
                // Integer.parseInt throws NumberFormatException for a null string too, so a
                // missing property lands here as well as a non-numeric one.
                timeout = 20;
            }
        } catch (ClientException e) {
            // Only the property reads raise ClientException here; it is rethrown with the service
            // name.
            throw new QueryException("Unable to retrieve properties for service [" + serviceName + "], caught: " + e);
        }

        log(2, "backend = " + backend);
        log(2, "query   = " + query);
        log(2, "result  = " + result);
        log(2, "timeout = " + timeout);

        // The timeout has a default but the other three do not, so any one of them missing makes
        // the load fail.
        if (backend == null || query == null || result == null)
            throw new QueryException("Unable to retrieve properties for service [" + serviceName + "]");
    }

  /** Debug logging; disabled.
   */
    private void log(int level, String text) {
    }

    // ======================================================================
    // end of QueryServiceEurodicautom class
    // ======================================================================

}
