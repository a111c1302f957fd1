<%--
  Cluster frame of the results frameset while the clusters are built: asks
  ResultsController (displayClusterFrm) again every two seconds.
--%><%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp" %>
<html>
<head>
<title>Clusters</title>
<meta http-equiv="refresh" content="2;url=ResultsController?action=displayClusterFrm">
</head>
<body>
<p id="waitingCluster">Clustering...</p>
</body>
</html>
