<%--
  Export popup: choose the report type (context parameter exportList) and all or only the marked results.
  Posts to ExportController (action=displayExport, subAction=exportDisplay). ExportController comes back
  with close=true and fwd=<the report's controller>, which this page opens with selected and sort; with
  fwd=consult.jsp it shows the error.
--%><%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp"
    import="java.util.Iterator, calrevik.jspapi.util.HtmlUtil" %>
<jsp:useBean id="querySetBean" class="calrevik.jspapi.bean.QuerySetBean" scope="session"/>
<jsp:useBean id="jspConfig" class="calrevik.jspapi.bean.JSPConfig" scope="application"/>
<%
    String sort = request.getParameter("sort");
    String fwd = request.getParameter("fwd");
    String report = null;
    if (HtmlUtil.isTrue(request.getParameter("close")) && fwd != null && !fwd.equals("consult.jsp")) {
        report = fwd + "?selected=" + HtmlUtil.safeEncode(request.getParameter("selected"))
            + (sort != null ? "&sort=" + HtmlUtil.safeEncode(sort) : "");
    }
%>
<html>
<head>
<title>Export</title>
<% if (report != null) { %>
<meta http-equiv="refresh" content="0; url=<%= HtmlUtil.getHTMLString(report) %>">
<% } %>
</head>
<body>
<% if (report != null) { %>
<p><a class="report" href="<%= HtmlUtil.getHTMLString(report) %>">Open the report</a></p>
<% } else { %>
<%@ include file="/WEB-INF/jspf/message.jspf" %>
<form name="exportForm" action="ExportController" method="post">
<input type="hidden" name="action" value="displayExport">
<input type="hidden" name="subAction" value="exportDisplay">
<input type="hidden" name="queryId" value="<%= querySetBean.getQueryId(pageContext) %>">
<% if (sort != null) { %>
<input type="hidden" name="sort" value="<%= HtmlUtil.getHTMLString(sort) %>">
<% } %>
<p>Report:
<%
    boolean first = true;
    for (Iterator types = jspConfig.getExportList().keySet().iterator(); types.hasNext(); first = false) {
        String type = (String) types.next();
%>
<label><input type="radio" name="type" value="<%= HtmlUtil.getHTMLString(type) %>"<%= first ? " checked" : "" %>> <%= HtmlUtil.getHTMLString(type.toUpperCase()) %></label>
<%
    }
%>
</p>
<p>
<label><input type="radio" name="selected" value="false" checked> All the results</label>
<label><input type="radio" name="selected" value="true"> The marked results only</label>
</p>
<p>
<input type="submit" value="Export">
<input type="button" value="Close" onclick="window.close()">
</p>
</form>
<% } %>
</body>
</html>
