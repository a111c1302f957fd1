<%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp"
    import="java.util.StringTokenizer,calrevik.client.SourceInfo,calrevik.data.DataConstants,calrevik.data.Result,calrevik.jspapi.bean.*,calrevik.jspapi.util.HtmlUtil" %><%!
  /** Names of the states of a source */
  static String stateName(int state) {
    switch (state) {
      case 3: return "contacted";
      case 4: return "receiving";
      case 5: return "done";
      case 6: return "failed";
      default: return "waiting";
    }
  }
%><%
  // The results of the current query: per-source status, sort, one page of hits
  QuerySetBean querySetBean = (QuerySetBean) session.getAttribute("querySetBean");
  ConfigBean configBean = (ConfigBean) session.getAttribute("configBean");
  ResultsPropertiesBean resultsPropertiesBean = (ResultsPropertiesBean) session.getAttribute("resultsPropertiesBean");
  JSPConfig jspConfig = (JSPConfig) application.getAttribute("jspConfig");
  String queryId = String.valueOf(querySetBean.getQueryId(pageContext));
  boolean running = querySetBean.isRunning(pageContext, queryId);
  String sort = resultsPropertiesBean == null ? null : resultsPropertiesBean.getSort();

  int pageSize = configBean.getNbResultsPage();
  if (pageSize <= 0)
    pageSize = 10;
  int offset = 0;
  try {
    offset = Math.max(0, Integer.parseInt(request.getParameter("pager.offset")));
  } catch (NumberFormatException e) {
    // first page
  }
  session.setAttribute("pageOffset", new Integer(offset));

  ResultsBean resultsBean = (ResultsBean) request.getAttribute("resultsBean");
  if (resultsBean == null) {
    resultsBean = new ResultsBean();
    resultsBean.setSort(sort);
    resultsBean.initialize(pageContext);
    request.setAttribute("resultsBean", resultsBean);
  }
  int total = resultsBean.getNbrResults(pageContext);
%><html>
<head>
<title>calrevik - Results</title>
<% if (running) { %><meta http-equiv="refresh" content="2;url=ResultsController?action=displayResult&amp;queryId=<%= queryId %>"/><% } %>
</head>
<body>
<table id="sources">
  <tr><th>Source</th><th>State</th><th>Results</th></tr>
<% SourceInfo[] sources = resultsBean.getQueryInfo(pageContext);
   for (int i = 0; sources != null && i < sources.length; i++) { %>
  <tr id="source-<%= HtmlUtil.getHTMLString(sources[i].getName()) %>"><td><%= HtmlUtil.getHTMLString(sources[i].getName()) %></td><td><%= stateName(sources[i].getState()) %></td><td><%= sources[i].getTally() %></td></tr>
<% } %>
</table>
<p><span id="total"><%= total %></span> results<%= running ? " (searching...)" : "" %>. Sort by:
<% StringTokenizer sortable = new StringTokenizer(jspConfig.getSortableAttributes(), ",");
   while (sortable.hasMoreTokens()) {
     String attribute = sortable.nextToken().trim();
     if (attribute.equals(sort)) { %>
  <b><%= HtmlUtil.getHTMLString(attribute) %></b>
<%   } else { %>
  <a href="ResultsController?action=sortResults&amp;queryId=<%= queryId %>&amp;sort=<%= HtmlUtil.safeEncode(attribute) %>"><%= HtmlUtil.getHTMLString(attribute) %></a>
<%   }
   } %>
</p>
<ol start="<%= offset + 1 %>" id="results">
<% int index = 0;
   while (resultsBean.hasMoreResults() && index < offset + pageSize) {
     Result result = resultsBean.nextResult();
     if (index++ < offset)
       continue;
     String title = resultsBean.getAttribute("title");
     String url = resultsBean.getAttribute(DataConstants.URL_ATTRIBUTE_LABEL);
     String source = resultsBean.getAttribute(DataConstants.SOURCE_ATTRIBUTE_LABEL);
     if (source.length() == 0)
       source = result.getBackendName();
%>
  <li class="result">
    <a class="title" href="<%= HtmlUtil.getHTMLString(url) %>" target="_blank"><%= HtmlUtil.getHTMLString(title.length() == 0 ? url : title) %></a>
    <span class="source"><%= HtmlUtil.getHTMLString(source) %></span>
    <span class="date"><%= HtmlUtil.getHTMLString(resultsBean.getAttribute(DataConstants.DATE_ATTRIBUTE_LABEL)) %></span>
    <a href="QuickViewController?action=doQuickView&amp;sequenceNumber=<%= resultsBean.getSequenceNumber() %>" target="quickview">quick view</a>
    <br/><%= HtmlUtil.getHTMLString(resultsBean.getOverview(pageContext, " / ")) %>
  </li>
<% } %>
</ol>
<p>
<% if (offset > 0) { %>
  <a href="ResultsController?action=nextResults&amp;queryId=<%= queryId %>&amp;pager.offset=<%= Math.max(0, offset - pageSize) %>">Previous</a>
<% }
   if (offset + pageSize < total) { %>
  <a href="ResultsController?action=nextResults&amp;queryId=<%= queryId %>&amp;pager.offset=<%= offset + pageSize %>">Next</a>
<% } %>
</p>
</body>
</html>
