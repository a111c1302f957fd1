package calrevik.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import calrevik.data.Attribute;
import calrevik.data.Constraint;
import calrevik.data.DataConstants;
import calrevik.data.DataException;
import calrevik.data.Domain;
import calrevik.data.DomainConfig;
import calrevik.data.Query;
import calrevik.data.Result;
import calrevik.util.report.ReportItem;
import calrevik.util.report.ReportNode;
import calrevik.util.report.ReportNodes;
import calrevik.util.html.HtmlUtil;

/**
 * Utility class to customize display of a Query result.
 * Rendering is controlled by a tree that gives a description
 * of how to format, organize, and convert result attributes to
 * display filters, thus defining a softcopy report.
 */
public class ReportBuilder {
    private String rowSeparator;
    private StringBuffer output = null;
    private ReportNode titleNode;
    private ReportNode headerNode;
    private ReportNode footerNode;
    private ReportNode rowNode;
    private Vector shownAttributes = new Vector();
    private int displayMode;
    private int resultCount;
    private String embeddedServletUrl;   // if report supports embedded object links
    private String reportTitle;
    private int lineWidth;
    private ResourceManager messages;

    /**
   * Constructor.
   */
    public ReportBuilder(ReportNode rNode, ReportNode hNode, ReportNode fNode, ReportNode oNode, String separator, String servletUrl) {
        this(rNode, hNode, fNode, oNode, separator, servletUrl, "", 80);
    }

    /**
   * Main constructor.
   */
    public ReportBuilder(ReportNode rNode, ReportNode hNode, ReportNode fNode, ReportNode oNode, String separator, String servletUrl, String title, int width) {
        output = new StringBuffer();
        titleNode = rNode;
        headerNode = hNode;
        footerNode = fNode;
        rowNode = oNode;
        rowSeparator = separator;
        embeddedServletUrl = servletUrl;
        reportTitle = title;
        lineWidth = width;
        // initialize with default locale
        messages = Config.getResourceManager(ResourceBundle.DEFAULT_LOCALE_OBJ);
    }

    /**
    * Render a complete query report.
    */
    public String render(Query query, boolean showAttachedResults, String mimeType) {
        // The count stored here feeds type 28 nodes, so this check must run before renderBody. A
        // null query, or one where no result passes isIncluded, yields null instead of an empty
        // report.
        if (!hasResults(query, showAttachedResults, false)) {
            System.out.println("Report: sorry, no result to display");
            return null;
        }
        try {
            // Any NullPointerException while rendering makes the whole report null. A partial
            // buffer is never returned.
            renderBody(query, showAttachedResults, mimeType, false);
        } catch (NullPointerException ie) {
            System.out.println("In Report: rendering failed: " + ie);
            return null;
        }
        return getOutput();
    }

    /**
    * Render a query report using only results that match with the
    * same status as the specified display mode.
    */
    public String renderWithMode(Query query, boolean showAttachedResults, String mimeType, int aDisplayMode) {
        // This is kept in a field because isIncluded reads it for every result, both while
        // counting and while rendering.
        displayMode = aDisplayMode;
        if (!hasResults(query, showAttachedResults, true)) return null;
        try {
            renderBody(query, showAttachedResults, mimeType, true);
        } catch (NullPointerException ie) {
            return null;
        }
        return getOutput();
    }

    /**
    * Render a complete query report.
    */
    protected void renderBody(Query query, boolean showAttachedResults, String mimeType, boolean checkResultStatus) {
        Date startTime = new Date();
        try {
            // A builder is cached per report key by ReportManager and reused, so each render
            // starts from an empty buffer. Per-render state (output, displayMode, resultCount,
            // shownAttributes) lives in fields, so an instance renders one report at a time.
            output.setLength(0); // reuse buffer
            // This is a second enumeration; the one obtained in hasResults was used up by
            // counting.
            Enumeration results = query.getResults();
            renderQueryNode(headerNode, query);
            boolean firstResult = true;
            int showCount = 0;
            while (results.hasMoreElements()) {
                Result result = (Result) results.nextElement();
                if (!isIncluded(result, showAttachedResults, checkResultStatus)) continue;
                // Rows that are filtered out do not count, so no separator is written before the
                // first visible row and none after the last. Because append drops blank text, a
                // whitespace-only separator such as a newline never appears.
                if (firstResult) {
                    firstResult = false;
                } else {
                    // output a separator before all rows except the first one
                    append(rowSeparator);
                }
                renderResult(rowNode, result);
                // make sure results are shown only once
                shownAttributes.removeAllElements();
            }
            renderQueryNode(footerNode, query);
        } finally {
            // cleanup
            shownAttributes.removeAllElements();
        }
    }

    /**
    * Overrideable method to handle different application scenarios.
    */
    protected String getOutput() {
        return output.toString();
    }

    /**
    * Render a result attribute according to a given node in the report
    * tree.
    */
    private void renderAttribute(ReportNode node, Result result, Attribute resultAttribute) {
        // A container node is rendered once per attribute: each child is rendered against the same
        // attribute.
        if (node.getChildren() != null) {
            ReportItem nodes[] = node.getChildren();
            for (int n = 0; n < nodes.length; n++) {
                renderAttribute((ReportNode) nodes[n], result, resultAttribute);
            }
        } else {
            switch(node.getType()) {
                case 1:
                    // static string or tag
                    append(node.getValue());
                    break;

                // Unlike the same type in renderResult, this does not record the name in
                // shownAttributes.
                case 4:
                    // value of the result attribute named by the node
                    String attributeName = node.getValue();
                    if (result.getAttribute(attributeName) != null) {
                        append(breakLongLines(HtmlUtil.getHTMLString(result.getAttribute(attributeName).getValue())));
                    }
                    break;

                case 14:
                    // result attribute name
                    renderAttributeName(resultAttribute);
                    break;

                case 15:
                    // result attribute value (display filter)
                    String value = getDisplayValue(result, resultAttribute);
                    // Only the link text gets breakLongLines. The href keeps the escaped value
                    // unbroken, so the target stays intact.
                    if (isUrl(value)) {
                        // output value as a link
                        String link = HtmlUtil.getHTMLString(value);
                        append("<A HREF=\"" + link + "\">" + breakLongLines(link) + "</A>");
                        break;
                    }
                    append(HtmlUtil.getHTMLString(value));
                    break;

                default:
                    break;
            }
        }
    }

    /**
    * Display a translation of the specified attribute name, or the name
    * itself if no resource manager is set.
    */
    private void renderAttributeName(Attribute resultAttribute) {
        if (messages != null) {
            append(messages.getAttributeTranslation(true, resultAttribute.getName()));
        } else {
            append(resultAttribute.getName());
        }
    }

    /**
    * Get number of matching results to display. Return false if nothing needs to
    * be displayed.
    */
    private boolean hasResults(Query query, boolean showAttachedResults, boolean checkResultStatus) {
        // getNbrResults counts every result. resultCount below is lower when results are filtered
        // out.
        if (query == null || query.getNbrResults() == 0) {
            return false;
        }
        resultCount = countMatching(query.getResults(), showAttachedResults, checkResultStatus);
        if (resultCount == 0) {
            return false;
        }
        return true;
    }

    /**
   * Count the number of matching results that will be displayed.
   */
    private int countMatching(Enumeration forResults, boolean showAttachedResults, boolean checkResultStatus) {
        int count = 0;
        for (Enumeration finder = forResults; finder.hasMoreElements(); ) {
            if (isIncluded((Result) finder.nextElement(), showAttachedResults, checkResultStatus)) count++;
        }
        return count;
    }

    private boolean isIncluded(Result result, boolean showAttachedResults, boolean checkResultStatus) {
        // Criteria 1: discard if a result is not displayable as a match
        if (!showAttachedResults && !result.isMarked()) {
            return false;
        }
        // Criteria 2: discard if does not match a display mode
        if (checkResultStatus) {
            // Status 1 is always hidden in mode rendering. Status 2 shows in modes 1 and 3. Status
            // 3 shows in mode 1, or in mode 2 only if marked, because && binds tighter than ||.
            // Any other status is shown.
            switch(result.getStatus()) {
                case 1:
                    return false;
                case 2:
                    return displayMode == 1 || displayMode == 3;
                case 3:
                    return displayMode == 1 || displayMode == 2 && result.isMarked();
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Render Query for the given report node.
     */
    private void renderQueryNode(ReportNode qNode, Query query) {
        if (qNode.getChildren() != null) {
            ReportItem nodes[] = qNode.getChildren();
            for (int n = 0; n < nodes.length; n++) {
                renderQueryNode((ReportNode) nodes[n], query);
            }
        } else {
            switch(qNode.getType()) {
                case 1:
                    // static string or tag
                    append(qNode.getValue());
                    break;
                case 7:
                    // query description
                    append(describeQuery(query));
                    break;
                case 8:
                    // current date
                    renderDate();
                    break;
                // Type 9 is the total result count; type 28 is the count left after isIncluded
                // filtering.
                case 9:
                    // number of query results
                    append(String.valueOf(query.getNbrResults()));
                    break;
                case 6:
                    // query name
                    append(HtmlUtil.getHTMLString(query.getName()));
                    break;
                case 25:
                    // query id
                    append(String.valueOf(query.getUid()));
                    break;
                case 26:
                    append(reportTitle);
                    break;
                case 27:
                    append(String.valueOf(lineWidth));
                    break;
                case 28:
                    // number of results to display
                    append(String.valueOf(resultCount));
                    break;
                // Type 29 switches messages for everything rendered after it: later header nodes,
                // rows and footer. The field is not reset, so the locale also carries into later
                // renders on this builder.
                case 29:
                    // switch locale
                    setLocale(qNode);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Render the children of a field node for a result, recording the
     * attributes that were shown.
     */
    private void renderResultField(ReportNode tNode, Result result) {
        // Only direct children are handled; a grandchild is not rendered. Each attribute written
        // here is recorded for later type 22 nodes in the same row.
        if (tNode.getChildren() != null) {
            ReportItem nodes[] = tNode.getChildren();
            for (int n = 0; n < nodes.length; n++) {
                int nodeType = ((ReportNode) nodes[n]).getType();
                String nodeValue = ((ReportNode) nodes[n]).getValue();
                switch(nodeType) {
                    case 1:
                        // static string or tag
                        append(nodeValue);
                        break;

                    case 4:
                        // value of the result attribute named by the node
                        String attributeName = nodeValue;
                        if (result.getAttribute(attributeName) != null) {
                            append(breakLongLines(HtmlUtil.getHTMLString(result.getAttribute(attributeName).getValue())));
                            shownAttributes.addElement(attributeName);
                        }
                        break;

                    case 5:
                        // result attribute value (display filter)
                        String attributeNameKey = nodeValue;
                        Attribute attribute = result.getAttribute(attributeNameKey);
                        if (attribute != null) {
                            append(HtmlUtil.getHTMLString(getDisplayValue(result, attribute)));
                            shownAttributes.addElement(attributeNameKey);
                        }
                        break;

                    case 24:
                        // same as 4, but using %hex encoding for UTF-8 servlets
                        String attribNameKey = nodeValue;
                        if (result.getAttribute(attribNameKey) != null) {
                            renderUrlEncoded(result, attribNameKey);
                            shownAttributes.addElement(attribNameKey);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
    * Return true if the specified string references a common URL
    */
    private boolean isUrl(String url) {
        if (url == null) return false;
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://") || url.startsWith("file://") || url.startsWith("news://") || url.startsWith("ldap://") || url.startsWith("mailto:");
    }

    /**
    * Get the display-level value for an attribute, with the exception of system
    * attribute values.
    */
    private String getDisplayValue(Result result, Attribute resultAttribute) {
        String filteredValue = null;
        // An object reference becomes a servlet link only when a servlet URL was configured. If
        // packaging the reference fails, the raw value is shown instead.
        if (resultAttribute.isObjectReference() && embeddedServletUrl != null) {
            try {
                filteredValue = embeddedServletUrl + "?" + resultAttribute.packageEmbeddedRefInUrl();
            } catch (DataException e) {
                filteredValue = resultAttribute.getValue();
            }
        } else if (resultAttribute.getName().equals(DataConstants.SOURCE_ATTRIBUTE_LABEL)) {
            // Get the source name for the result, not its actual value
            filteredValue = getSourceName(result);
        } else {
            filteredValue = resultAttribute.getValue();
        }
        return filteredValue;
    }

    /**
   * Update output string buffer from the results of a query according to
   * the specified report node.
   */
    private void renderResult(ReportNode tNode, Result result) {
        if (tNode.getChildren() != null) {
            ReportItem nodes[] = tNode.getChildren();
            for (int n = 0; n < nodes.length; n++) {
                // iterative call to build final result string
                ReportNode currentNode = (ReportNode) nodes[n];
                // Types 20, 21 and 22 pass the loop node itself to renderAttribute, so its
                // children act as the template for each attribute. Type 22 only skips names
                // rendered earlier in tree order within this row; fields placed after it are not
                // excluded.
                switch(currentNode.getType()) {
                    case 20:
                        // attribute loop
                        Enumeration attributes = result.getAttributes();
                        while (attributes.hasMoreElements()) {
                            Attribute attribute = (Attribute) attributes.nextElement();
                            if (attribute.isHidden()) continue;    // not to be displayed standard info
                            renderAttribute(currentNode, result, attribute);
                        }
                        break;

                    case 21:
                        // attribute loop skipping the names excluded by the node
                        Vector exclude = ReportNodes.getExcludedNames(currentNode);
                        for (Enumeration attribs = result.getAttributes(); attribs.hasMoreElements(); ) {
                            Attribute resultAttribute = (Attribute) attribs.nextElement();
                            if (resultAttribute.isHidden()) continue; // not to be displayed internal info
                            if (exclude.contains(resultAttribute.getName())) continue;
                            renderAttribute(currentNode, result, resultAttribute);
                        }
                        break;

                    case 22:
                        // only show attributes whose names were never shown
                        // in other places during rendering for the current result.
                        for (Enumeration attribs = result.getAttributes(); attribs.hasMoreElements(); ) {
                            Attribute resultAttribute = (Attribute) attribs.nextElement();
                            if (resultAttribute.isHidden()) continue;
                            if (shownAttributes.contains(resultAttribute.getName())) continue;
                            renderAttribute(currentNode, result, resultAttribute);
                        }
                        break;

                    // The field is rendered only when the result has the attribute named by the
                    // name node, so missing fields leave no label or tags behind.
                    case 17:
                        // Get node name child
                        ReportNode attributeNameNode = currentNode.getNameNode();
                        // Get result attribute name
                        String attributeNameValue = attributeNameNode.getValue();
                        if (result.getAttribute(attributeNameValue) != null) {
                            renderResultField(currentNode, result);
                        }
                        break;

                    default:
                        renderResult(currentNode, result);
                }
            }
        } else {
            switch(tNode.getType()) {
                case 1:
                    // static string or tag
                    append(tNode.getValue());
                    break;

                case 4:
                    // value of the result attribute named by the node
                    String attributeName = tNode.getValue();
                    if (result.getAttribute(attributeName) != null) {
                        append(breakLongLines(HtmlUtil.getHTMLString(result.getAttribute(attributeName).getValue())));
                        shownAttributes.addElement(attributeName);
                    }
                    break;

                case 5:
                    // value of the result attribute named by the node, without line breaks
                    String attribNameKey = tNode.getValue();
                    if (result.getAttribute(attribNameKey) != null) {
                        append(HtmlUtil.getHTMLString(result.getAttribute(attribNameKey).getValue()));
                        shownAttributes.addElement(attribNameKey);
                    }
                    break;

                case 24:
                    // same as 5, but using %hex encoding for UTF-8 servlets
                    attribNameKey = tNode.getValue();
                    if (result.getAttribute(attribNameKey) != null) {
                        renderUrlEncoded(result, attribNameKey);
                        shownAttributes.addElement(attribNameKey);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Inserts HTML line breaks into URLs longer than 78 characters.
     */
    private String breakLongLines(String theAttribute) {
        final int LEN = 78;
        final int HTML_LEN = 82;
        int len = theAttribute.length();
        // For a 200-character URL, "<BR>" goes in at 78, making it 204 long, then at 160, making
        // it 208; the next index, 242, stops the loop. The step is 82 = 78 characters plus the 4
        // inserted. Values that are not URLs are returned unchanged at any length.
        if (isUrl(theAttribute) && len > LEN) {
            StringBuffer sb = new StringBuffer(theAttribute);
            for (int len2 = sb.length(), i = LEN; i < len2; i += HTML_LEN) {
                sb.insert(i, "<BR>");
                len2 = sb.length();
            }
            return sb.toString();
        } else {
            return theAttribute;
        }
    }

    /**
     * Describe the query in natural language
     */
    private String describeQuery(Query query) {
        // include data source
        String[] msgParams = { query.getDomainSelection().getDisplayName(messages.getLocaleObject()), String.valueOf(query.getNbrResults()) };
        StringBuffer queryDescription = null;
        // The message key depends on the total result count: 0, 1, or more. The count is also
        // passed as the second message parameter.
        switch(query.getNbrResults()) {
            case 0:
                queryDescription = new StringBuffer(messages.getCompoundMessage("QueryImpl.FindDocument", msgParams) + " ");
                break;
            case 1:
                queryDescription = new StringBuffer(messages.getCompoundMessage("QueryImpl.FoundOneDocument", msgParams) + " ");
                break;
            default:
                queryDescription = new StringBuffer(messages.getCompoundMessage("QueryImpl.FoundDocuments", msgParams) + " ");
                break;
        }
        boolean firstTime = true;
        String connectorLabel = " " + messages.getMessage("QueryImpl.ConnectorAND") + " ";
        // Constraints are joined by AND when getConnector() is true, otherwise by OR. The trailing
        // space after the message separates it from the first constraint.
        if (!query.getConnector()) connectorLabel = " " + messages.getMessage("QueryImpl.ConnectorOr") + " ";
        for (Enumeration constraints = query.getConstraints(); constraints.hasMoreElements(); ) {
            Constraint constraint = (Constraint) constraints.nextElement();
            if (!firstTime) queryDescription.append(connectorLabel); else firstTime = false;
            queryDescription.append(constraint.toString());
        }
        return queryDescription.toString();
    }

    private String getSourceName(Result result) {
        Domain sourceObj = DomainConfig.getConfig(DomainConfig.SYSTEM_CONFIG).getDomain(result.getBackendName());
        // If the backend is not in the system domain configuration, the raw source attribute value
        // is shown instead.
        if (sourceObj == null) return result.getAttribute(DataConstants.SOURCE_ATTRIBUTE_LABEL).getValue();
        return sourceObj.getDisplayName(messages.getLocaleObject());
    }

    private void renderUrlEncoded(Result result, String attribKey) {
        try {
            // Java platforms must support UTF-8, so the empty catch is not reached in practice.
            append(URLEncoder.encode(result.getAttribute(attribKey).getValue(), "UTF-8"));
        } catch (UnsupportedEncodingException UTF8exc) {
        }
    }

    /**
     * Set current locale for subsequent content output to be the indicated Java one,
     * falling back to the default locale.
     */
    private void setLocale(ReportNode qNode) {
        // The node value is used as the language of the new Locale, for example "fr". If no
        // resource manager exists for it, the default locale is used.
        messages = Config.getResourceManager(new Locale(qNode.getValue()));
        if (messages == null) {
            messages = Config.getResourceManager(ResourceBundle.DEFAULT_LOCALE_OBJ);
        }
    }

    private void renderDate() {
        Calendar today = Calendar.getInstance();
        // Month is always indexed staring from zero; solve on
        // presentation.
        append(today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DATE));
    }

    /**
    * Append field to internal output buffer, skipping null or blank fields.
    */
    private void append(String field) {
        // Text made only of whitespace is dropped too, not only null or empty text.
        if (field != null && field.trim().length() != 0) output.append(field);
    }
}
