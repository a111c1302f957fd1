<%--
  The query manager: the queries of the user (each one loaded in the main window by QueryListController,
  action=loadQuery) and the watched pages (WatchUrlController, action=watchDisplayList). The watched-URL
  list comes back here (watchListBack).
--%><%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp"
    import="java.util.Enumeration, calrevik.jspapi.util.HtmlUtil" %>
<jsp:useBean id="querySetBean" class="calrevik.jspapi.bean.QuerySetBean" scope="session"/>
<html>
<head>
<title>Query manager</title>
</head>
<body>
<h3>Queries</h3>
<ul>
<%
    querySetBean.initialize(pageContext);
    Enumeration ids = querySetBean.listAllIds(pageContext);
    while (ids != null && ids.hasMoreElements()) {
        String id = (String) ids.nextElement();
        String name = querySetBean.getName(id);
%>
<li><a href="QueryListController?action=loadQuery&amp;loadId=<%= id %>" target="_top"><%= name == null || name.length() == 0 ? id : name %></a></li>
<%
    }
%>
</ul>
<p><a href="WatchUrlController?action=watchDisplayList">Watched pages</a></p>
</body>
</html>
