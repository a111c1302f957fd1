<%--
  Quick view popup (QuickViewController doQuickView, highlightQuickView): the keywords of
  one result's document and its sentences that hold them, the query's words in bold.
  A keyword link marks the sentences holding that keyword.
--%><%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp"
    import="java.util.Iterator, calrevik.data.Attribute, calrevik.data.Result, calrevik.jspapi.util.HtmlUtil" %>
<jsp:useBean id="quickViewBean" class="calrevik.jspapi.bean.QuickViewBean" scope="session"/>
<html>
<head>
<title>Quick view</title>
<style type="text/css">.selected { background-color: #ffff99; }</style>
</head>
<body>
<%@ include file="/WEB-INF/jspf/message.jspf" %>
<%
  Result result = quickViewBean.getResult();
  Attribute title = result == null ? null : result.getAttribute("title");
  String url = quickViewBean.getURL();
  if (url != null && quickViewBean.isEmbededObject())
    url = "get?" + url;
%>
<h3><%= HtmlUtil.getHTMLString(title == null ? "" : title.getValue()) %></h3>
<% if (url != null) { %><p><a href="<%= HtmlUtil.getHTMLString(url) %>" target="_blank"><%= HtmlUtil.getHTMLString(url) %></a></p><% } %>
<%
  if (!quickViewBean.areSentencesAvailable()) {
%>
<p id="QuickViewNotAvailable">The quick view is not available for this document.</p>
<%
  } else {
%>
<p id="keywords">Keywords:
<%
    for (Iterator keywords = quickViewBean.getKeywords(); keywords != null && keywords.hasNext(); ) {
      String keyword = (String) keywords.next();
      String text = HtmlUtil.getHTMLString(keyword);
      if (quickViewBean.isSelectedKeyword(keyword)) {
%> <b><%= text %></b><%
      } else if (quickViewBean.hasSentences(keyword)) {
%> <a href="QuickViewController?action=highlightQuickView&amp;selected_keyword=<%= HtmlUtil.safeEncode(keyword) %>"><%= text %></a><%
      } else {
%> <%= text %><%
      }
    }
%>
</p>
<ol id="sentences">
<%
    int index = 0;
    for (Iterator sentences = quickViewBean.getSentences(); sentences.hasNext(); index++) {
      String sentence = HtmlUtil.getHTMLString((String) sentences.next());
%>
<li<%= quickViewBean.containsSelectedKeyword(index) ? " class=\"selected\"" : "" %>><%= HtmlUtil.getHighlight(sentence, quickViewBean.getQueryKeywords()) %></li>
<%
    }
%>
</ol>
<%
  }
%>
<p><button type="button" onclick="window.close()">Close</button></p>
</body>
</html>
