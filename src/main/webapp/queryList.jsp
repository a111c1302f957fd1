<%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp"
    import="java.util.Enumeration,calrevik.jspapi.bean.QuerySetBean" %><%
  // The query tabs: the visible window of the session's queries
  QuerySetBean querySetBean = (QuerySetBean) session.getAttribute("querySetBean");
  String current = String.valueOf(querySetBean.getQueryId(pageContext));
%><html>
<head><title>calrevik - Queries</title></head>
<body>
<table><tr>
<% if (querySetBean.isHidden()) { %>
<td><a href="QueryListController?action=shiftLeft">&lt;</a></td>
<% }
  Enumeration ids = querySetBean.listIds();
  while (ids != null && ids.hasMoreElements()) {
    String id = (String) ids.nextElement();
    String name = querySetBean.getName(id);
    if (name == null || name.length() == 0)
      name = "Query " + id;
    if (id.equals(current)) { %>
<td class="current" id="query<%= id %>"><b><%= name %></b><%= querySetBean.isRunning(pageContext, id) ? " (running)" : "" %>
  <a href="QueryListController?action=deleteQuery" target="_top">[x]</a></td>
<%  } else { %>
<td id="query<%= id %>"><a href="QueryListController?action=loadQuery&amp;loadId=<%= id %>" target="_top"><%= name %></a></td>
<%  }
  }
  if (querySetBean.isHidden()) { %>
<td><a href="QueryListController?action=shiftRight">&gt;</a></td>
<% } %>
<td><a href="QueryListController?action=newQuery" target="_top">New query</a></td>
</tr></table>
<% Enumeration all = querySetBean.listAllIds(pageContext);
   if (all != null) { %>
<form method="get" action="QueryListController" target="_top">
  <input type="hidden" name="action" value="loadQuery"/>
  <select name="loadId">
<% while (all.hasMoreElements()) {
     String id = (String) all.nextElement();
     String name = querySetBean.getName(id); %>
    <option value="<%= id %>"<%= id.equals(current) ? " selected=\"selected\"" : "" %>><%= name == null || name.length() == 0 ? "Query " + id : name %></option>
<% } %>
  </select>
  <input type="submit" value="Open"/>
</form>
<% } %>
</body>
</html>
