<%--
  Consult popup: the results of the current query, to mark, sort, export or close.
  Posts to ConsultController (action=consult, subAction=select|sort|close).
  Closes itself when close is true (close=on from ConsultController, close=true from ExportController).
--%><%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp"
    import="java.util.StringTokenizer, calrevik.data.Result, calrevik.jspapi.bean.ResultsBean, calrevik.jspapi.util.HtmlUtil" %>
<jsp:useBean id="localizationBean" class="calrevik.jspapi.bean.LocalizationBean" scope="session"/>
<jsp:useBean id="querySetBean" class="calrevik.jspapi.bean.QuerySetBean" scope="session"/>
<jsp:useBean id="resultsPropertiesBean" class="calrevik.jspapi.bean.ResultsPropertiesBean" scope="session"/>
<jsp:useBean id="jspConfig" class="calrevik.jspapi.bean.JSPConfig" scope="application"/>
<html>
<head>
<title>Consult</title>
<% if (HtmlUtil.isTrue(request.getParameter("close"))) { %>
<script type="text/javascript">
  if (window.opener && !window.opener.closed) window.opener.location.reload();
  window.close();
</script>
<% } %>
<script type="text/javascript">
  // Joins the checked results into markedResultList and posts the form
  function consult(subAction, urlRedirect) {
    var form = document.consultForm, marked = [];
    for (var i = 0; i < form.mark.length; i++)
      if (form.mark[i].checked) marked.push(form.mark[i].value);
    if (form.mark.length == undefined && form.mark.checked) marked.push(form.mark.value);
    form.markedResultList.value = marked.join(",");
    form.subAction.value = subAction;
    form.urlRedirect.value = urlRedirect;
    form.submit();
  }
</script>
</head>
<body>
<%@ include file="/WEB-INF/jspf/message.jspf" %>
<%
    String sort = resultsPropertiesBean.getSort();
    ResultsBean resultsBean = new ResultsBean();
    resultsBean.setSort(sort);
    resultsBean.initialize(pageContext);
%>
<form name="consultForm" action="ConsultController" method="post">
<input type="hidden" name="action" value="consult">
<input type="hidden" name="subAction" value="select">
<input type="hidden" name="queryId" value="<%= querySetBean.getQueryId(pageContext) %>">
<input type="hidden" name="markedResultList" value="">
<input type="hidden" name="urlRedirect" value="">
<table>
<%
    while (resultsBean.hasMoreResults()) {
        Result result = resultsBean.nextResult();
        String url = resultsBean.getAttribute("url");
%>
<tr>
  <td><input type="checkbox" name="mark" value="<%= result.getSequenceNumber() %>"<%= result.isMarked() ? " checked" : "" %>></td>
  <td><a class="title" href="<%= HtmlUtil.getHTMLString(url) %>" target="_blank"><%= HtmlUtil.getHTMLString(resultsBean.getAttribute("title")) %></a></td>
  <td><%= HtmlUtil.getHTMLString(resultsBean.getAttribute("source")) %></td>
</tr>
<%
    }
%>
</table>
<p>
Sort by <select name="sort">
<%
    StringTokenizer attributes = new StringTokenizer(jspConfig.getSortableAttributes(), ",");
    while (attributes.hasMoreTokens()) {
        String attribute = attributes.nextToken().trim();
%>
  <option value="<%= attribute %>"<%= attribute.equals(sort) ? " selected" : "" %>><%= HtmlUtil.getHTMLString(localizationBean.getTranslation("attribute", attribute)) %></option>
<%
    }
%>
</select>
<input type="button" value="Sort" onclick="consult('sort', '')">
</p>
<p>
<input type="button" value="Mark" onclick="consult('select', '')">
<input type="button" value="Export" onclick="consult('select', 'export.jsp')">
<input type="button" value="Close" onclick="consult('close', '')">
</p>
</form>
</body>
</html>
