/*
 * Lets a JSP page walk through the current query's results and act on them. initialize reads
 * whether the query is full and fetches an enumeration of results sorted by the default sorter for
 * full queries, or by the sort field otherwise, so sort must be set before initialize runs.
 * nextResult or next moves to the current result, which getAttribute, getStatus,
 * getSequenceNumber, getOverview and getResultIcon read, so one of them must be called first. The
 * remaining methods act on the whole query held by the session's QuerySetManager: marking,
 * clearing, counting, describing sources, and storing and saving.
 */
package calrevik.jspapi.bean;

import java.util.Enumeration;

import javax.servlet.jsp.PageContext;

import calrevik.client.ClientException;
import calrevik.client.QuerySetManager;
import calrevik.client.SourceInfo;
import calrevik.data.Attribute;
import calrevik.data.DataConstants;
import calrevik.data.DataException;
import calrevik.data.Query;
import calrevik.data.Result;
import calrevik.jspapi.JSPApiDataException;
import calrevik.jspapi.JSPApiException;
import calrevik.jspapi.JSPApiInternalException;
import calrevik.jspapi.JSPApiSynchroException;

public class ResultsBean implements BeanLifeCycle {
    /**
     * Current result, set by nextResult and null until the first call.
     */
    private Result result = null;

    private Enumeration resultsEnumeration = null;

    private String sort = null;

    /**
     * Copied from the QuerySetManager in initialize; fetchResults uses it to choose the sorter.
     */
    private boolean fullQuery = false;


    public String getSort() {
        return sort;
    }


    public void setSort(String sort) {
        this.sort = sort;
    }


    public void initialize(PageContext context) throws JSPApiException {
        QuerySetManager collector = JSPUtil.getQuerySetManager(context);
        fullQuery = collector.isFullQuery();
        resultsEnumeration = fetchResults(context);
    }


    public boolean hasMoreResults() {
        if (resultsEnumeration == null) {
            return false;
        } else {
            return resultsEnumeration.hasMoreElements();
        }
    }


    /**
     * Calling this after hasMoreResults has returned false throws NoSuchElementException, as the
     * Enumeration contract requires.
     */
    public Result nextResult() {
        if (resultsEnumeration == null) {
            return null;
        } else {
            result = (Result) resultsEnumeration.nextElement();
            return result;
        }
    }


    /**
     * A void form for pages that only need to advance.
     */
    public void next() {
        nextResult();
    }


    /**
     * A null name, a missing attribute or a null value all give "". A url attribute that is an
     * object reference gives "get?" followed by the packaged reference, and falls back to the raw
     * value if packaging fails.
     */
    public String getAttribute(String attribName) {
        String value = null;
        if (attribName == null) {
            return "";
        } else {
            Attribute attrib = result.getAttribute(attribName);
            if (attrib != null && attrib.getValue() != null) {
                if (attribName.equals(DataConstants.URL_ATTRIBUTE_LABEL)
                        && attrib.isObjectReference()) {
                    try {
                        value = "get?" + attrib.packageEmbeddedRefInUrl();
                    } catch (DataException e) {
                        value = attrib.getValue();
                    }
                } else {
                    value = attrib.getValue();
                }
            } else {
                value = "";
            }
            return value;
        }
    }


    public String getStatus() {
        return String.valueOf(result.getStatus());
    }


    public int getSequenceNumber() {
        return result.getSequenceNumber();
    }


    /**
     * Joins the non-empty values of the backend's display attributes, putting the separator only
     * between appended values. Example: values "A", "" and "C" with " | " give "A | C".
     */
    public String getOverview(PageContext page, String separator)
            throws JSPApiException {
        String[] attribNames = getBackendDisplayAttr(result, page);
        StringBuffer output = new StringBuffer("");
        String sep = "";
        for (int i = 0; i < attribNames.length; i++) {
            String attribValue = getAttribute(attribNames[i]);
            if (attribValue != null && attribValue.length() > 0) {
                output.append(sep).append(attribValue);
                sep = separator;
            }
        }
        return output.toString();
    }


    /**
     * Any failure from the client is wrapped by analyzeException under "InternalError", with the
     * backend name in the message.
     */
    public String[] getBackendDisplayAttr(Result result, PageContext page)
            throws JSPApiException {
        try {
            return JSPUtil.getBasicClient(page).getDisplayAttributes(result.getBackendName());
        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "InternalError",
                    ("Problem loading custom properties for backend"
                            + result.getBackendName()));
        }
    }


    public String getResultIcon(PageContext page) throws JSPApiException {
        try {
            return JSPUtil.getBasicClient(page).getResultIcon(result.getBackendName());
        } catch (Exception e) {
            throw JSPUtil.analyzeException(e, "InternalError",
                    ("Problem loading custom properties for backend"
                            + result.getBackendName()));
        }
    }


    /**
     * Parses every parameter before touching any result, so one bad value throws WrongParameter
     * and leaves all marks unchanged. Every result in the query is then marked or unmarked, so the
     * array is the complete set of marks. Example: ["3", "7"] with results 1 to 5 marks 3, unmarks
     * the rest and returns 1. A null array unmarks all results and returns 0.
     */
    public int setMarkedResults(String[] resultSequenceNumbers, PageContext pc)
            throws JSPApiException {
        int markResultsNb = 0;

        int nbResults = 0;
        if (resultSequenceNumbers != null) {
            nbResults = resultSequenceNumbers.length;
        }
        int[] resultSeqNums = new int[nbResults];
        Query query = JSPUtil.getQuerySetManager(pc).getQuery();

        for (int i = 0; i < nbResults; i++) {
            try {
                resultSeqNums[i] = Integer.parseInt(resultSequenceNumbers[i]);
            } catch (NumberFormatException ee) {
                String errorMsg = "The end-user tried to mark a result but parameter ["
                        + resultSequenceNumbers[i] + "] is not correct";
                throw new JSPApiDataException("WrongParameter", errorMsg,
                        ee);
            }
        }

        Enumeration searchResultEnum = query.getResults();
        while (searchResultEnum.hasMoreElements()) {
            Result resultNow = (Result) searchResultEnum.nextElement();
            int resultSequenceNumber = resultNow.getSequenceNumber();
            if (contains(resultSequenceNumber, resultSeqNums)) {
                resultNow.mark();
                markResultsNb++;
            } else {
                resultNow.unmark();
            }
        }

        return markResultsNb;
    }


    /**
     * When there is no QuerySetManager, nothing is done.
     */
    public void clearResults(PageContext page) throws JSPApiException {
        QuerySetManager collector = JSPUtil.getQuerySetManager(page);
        if (collector != null) {
            try {
                collector.clearResults();
            } catch (Exception e) {
                throw JSPUtil.analyzeException(e, "InternalError",
                        "Impossible to clear Results.");
            }
        }
    }


    /**
     * fullQuery is not reset here; initialize recomputes it.
     */
    public void clean() {
        resultsEnumeration = null;
        sort = null;
        result = null;
    }


    public int getNbrResults(PageContext pageContext) throws JSPApiException {
        QuerySetManager qsm = JSPUtil.getQuerySetManager(pageContext);
        return qsm.getNbrResults();
    }


    public SourceInfo[] getQueryInfo(PageContext page) throws JSPApiException {
        return JSPUtil.getQuerySetManager(page).getQueryInfo();
    }


    /**
     * Refuses to act unless queryId names the current query. It then stores the results and saves
     * the query only if it is not already saved.
     */
    public void storeData(PageContext page, String queryId)
            throws JSPApiException {
        if (!JSPUtil.isCurrentQueryId(page, queryId)) {
            throw new JSPApiSynchroException("InternalErrorView",
                    "The end-user tried to store resultsBean data while being on the wrong query.");
        }
        try {
            QuerySetManager collector = JSPUtil.getQuerySetManager(page);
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
     * The timeout comes from the JSP configuration. A ClientException becomes a
     * JSPApiInternalException with key "NoQuery".
     */
    private Enumeration fetchResults(PageContext pageContext)
            throws JSPApiException {

        QuerySetManager collector = JSPUtil.getQuerySetManager(pageContext);
        int timeout = JSPUtil.getJSPConfig(pageContext).getResultsTimeout();
        try {
            if (fullQuery) {
                return collector.getResults(ResultSorters
                        .createDefaultSorter(pageContext), timeout);
            } else {
                return collector.getResults(ResultSorters.createSorterByType(pageContext,
                        sort), timeout);
            }
        } catch (ClientException e) {
            throw new JSPApiInternalException("NoQuery",
                    "You have received a ClientException into ResultsBean, you cannot get the query results.",
                    e);

        }
    }


    /**
     * Linear scan that stops at the first match; a null array gives false.
     */
    private boolean contains(int element, int[] array) {
        boolean found = false;
        if (array != null) {
            for (int i = 0; (i < array.length) && (!found); i++) {
                if (array[i] == element) {
                    found = true;
                }
            }
        }
        return found;
    }
}
