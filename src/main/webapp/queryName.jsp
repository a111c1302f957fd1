<%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp"
    import="calrevik.jspapi.bean.*,calrevik.jspapi.util.HtmlUtil" %><%
  // Popup naming the current query; close=true once the name is stored
  QuerySetBean querySetBean = (QuerySetBean) session.getAttribute("querySetBean");
  QueryPropertiesBean queryPropertiesBean = (QueryPropertiesBean) session.getAttribute("queryPropertiesBean");
  boolean close = HtmlUtil.isTrue(request.getParameter("close"));
  String queryName = queryPropertiesBean.getQueryName();
%><html>
<head><title>calrevik - Query name</title>
<% if (close) { %><script type="text/javascript">
if (window.opener) { window.opener.location.href = "globalFrameset.jsp"; window.close(); }
</script><% } %>
</head>
<body>
<% if (close) { %>
<p id="named">The query is named <%= HtmlUtil.getHTMLString(queryName) %>.</p>
<p><a href="globalFrameset.jsp">Back</a></p>
<% } else { %>
<%@ include file="/WEB-INF/jspf/message.jspf" %>
<form method="post" action="SearchController">
  <input type="hidden" name="action" value="setQueryName"/>
  <input type="hidden" name="queryId" value="<%= querySetBean.getQueryId(pageContext) %>"/>
  <p><label>Name <input type="text" name="queryName" value="<%= HtmlUtil.getHTMLString(queryName) %>"/></label></p>
  <p><input type="submit" value="OK"/> <button type="button" onclick="window.close()">Cancel</button></p>
</form>
<% } %>
</body>
</html>
