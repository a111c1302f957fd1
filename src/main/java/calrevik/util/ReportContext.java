/*
 * Keeps one report configuration in static fields, so a call to configure on any instance replaces
 * the values that every instance's getters return. Until configure runs, the getters return null
 * and isExplicitFlag returns false.
 */
package calrevik.util;

import calrevik.client.QueryControl;
import calrevik.util.report.ReportNode;

/**
 * Holds the context of a report in static fields, so that it is shared
 * by all instances.
 *
 * @see calrevik.util.report.ReportNode
 */
public class ReportContext {
    private static QueryControl queryControl;
    /**
     * Holds the showAllFlag argument given to configure.
     */
    private static boolean explicitFlag;
    private static ReportNode titleNode;
    private static ReportNode headerNode;
    private static ReportNode rowNode;
    private static ReportNode footerNode;
    private static String reportTitle;
    /**
     * Stored as the raw string passed in; nothing here parses or checks it as a number.
     */
    private static String lineWidthSetting;

    /**
    * Configure report according the specified parameters.
    */
    public void configure(QueryControl aQueryControl, ReportNode aTitleNode, boolean showAllFlag, ReportNode hNode, ReportNode oNode, ReportNode fNode, String sTitle, String sLineWidth) {
        // Each assignment writes shared state, so a later configure call on another instance
        // overwrites these values for all instances.
        queryControl = aQueryControl;
        titleNode = aTitleNode;
        explicitFlag = showAllFlag;
        headerNode = hNode;
        rowNode = oNode;
        footerNode = fNode;
        reportTitle = sTitle;
        lineWidthSetting = sLineWidth;
    }

    public QueryControl getQueryControl() {
        return queryControl;
    }

    public ReportNode getTitleNode() {
        return titleNode;
    }

    public boolean isExplicitFlag() {
        return explicitFlag;
    }

    public ReportNode getHeaderNode() {
        return headerNode;
    }

    public ReportNode getRowNode() {
        return rowNode;
    }

    public ReportNode getFooterNode() {
        return footerNode;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public String getLineWidthSetting() {
        return lineWidthSetting;
    }
}
