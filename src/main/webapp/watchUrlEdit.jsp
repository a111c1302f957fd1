<%--
  Edits a watched URL (request attribute watchEntryBean; id -1 for a new one): title, URL and domain, the
  domain chosen among the user's domains or typed. Posts to WatchUrlController (watchSaveEntry or watchCancelEdit).
--%><%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp"
    import="java.util.Iterator, calrevik.jspapi.util.HtmlUtil" %>
<jsp:useBean id="watchListBean" class="calrevik.jspapi.bean.WatchUrlListBean" scope="session"/>
<jsp:useBean id="watchEntryBean" class="calrevik.jspapi.bean.WatchUrlEntryBean" scope="request"/>
<html>
<head>
<title>Watched page</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/message.jspf" %>
<h3><%= watchEntryBean.getId() < 0 ? "New watched page" : "Watched page" %></h3>
<form name="watchForm" action="WatchUrlController" method="post">
<input type="hidden" name="action" value="watchSaveEntry">
<input type="hidden" name="id" value="<%= watchEntryBean.getId() %>">
<table>
<tr><td>Title</td><td><input type="text" name="title" size="40" value="<%= HtmlUtil.getHTMLString(watchEntryBean.getTitle()) %>"></td></tr>
<tr><td>URL</td><td><input type="text" name="url" size="60" value="<%= HtmlUtil.getHTMLString(watchEntryBean.getUrl()) %>"></td></tr>
<tr><td>Domain</td><td><input type="text" name="domain" list="domains" value="<%= HtmlUtil.getHTMLString(watchEntryBean.getDomain()) %>">
<datalist id="domains">
<%
    for (Iterator it = watchListBean.listDomains(pageContext); it.hasNext();) {
%>
<option value="<%= HtmlUtil.getHTMLString((String) it.next()) %>">
<%
    }
%>
</datalist></td></tr>
</table>
<p><input type="submit" value="Save">
 <input type="button" value="Cancel" onclick="location.href='WatchUrlController?action=watchCancelEdit'"></p>
</form>
</body>
</html>
