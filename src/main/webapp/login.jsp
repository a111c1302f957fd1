<%@ page contentType="text/html;charset=UTF-8" %><html>
<head><title>calrevik - Log in</title></head>
<body>
<h1>Log in</h1>
<%@ include file="/WEB-INF/jspf/message.jspf" %>
<form method="post" action="LoginController" target="_top">
  <input type="hidden" name="action" value="validateLogin"/>
  <p><label>Login name <input type="text" name="loginName" value="<%= request.getParameter("loginName") == null ? "" : calrevik.jspapi.util.HtmlUtil.getHTMLString(request.getParameter("loginName")) %>"/></label></p>
  <p><label>Password <input type="password" name="loginPassword"/></label></p>
  <p><label><input type="checkbox" name="rememberedPwd" value="true"/> Remember my password</label></p>
  <p><label><input type="checkbox" name="forcedLogin" value="true"/> Force login (take over a session already open with this account)</label></p>
  <p><input type="submit" value="Log in"/> <a href="globalFrameset.jsp" target="_top">Cancel</a></p>
</form>
</body>
</html>
