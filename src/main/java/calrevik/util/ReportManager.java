package calrevik.util;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import calrevik.data.Query;
import calrevik.util.report.ReportNode;
import calrevik.util.report.ReportNodes;
import calrevik.util.report.ReportParser;

/**
    Server-side report generation logic.
    <p>
    The report keys are listed in the "calrevik.reportTemplates" property
    (comma separated). Each key is mapped by the "calrevik.report.&lt;key&gt;"
    property to a report definition file in the conf directory. Loaded
    reports are cached by key; if a report cannot be found or loaded, the
    default report is used instead.
*/
public class ReportManager {
    private Map templateCache;
    private String defaultTemplate;
    private ReportParser reportParser;

    /**
    * Constructor.
    */
    public ReportManager(String defaultReportNameKey) {
        defaultTemplate = defaultReportNameKey;
        // templateCache is always null here, so the list is loaded on every construction. Without
        // the property, only the default key is listed.
        if (templateCache == null) {
            loadTemplateList(System.getProperty("calrevik.reportTemplates", defaultTemplate));
        }
    }

    /**
     * Render a report from the set of results in a given
     * query. Rendering includes standard header and footer.
     * 
     * @param query query context and results to be rendered
     * @param reportNameKey key identifying report definition file
     * @param showAttachedResults true if attached objects should be output too as row items
     * @param mimeType mime type of the output
     */
    public String render(Query query, String reportNameKey, boolean showAttachedResults, String mimeType) throws ConfigException {
        return getReport(reportNameKey).render(query, showAttachedResults, mimeType);
    }

    /**
    * Generate the report according to the given display mode.
    */
    public String renderWithMode(Query query, String aReportName, boolean showAttachedResults, String mimeType, int aDisplayMode) throws ConfigException {
        return getReport(aReportName).renderWithMode(query, showAttachedResults, mimeType, aDisplayMode);
    }

    /**
    * Release all resources.
    */
    public void release() {
        if (reportParser != null) reportParser.cleanUp();
    }

    private ReportBuilder getReport(String reportKey) throws ConfigException {
        if (reportKey == null || reportKey.length() == 0) {
            reportKey = defaultTemplate;
        }
        // A listed key maps to null until loaded, so null means "not loaded yet". Keys not in the
        // list are cached here as well.
        ReportBuilder report = (ReportBuilder) templateCache.get(reportKey);
        if (report != null) return report;
        String descriptorName = getTemplateProperty(reportKey);
        // The literal text "null" counts as a missing property, as does an absent one. A missing
        // non-default key falls back to the default report's file.
        if (descriptorName == null || descriptorName.equals("null")) {
            // error
            if (reportKey.equals(defaultTemplate)) throw new ConfigException("No property available for default report: calrevik.report." + reportKey);
            descriptorName = getTemplateProperty(defaultTemplate);
        }
        try {
            report = loadReport(descriptorName);
        } catch (ConfigException ce) {
            // if fail to load default report, do not recurse
            if (reportKey.equals(defaultTemplate)) throw ce;
            report = getReport(defaultTemplate);
        }
        templateCache.put(reportKey, report);
        return report;
    }

    /**
    * Load a report definition file and create the appropriate
    * output renderer.
    */
    private ReportBuilder loadReport(String descriptorName) throws ConfigException {
        ReportBuilder report = null;
        try (InputStreamReader reportReader = new InputStreamReader(new FileInputStream(Config.getRoot() + "/conf/" + descriptorName), "UTF-8")) {
            // Each load replaces this field, so release() cleans up only the parser from the most
            // recent load.
            reportParser = new ReportParser(reportReader);
            ReportNode reportNode = reportParser.createTree();
            report = new ReportBuilder(reportNode, ReportNodes.getHeaderNode(reportNode), ReportNodes.getFooterNode(reportNode), ReportNodes.getRowNode(reportNode), ReportNodes.getRowSeparator(reportNode), System.getProperty("calrevik.server.embeddedObjectServletUrl"), Config.getServerHost(), Integer.parseInt(Config.getRmiPort()));
        } catch (Exception e) {
            // Every failure, including a missing file or a bad number, is wrapped with only its
            // message.
            throw new ConfigException("Unable to load report file: " + e.getMessage());
        }
        return report;
    }

    private String getTemplateProperty(String key) {
        // report properties use the calrevik.report. prefix
        return System.getProperty("calrevik.report." + key);
    }

    /**
    * Create template cache.
    */
    private void loadTemplateList(String templateNameKeys) {
        // StringTokenizer skips empty entries between commas, and each key is trimmed before it is
        // listed.
        StringTokenizer tokenizer = new StringTokenizer(templateNameKeys, ",");
        String reportTemplateKey = new String();
        int tokenCount = tokenizer.countTokens();
        templateCache = new HashMap();
        for (int r = 0; r < tokenCount; r++) {
            reportTemplateKey = tokenizer.nextToken().trim();
            templateCache.put(reportTemplateKey, null);
        }
    }
}
