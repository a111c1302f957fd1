/*
 * Keeps the sort key and direction for the current query's results; the key is persisted as the
 * QuerySetManager property "calrevik.client.QuerySort". initialize loads only the key, so the
 * order always starts unspecified, and the setters change both values. storeData writes the state
 * back: it removes the property when sort is null, or otherwise sets it and fetches the results
 * again with a sorter built from sort and order, and then stores the results and saves the query.
 */
package calrevik.jspapi.bean;

import javax.servlet.jsp.PageContext;

import calrevik.client.ClientException;
import calrevik.client.QuerySetManager;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiInternalException;
import calrevik.jspapi.JSPApiSynchroException;

public class ResultsPropertiesBean implements BeanLifeCycle {
    private String sort = null;

    /**
     * Holds one of the three constants below.
     */
    private int order = UNSPECIFIED_ORDER;

    public static final int UNSPECIFIED_ORDER = 0;

    public static final int ASCENDANT_ORDER = 1;

    public static final int DESCENDANT_ORDER = -1;


    public String getSort() {
        return sort;
    }


    public int getOrder() {
        return order;
    }


    /**
     * Resets the order to unspecified.
     */
    public void setSort(String sort) {
        this.sort = sort;
        this.order = UNSPECIFIED_ORDER;
    }


    /**
     * Reduces any int to its sign: 5 gives ASCENDANT_ORDER, -3 gives DESCENDANT_ORDER and 0 gives
     * UNSPECIFIED_ORDER.
     */
    public void setSort(String sort, int order) {
        this.sort = sort;
        this.order =
                (order > 0) ? ASCENDANT_ORDER : ((order < 0) ? DESCENDANT_ORDER
                        : UNSPECIFIED_ORDER);
    }


    /**
     * A ClientException while reading the property means no sort, not an error.
     */
    public void initialize(PageContext pageContext) throws JSPApiException {
        QuerySetManager collector = JSPUtil.getQuerySetManager(pageContext);
        try {
            this.sort = collector.getProperty("calrevik.client.QuerySort");
            this.order = UNSPECIFIED_ORDER;
        } catch (ClientException e) {
            this.sort = null;
            this.order = UNSPECIFIED_ORDER;
        }
    }


    public void clean() {
        sort = null;
        order = UNSPECIFIED_ORDER;
    }


    /**
     * The queryId check comes first. When sort is set, runQuery re-sorts before storeResults runs.
     */
    public void storeData(PageContext page, String queryId)
            throws JSPApiException {
        if (!JSPUtil.isCurrentQueryId(page, queryId)) {
            throw new JSPApiSynchroException("InternalErrorView",
                    "The end-user tried to store resultsPropertiesBean data while being on the wrong query.");
        }
        try {
            QuerySetManager collector = JSPUtil.getQuerySetManager(page);
            if (sort == null) {
                collector.removeProperty("calrevik.client.QuerySort");
            } else {
                collector.setProperty("calrevik.client.QuerySort", sort);
                runQuery(page);
            }
            collector.storeResults();
            if (!collector.isQuerySaved()) {
                collector.saveQuery();
            }
        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "InternalError",
                    "Failed to store the results in the client (method ResultsBean.storeData()).");
        }
    }


    /**
     * Uses the same configured timeout as ResultsBean. The returned enumeration is not used, and a
     * ClientException becomes "NoQuery".
     */
    private void runQuery(PageContext pageContext) throws JSPApiException {
        QuerySetManager collector = JSPUtil.getQuerySetManager(pageContext);
        int timeout = JSPUtil.getJSPConfig(pageContext).getResultsTimeout();
        try {
            collector.getResults(ResultSorters.createSorter(pageContext, sort, order),
                    timeout);
        } catch (ClientException e) {
            throw new JSPApiInternalException("NoQuery",
                    "You have received a ClientException into ResultsBean, you cannot get the query results.",
                    e);

        }
    }
}
