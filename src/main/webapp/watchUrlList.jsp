<%--
  The watched-URL list of the user, ordered by domain: edit or delete an entry, add one, go back to the
  query manager. Links to WatchUrlController (watchEditEntry, watchDeleteEntry with id; watchAddEntry; watchListBack).
--%><%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp"
    import="java.util.Iterator, calrevik.jspapi.bean.WatchUrlEntryBean, calrevik.jspapi.util.HtmlUtil" %>
<jsp:useBean id="watchListBean" class="calrevik.jspapi.bean.WatchUrlListBean" scope="session"/>
<html>
<head>
<title>Watched pages</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/message.jspf" %>
<h3>Watched pages</h3>
<table class="watchList">
<tr><th>Domain</th><th>Title</th><th>URL</th><th></th></tr>
<%
    for (Iterator it = watchListBean.listEntries(pageContext); it.hasNext();) {
        WatchUrlEntryBean entry = (WatchUrlEntryBean) it.next();
%>
<tr class="watchEntry" id="entry<%= entry.getId() %>">
<td><%= HtmlUtil.getHTMLString(entry.getDomain()) %></td>
<td><%= HtmlUtil.getHTMLString(entry.getTitle()) %></td>
<td><a href="<%= HtmlUtil.getHTMLString(entry.getUrl()) %>" target="_blank"><%= HtmlUtil.getHTMLString(entry.getUrl()) %></a></td>
<td><a href="WatchUrlController?action=watchEditEntry&amp;id=<%= entry.getId() %>">Edit</a>
 <a href="WatchUrlController?action=watchDeleteEntry&amp;id=<%= entry.getId() %>">Delete</a></td>
</tr>
<%
    }
%>
</table>
<p><a href="WatchUrlController?action=watchAddEntry">Add a page</a>
 | <a href="WatchUrlController?action=watchListBack">Back</a></p>
</body>
</html>
