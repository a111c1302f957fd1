<%--
  Relevance profile of the current query (ProfileController displayProfile, removeEntry):
  the results given as positive (+) or negative (-) examples, the keywords of each side,
  and the profiled refine (profiledRefine) that adds the positive keywords to the query
  (AND) or takes the negative ones out of it (ANDNOT), or a constraint of the user's own.
--%><%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp"
    import="java.util.Enumeration, calrevik.data.Attribute, calrevik.data.Result, calrevik.jspapi.bean.ProfileEntry, calrevik.jspapi.util.HtmlUtil, calrevik.services.cluster.ProfileKeywordsAdapter" %>
<jsp:useBean id="queryProfileBean" class="calrevik.jspapi.bean.QueryProfileBean" scope="session"/>
<jsp:useBean id="querySetBean" class="calrevik.jspapi.bean.QuerySetBean" scope="session"/>
<%
  String queryId = String.valueOf(querySetBean.getQueryId(pageContext));
%>
<html>
<head>
<title>Profile</title>
</head>
<body>
<p><a href="globalFrameset.jsp">Back to the search</a></p>
<%@ include file="/WEB-INF/jspf/message.jspf" %>
<h3>Profile</h3>
<%
  if (queryProfileBean.countEntries() == 0) {
%>
<p id="emptyProfile">No result is in the profile: mark results with + or - in the results list.</p>
<%
  } else {
%>
<table id="entries">
<%
    for (Enumeration entries = queryProfileBean.getEntries(); entries.hasMoreElements(); ) {
      ProfileEntry entry = (ProfileEntry) entries.nextElement();
      Result result = entry.getResult();
      Attribute title = result.getAttribute("title");
%>
<tr>
  <td><%= entry.isPositive() ? "+" : "-" %></td>
  <td><%= HtmlUtil.getHTMLString(title == null ? "" : title.getValue()) %></td>
  <td><%= HtmlUtil.getHTMLString(entry.getType()) %></td>
  <td><a href="ProfileController?action=removeEntry&amp;elt=<%= result.getSequenceNumber() %>&amp;pos=<%= entry.isPositive() %>&amp;queryId=<%= queryId %>">Remove</a></td>
</tr>
<%
    }
%>
</table>
<%
    for (Enumeration keys = queryProfileBean.getRankingKeys(); keys.hasMoreElements(); ) {
      ProfileKeywordsAdapter key = (ProfileKeywordsAdapter) keys.nextElement();
%>
<p class="keywords"><%= key.isPositive() ? "+" : "-" %> <%= HtmlUtil.getHTMLString(key.getType()) %>: <%= HtmlUtil.getHTMLString(String.join(", ", key.getProfileKeywords())) %>
  <a href="ProfileController?action=profiledRefine&amp;pos=<%= key.isPositive() %>&amp;type=<%= HtmlUtil.safeEncode(key.getType()) %>&amp;queryId=<%= queryId %>">Refine with these keywords</a></p>
<%
    }
%>
<form method="post" action="ProfileController">
<input type="hidden" name="action" value="profiledRefine">
<input type="hidden" name="type" value="Text">
<input type="hidden" name="queryId" value="<%= queryId %>">
Refine with <input type="text" name="constraint" size="20">
<select name="pos"><option value="true">AND</option><option value="false">AND NOT</option></select>
<input type="submit" value="Refine">
</form>
<p><a href="ProfileController?action=clearProfile&amp;queryId=<%= queryId %>">Clear the profile</a></p>
<%
  }
%>
</body>
</html>
