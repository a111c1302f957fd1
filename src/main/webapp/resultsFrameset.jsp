<%@ page contentType="text/html;charset=UTF-8" %><html>
<head><title>calrevik - Results</title></head>
<frameset cols="25%,75%">
  <frame name="cluster" src="ResultsController?action=displayClusterFrm"/>
  <frame name="result" src="ResultsController?action=displayResult"/>
</frameset>
</html>
