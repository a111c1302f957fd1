<%--
  Cluster frame of the results frameset: the clusters of the current query's results
  (ResultsController displayClusterFrm, openCluster, closeCluster, refresh).
  +/- opens or closes a cluster's sub-clusters; a cluster's title shows its results
  (selectCluster) and "All results" shows them all again (allResults), both in the
  results frameset (_parent).
--%><%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp"
    import="java.util.Iterator, calrevik.jspapi.bean.ClusterBean, calrevik.jspapi.util.HtmlUtil, calrevik.jspapi.util.TreeView" %>
<jsp:useBean id="clusterBean" class="calrevik.jspapi.bean.ClusterBean" scope="session"/>
<%!
  /** Writes the sub-tree below node id as nested lists. */
  private void writeChildren(TreeView tree, String id, JspWriter out) throws java.io.IOException {
    tree.setCurrent(id);
    Iterator children = tree.getChildrenId();
    if (children == null)
      return;
    out.println("<ul>");
    while (children.hasNext()) {
      String child = (String) children.next();
      tree.setCurrent(child);
      boolean opened = tree.isOpened();
      String title = HtmlUtil.getHTMLString(tree.getInfo().getTitle());
      out.print("<li>");
      if (!tree.isTerminal())
        out.print("<a href=\"ResultsController?action=" + (opened ? "closeCluster" : "openCluster")
            + "&amp;current=" + child + "\">" + (opened ? "[-]" : "[+]") + "</a> ");
      out.print("<a class=\"cluster\" href=\"ResultsController?action=selectCluster&amp;current=" + child
          + "\" target=\"_parent\">" + (tree.isSelected() ? "<b>" + title + "</b>" : title) + "</a>");
      if (opened)
        writeChildren(tree, child, out);
      out.println("</li>");
    }
    out.println("</ul>");
  }
%>
<html>
<head>
<title>Clusters</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/message.jspf" %>
<%
  TreeView tree = clusterBean.getClusterTree(pageContext);
  boolean completed = clusterBean.isCompleted(pageContext);
%>
<p>
<% if (clusterBean.isSelected()) { %><a href="ResultsController?action=allResults" target="_parent">All results</a> |<% } %>
<% if (clusterBean.isRefreshAvailable(pageContext) == ClusterBean.YES) { %><a href="ResultsController?action=refresh">Refresh</a> |<% } %>
<a href="ResultsController?action=selectClusterStrategy">Strategy</a>
</p>
<%
  if (tree.getRoot().getChildren() == null) {
%>
<p id="noCluster"><%= completed ? "No clusters" : "Clustering..." %></p>
<%
  } else {
    writeChildren(tree, tree.getVirtualRoot(), out);
  }
%>
</body>
</html>
