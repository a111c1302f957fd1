<%--
  Change password form of a personal account. Posts to PasswordController (action=changePassword).
--%><%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp" %>
<html>
<head>
<title>Password</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/message.jspf" %>
<form name="passwordForm" action="PasswordController" method="post" target="_top">
<input type="hidden" name="action" value="changePassword">
<table>
<tr><td>Old password</td><td><input type="password" name="oldPassword"></td></tr>
<tr><td>New password</td><td><input type="password" name="newPassword"></td></tr>
<tr><td>Confirm the new password</td><td><input type="password" name="confirmPassword"></td></tr>
</table>
<p><input type="submit" value="Change password"></p>
</form>
</body>
</html>
