package calrevik.jspapi.bean;

import java.util.Map;

import javax.servlet.jsp.PageContext;

import calrevik.client.ClientException;
import calrevik.client.QueryProfiler;
import calrevik.client.ResultSortedByAttrib;
import calrevik.client.ResultSortedByOverview;
import calrevik.client.ResultSortedByRelevant;
import calrevik.client.ResultSortedByResultProfile;
import calrevik.client.ResultSorter;
import calrevik.data.DataConstants;
import calrevik.jspapi.JSPApiException;

public class ResultSorters {
  public static final int UNSPECIFIED_ORDER = 0;
  public static final int ASCENDANT_ORDER = 1;
  public static final int DESCENDANT_ORDER = -1;

  /**
   * Create a sorter of desired order.
   * 
   * @param context
   *          page context (app settings)
   * @param type
   *          type of sort
   * @param order
   *          order used for sort
   */
  public static ResultSorter createSorter(PageContext context, String type, int order)
      throws JSPApiException {
    ResultSorter sorter = createSorterByType(context, type);
    if (sorter != null) {
      // UNSPECIFIED_ORDER, or any other value, keeps the sorter's own default, which is descending
      // for date, score and profile sorters.
      if (order == ASCENDANT_ORDER) {
        sorter.setAscendantOrder(true);
      } else if (order == DESCENDANT_ORDER) {
        sorter.setAscendantOrder(false);
      }
    }
    return sorter;
  }

  /**
   * Select a sorter for display results.
   * 
   * @param type
   *          type of sort: "selection", "byProfile", "overview" or an
   *          attribute label
   */
  public static ResultSorter createSorterByType(PageContext context, String type)
      throws JSPApiException {
    ResultSorter sorter = null;
    // A null type gives no sorter, and createSorter then returns null as well.
    if (type == null) {
      sorter = null;
    } else if (type.equals("selection")) {
      sorter = new ResultSortedByRelevant();
    } else if (type.equals("byProfile")) {
      sorter = createProfileSorter(context);
    } else if (type.equals("overview")) {
      sorter = createOverviewSorter(context);
    } else {
      // Any label that is not a keyword is used as an attribute label, so a misspelled keyword
      // gives an attribute sorter rather than an error.
      sorter = createAttribSorter(type);
    }
    return sorter;
  }

  /**
   * Create the default sorter for display results. By default displays result
   * ordered by profile, or else by descending score.
   * 
   * @param context
   */
  public static ResultSorter createDefaultSorter(PageContext context) throws JSPApiException {
    ResultSorter sorter = null;
    sorter = createProfileSorter(context);
    // The profile sorter is null when no query profile is stored or its lookup fails; results then
    // fall back to descending score.
    if (sorter == null) {
      sorter = createAttribSorter(DataConstants.SCORE_ATTRIBUTE_LABEL);
    }
    return sorter;
  }

  private static ResultSorter createAttribSorter(String type) {
    ResultSorter sorter = new ResultSortedByAttrib(type);
    // dates and scores are sorted in descendant order by default
    if (type.equals(DataConstants.DATE_ATTRIBUTE_LABEL)
        || type.equals(DataConstants.SCORE_ATTRIBUTE_LABEL)) {
      sorter.setAscendantOrder(false);
    }
    return sorter;
  }

  private static ResultSorter createProfileSorter(PageContext context) throws JSPApiException {
    ResultSorter sorter = null;
    try {
      // A ClientException here is swallowed and treated as "no profile", so callers fall back
      // instead of failing.
      QueryProfiler p = (QueryProfiler) JSPUtil.getQuerySetManager(context).getObject(
          "calrevik.client.QueryProfile");
      if (p != null) {
        sorter = new ResultSortedByResultProfile(p);
        // by default is descendantOrder
        sorter.setAscendantOrder(false);
      }
    } catch (ClientException e) {
    }
    return sorter;
  }

  private static ResultSorter createOverviewSorter(PageContext context) throws JSPApiException {
    Map properties = loadCustomProperties(context);
    return new ResultSortedByOverview(properties, " / ");
  }

  private static Map loadCustomProperties(PageContext context) throws JSPApiException {
    try {
      // Any exception from loading the properties is turned into a JSPApiException.
      return JSPUtil.getBasicClient(context).getCustomProperties();
    } catch (Exception e) {
      throw JSPUtil.analyzeException(e, "InternalError", "Problem loading custom properties.");
    }
  }
}
