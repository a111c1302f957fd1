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

  // a fresh iteration with the current sort: a controller (ProfileController) may have gone through the request's bean
  ResultsBean resultsBean = new ResultsBean();
  resultsBean.setSort(sort);
  resultsBean.initialize(pageContext);
  request.setAttribute("resultsBean", resultsBean);
  LinguisticConfigBean linguisticBean = (LinguisticConfigBean) session.getAttribute("linguisticBean");
  boolean webAssistant = linguisticBean != null && linguisticBean.isWebAssistantUsed();
  // the number of results listed: those of the selected cluster, if one is
  ResultsBean listed = new ResultsBean();
  listed.initialize(pageContext);
  int total = 0;
  for (; listed.hasMoreResults(); total++)
    listed.next();
%><html>
<head>
<title>calrevik - Results</title>
<link rel="stylesheet" type="text/css" href="<%= configBean.getTextSize() %>"/>
<% if (running) { %><meta http-equiv="refresh" content="2;url=ResultsController?action=displayResult&amp;queryId=<%= queryId %>"/><% } %>
<script type="text/javascript">
  // Joins the marks of the other pages and the checked results of this page into markedResultList
  function marks() {
    var form = document.markForm, marked = form.others.value == "" ? [] : form.others.value.split(",");
    for (var i = 0; i < form.elements.length; i++)
      if (form.elements[i].name == "mark" && form.elements[i].checked) marked.push(form.elements[i].value);
    return form.markedResultList.value = marked.join(",");
  }
</script>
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
<jsp:include page="queryServices.jsp"/>
<form name="markForm" action="ConsultController" method="post" target="consult" onsubmit="marks()">
<input type="hidden" name="action" value="consult">
<input type="hidden" name="subAction" value="select">
<input type="hidden" name="queryId" value="<%= queryId %>">
<input type="hidden" name="markedResultList" value="">
<ol start="<%= offset + 1 %>" id="results">
<% int index = 0;
   StringBuffer marked = new StringBuffer(), others = new StringBuffer();
   while (resultsBean.hasMoreResults()) {
     Result result = resultsBean.nextResult();
     if (result.isMarked())
       marked.append(marked.length() == 0 ? "" : ",").append(result.getSequenceNumber());
     if (index++ < offset || index > offset + pageSize) {
       if (result.isMarked())
         others.append(others.length() == 0 ? "" : ",").append(result.getSequenceNumber());
       continue;
     }
     String title = resultsBean.getAttribute("title");
     String url = resultsBean.getAttribute(DataConstants.URL_ATTRIBUTE_LABEL);
     String source = resultsBean.getAttribute(DataConstants.SOURCE_ATTRIBUTE_LABEL);
     if (source.length() == 0)
       source = result.getBackendName();
     String overview = resultsBean.getOverview(pageContext, " / ");
%>
  <li class="result">
    <input type="checkbox" name="mark" value="<%= result.getSequenceNumber() %>"<%= result.isMarked() ? " checked" : "" %>>
    <a class="title" href="<%= HtmlUtil.getHTMLString(url) %>" target="_blank"
      onmouseover="this.title = '<%= HtmlUtil.getTooltipString(LayoutBean.getLimitedText(overview, configBean.getTooltipLength())) %>'"><%= HtmlUtil.getHTMLString(title.length() == 0 ? url : title) %></a>
    <span class="source"><%= HtmlUtil.getHTMLString(source) %></span>
    <span class="date"><%= HtmlUtil.getHTMLString(resultsBean.getAttribute(DataConstants.DATE_ATTRIBUTE_LABEL)) %></span>
    <a href="QuickViewController?action=doQuickView&amp;sequenceNumber=<%= resultsBean.getSequenceNumber() %>" target="quickview">quick view</a>
    <a class="profile" href="ProfileController?action=addEntry&amp;elt=<%= result.getSequenceNumber() %>&amp;pos=true&amp;type=Text&amp;queryId=<%= queryId %>">+</a>
    <a class="profile" href="ProfileController?action=addEntry&amp;elt=<%= result.getSequenceNumber() %>&amp;pos=false&amp;type=Text&amp;queryId=<%= queryId %>">-</a>
<%   if (webAssistant) { %>
    <a class="webAssistant" href="WebAssistantRedirect?link=<%= HtmlUtil.safeEncode(url) %>" target="_blank">Web Assistant</a>
<%   } %>
    <br/><%= HtmlUtil.getHTMLString(LayoutBean.getLimitedText(overview, configBean.getBodyLength())) %>
  </li>
<% } %>
</ol>
<input type="hidden" name="others" value="<%= others %>">
<p>
  <input type="submit" value="Mark">
  <a class="consult" href="ConsultController?action=consult&amp;queryId=<%= queryId %>" target="consult">Consult</a>
  <a class="export" href="ExportController?action=displayExport&amp;subAction=exportInitSelected&amp;markedResultList=<%= marked %>&amp;queryId=<%= queryId %>" target="export"
    onclick="this.href = 'ExportController?action=displayExport&amp;subAction=exportInitSelected&amp;markedResultList=' + marks() + '&amp;queryId=<%= queryId %>'">Export</a>
</p>
</form>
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
