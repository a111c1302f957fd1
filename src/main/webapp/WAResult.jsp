<%--
  Web Assistant popup: the translation of the word or idiom clicked in a page opened through
  WebAssistantRedirect, or the error, as WebAssistantServices left them in the session bean WAResultBean.
  Its script colors the translated idiom in the page (the opener).
--%><%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp"
    import="calrevik.jspapi.util.HtmlUtil" %>
<jsp:useBean id="localizationBean" class="calrevik.jspapi.bean.LocalizationBean" scope="session"/>
<jsp:useBean id="WAResultBean" class="calrevik.jspapi.bean.WebAssistantResultBean" scope="session"/>
<html>
<head>
<title>Web Assistant</title>
<% if (WAResultBean.getScript() != null) { %>
<script type="text/javascript">
<%= WAResultBean.getScript() %>
</script>
<% } %>
</head>
<body>
<% if (WAResultBean.getError() != null) { %>
<p class="error" title="<%= WAResultBean.getError() %>"><%= HtmlUtil.getHTMLString(localizationBean.getMessage(WAResultBean.getError())) %></p>
<% } %>
<% if (WAResultBean.getSrcExpr() != null) { %>
<table class="translation">
<tr><td><%= HtmlUtil.getHTMLString(localizationBean.getTranslation("language", WAResultBean.getSrcLanguage())) %></td>
<td class="source"><%= HtmlUtil.getHTMLString(WAResultBean.getSrcExpr()) %></td></tr>
<tr><td><%= HtmlUtil.getHTMLString(localizationBean.getTranslation("language", WAResultBean.getTrgLanguage())) %></td>
<td class="target"><%= WAResultBean.getTrgExpr() == null ? "No translation"
    : HtmlUtil.getHTMLString(WAResultBean.getTrgExpr()) %></td></tr>
</table>
<% } %>
<p><a href="javascript:window.close()">Close</a></p>
</body>
</html>
