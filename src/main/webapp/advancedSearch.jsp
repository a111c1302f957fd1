<%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp"
    import="java.util.Enumeration,calrevik.data.DataConstants,calrevik.jspapi.bean.*,calrevik.jspapi.util.HtmlUtil" %><%!
  /** The operators offered for a constraint */
  static final String[] OPERATORS = { DataConstants.CONTAINS_CONSTRAINT_LABEL, DataConstants.EQUALS_TO_CONSTRAINT_LABEL,
      DataConstants.AFTER_CONSTRAINT_LABEL, DataConstants.BEFORE_CONSTRAINT_LABEL, "BETWEEN" };

  /** The display name of an attribute or an operator, else its internal name */
  static String translate(LocalizationBean bundle, String type, String value) {
    try {
      String translation = bundle.getTranslation(type, value);
      return translation == null || translation.length() == 0 ? value : translation;
    } catch (Exception e) {
      return value;
    }
  }
%><%
  // The constraints of the current query, and the forms of the advanced search
  QuerySetBean querySetBean = (QuerySetBean) session.getAttribute("querySetBean");
  QueryDomainsBean queryDomainsBean = (QueryDomainsBean) session.getAttribute("queryDomainsBean");
  QueryConstraintsBean constraints = (QueryConstraintsBean) session.getAttribute("queryConstraintsBean");
  QueryPropertiesBean queryPropertiesBean = (QueryPropertiesBean) session.getAttribute("queryPropertiesBean");
  LinguisticConfigBean linguisticBean = (LinguisticConfigBean) session.getAttribute("linguisticBean");
  LocalizationBean bundle = (LocalizationBean) session.getAttribute("localizationBean");

  String queryId = String.valueOf(querySetBean.getQueryId(pageContext));
  String[] selected = queryDomainsBean.getDomains();
  String domains = selected == null ? "" : String.join(",", selected);
  String[] displayed = queryDomainsBean.getDisplayedDomains();
  String all = displayed == null ? "" : String.join(",", displayed);
  String hidden = "<input type=\"hidden\" name=\"queryId\" value=\"" + queryId + "\"/>"
      + "<input type=\"hidden\" name=\"stringDomains\" value=\"" + HtmlUtil.getHTMLString(domains) + "\"/>";
  String edited = constraints.getSelectedAttribute();
%><html>
<head><title>calrevik - Advanced search</title></head>
<body>
<h1>Advanced search</h1>
<%@ include file="/WEB-INF/jspf/message.jspf" %>
<p>Query: <span id="expression"><%= HtmlUtil.getHTMLString(constraints.getExpression(pageContext)) %></span></p>

<table>
<%
  // The constraints set on the attributes of the query and of its results
  for (int k = 0; k < 2; k++) {
    Enumeration attributes = k == 0 ? constraints.getQueryableAttributesList() : constraints.getResultAttributesList();
    while (attributes.hasMoreElements()) {
      String attribute = (String) attributes.nextElement();
      String value = constraints.getAttributeValue(attribute);
      if (value == null || value.length() == 0)
        continue;
      String operator = constraints.getAttributeOperator(attribute);
%>
  <tr>
    <td><%= HtmlUtil.getHTMLString(translate(bundle, "attribute", attribute)) %></td>
    <td><%= operator == null ? "" : HtmlUtil.getHTMLString(translate(bundle, "operator", operator)) %></td>
    <td><%= HtmlUtil.getHTMLString(value) %></td>
    <td><a href="SearchController?action=editConstraint&amp;queryId=<%= queryId %>&amp;targetCstrt=<%= HtmlUtil.safeEncode(attribute) %>">Edit</a>
      <a href="SearchController?action=deleteConstraint&amp;queryId=<%= queryId %>&amp;targetCstrt=<%= HtmlUtil.safeEncode(attribute) %>">Delete</a></td>
  </tr>
<%  }
  } %>
</table>

<%
  // One form to add a constraint on the query's attributes, one on the results' attributes
  for (int k = 0; k < 2; k++) {
    Enumeration attributes = k == 0 ? constraints.getQueryableAttributesList() : constraints.getResultAttributesList();
    String action = k == 0 ? "addQueryableConstraint" : "addResultConstraint";
    String attributeParam = k == 0 ? "selectedQueryableAttribute" : "selectedResultAttribute";
    String operatorParam = k == 0 ? "selectedQueryableOperator" : "selectedResultOperator";
    String valueParam = k == 0 ? "queryableExpr" : "resultExpr";
    String editedOperator = edited == null ? null : constraints.getAttributeOperator(edited);
%>
<form method="post" action="SearchController">
  <input type="hidden" name="action" value="<%= action %>"/><%= hidden %>
  <%= k == 0 ? "Search in" : "Keep the results whose" %>
  <select name="<%= attributeParam %>">
<% while (attributes.hasMoreElements()) {
     String attribute = (String) attributes.nextElement(); %>
    <option value="<%= HtmlUtil.getHTMLString(attribute) %>"<%= attribute.equals(edited) ? " selected=\"selected\"" : "" %>><%= HtmlUtil.getHTMLString(translate(bundle, "attribute", attribute)) %></option>
<% } %>
  </select>
  <select name="<%= operatorParam %>">
<% for (int i = 0; i < OPERATORS.length; i++) { %>
    <option value="<%= OPERATORS[i] %>"<%= OPERATORS[i].equals(editedOperator) ? " selected=\"selected\"" : "" %>><%= HtmlUtil.getHTMLString(translate(bundle, "operator", OPERATORS[i])) %></option>
<% } %>
  </select>
  <input type="text" name="<%= valueParam %>" value="<%= edited == null ? "" : HtmlUtil.getHTMLString(constraints.getAttributeValue(edited)) %>"/>
  <input type="submit" value="Add"/>
</form>
<% } %>

<form method="post" action="SearchController" target="_top">
  <input type="hidden" name="action" value="advancedSearch"/><%= hidden %>
  Filtering level
  <select name="filteringLevel">
<% int level = queryPropertiesBean.getFilteringLevel();
   int[] levels = { ConfigBean.FEW_CLUSTERS, ConfigBean.STANDARD_CLUSTERS, ConfigBean.MANY_CLUSTERS };
   String[] levelNames = { "low", "standard", "high" };
   for (int i = 0; i < levels.length; i++) { %>
    <option value="<%= levels[i] %>"<%= levels[i] == level ? " selected=\"selected\"" : "" %>><%= levelNames[i] %></option>
<% } %>
  </select>
<% if (linguisticBean != null && linguisticBean.isQueryTranslatable()) { %>
  <label><input type="checkbox" name="queryTranslated" value="true"<%= queryPropertiesBean.isQueryTranslated() ? " checked=\"checked\"" : "" %>/> Translate the query from</label>
  <select name="queryLanguage">
<%   linguisticBean.doStartQueryLanguages(pageContext);
     while (linguisticBean.hasMoreQueryLanguages()) {
       String language = linguisticBean.nextQueryLanguage(); %>
    <option value="<%= HtmlUtil.getHTMLString(language) %>"<%= language.equalsIgnoreCase(queryPropertiesBean.getQueryLanguage()) ? " selected=\"selected\"" : "" %>><%= HtmlUtil.getHTMLString(language) %></option>
<%   } %>
  </select>
<% } %>
  <label><input type="checkbox" name="saveQueryOptions" value="true"/> Keep these options</label>
  <input type="submit" value="Search"/>
</form>

<form method="post" action="SearchController">
  <input type="hidden" name="action" value="refreshAttribut"/>
  <input type="hidden" name="queryId" value="<%= queryId %>"/>
  Domains
  <select name="stringDomains">
    <option value="<%= HtmlUtil.getHTMLString(all) %>">all domains</option>
<% for (int i = 0; displayed != null && i < displayed.length; i++) { %>
    <option value="<%= HtmlUtil.getHTMLString(displayed[i]) %>"<%= displayed[i].equals(domains) ? " selected=\"selected\"" : "" %>><%= HtmlUtil.getHTMLString(displayed[i]) %></option>
<% } %>
  </select>
  <input type="submit" value="Refresh the attributes"/>
</form>

<p><a href="SearchController?action=displaySimpleSearch&amp;queryId=<%= queryId %>&amp;stringDomains=<%= HtmlUtil.safeEncode(domains) %>" target="_top">Simple search</a></p>
</body>
</html>
