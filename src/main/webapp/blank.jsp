<%@ page contentType="text/html;charset=UTF-8" %><%
  // header=yes: show the message; option=refresh: go back to the main page after delay ms;
  // option=closebtn: a button that closes the popup
  boolean header = "yes".equals(request.getParameter("header"));
  String option = request.getParameter("option");
  String delay = request.getParameter("delay");
  if (delay == null || !delay.matches("[0-9]+"))
    delay = "3000";
%><html>
<head>
<title>calrevik</title>
<% if ("refresh".equals(option)) { %><script type="text/javascript">setTimeout(function () { top.location.href = "globalFrameset.jsp"; }, <%= delay %>);</script>
<% } %></head>
<body>
<% if (header) { %><%@ include file="/WEB-INF/jspf/message.jspf" %><% } %>
<% if ("refresh".equals(option)) { %><p><a href="globalFrameset.jsp" target="_top">Continue</a></p><% } %>
<% if ("closebtn".equals(option)) { %><p><button type="button" onclick="window.close()">Close</button></p><% } %>
</body>
</html>
