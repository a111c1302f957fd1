<%--
  Clustering strategy, shown in the cluster frame (ResultsController selectClusterStrategy):
  the attributes the results are clustered on. The choice is posted to ResultsController
  (applyClusterStrategy, selected_strategy), which clusters again and shows the results
  frameset (_parent).
--%><%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp"
    import="java.util.Iterator, calrevik.jspapi.util.HtmlUtil" %>
<jsp:useBean id="clusterBean" class="calrevik.jspapi.bean.ClusterBean" scope="session"/>
<html>
<head>
<title>Clustering strategy</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/message.jspf" %>
<form name="strategyForm" method="post" action="ResultsController" target="_parent">
<input type="hidden" name="action" value="applyClusterStrategy">
<p>Cluster the results on:</p>
<%
  String current = clusterBean.getRelevantAttributes();
  for (Iterator strategies = clusterBean.getPotentialStrategies(); strategies.hasNext(); ) {
    String strategy = (String) strategies.next();
%>
<input type="radio" name="selected_strategy" value="<%= HtmlUtil.getHTMLString(strategy) %>"<%= strategy.equalsIgnoreCase(current) ? " checked" : "" %>>
<%= HtmlUtil.getHTMLString(clusterBean.getLocalizedAttributes(pageContext, strategy)) %><br>
<%
  }
%>
<input type="submit" value="Apply">
<a href="ResultsController?action=displayClusterFrm">Cancel</a>
</form>
</body>
</html>
