<%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp"
    import="calrevik.jspapi.bean.*,calrevik.jspapi.util.HtmlUtil" %><%
  // A new session is first set up by the login controller: with the login the browser
  // remembers (name:authentication cookie), else with the shared account
  if (session.getAttribute("loginBean") == null) {
    Cookie[] cookies = request.getCookies();
    String remembered = null;
    for (int i = 0; cookies != null && i < cookies.length; i++)
      if (LoginBean.AUTH_COOKIE.equals(cookies[i].getName()))
        remembered = HtmlUtil.safeDecode(cookies[i].getValue());
    if (remembered != null && remembered.indexOf(':') > 0) {
%><jsp:forward page="LoginController">
  <jsp:param name="action" value="validateLogin"/>
  <jsp:param name="loginName" value="<%= remembered.substring(0, remembered.indexOf(':')) %>"/>
  <jsp:param name="loginPassword" value="<%= remembered.substring(remembered.indexOf(':') + 1) %>"/>
  <jsp:param name="rememberedPwd" value="true"/>
</jsp:forward><%
    }
%><jsp:forward page="LoginController"><jsp:param name="action" value="logout"/></jsp:forward><%
  }

  // The display actions that no controller handles
  String action = request.getParameter("action");
  String display = null;
  if ("displayLogin".equals(action))
    display = "login.jsp";
  else if ("displayDomains".equals(action))
    display = "domains.jsp";
  else if ("displayPassword".equals(action))
    display = "password.jsp";
  else if ("displayPreferences".equals(action))
    display = "preferences.jsp";
  else if ("displayScheduling".equals(action))
    display = "scheduling.jsp";
  else if ("displayReport".equals(action))
    display = "export.jsp";
  if (display != null) {
%><jsp:forward page="<%= display %>"/><%
  }

  LoginBean loginBean = (LoginBean) session.getAttribute("loginBean");
  JSPConfig jspConfig = (JSPConfig) application.getAttribute("jspConfig");
  QuerySetBean querySetBean = (QuerySetBean) session.getAttribute("querySetBean");
  QueryDomainsBean queryDomainsBean = (QueryDomainsBean) session.getAttribute("queryDomainsBean");
  QueryConstraintsBean queryConstraintsBean = (QueryConstraintsBean) session.getAttribute("queryConstraintsBean");

  boolean persistent = loginBean.isPersistentUser(pageContext);
  String queryId = String.valueOf(querySetBean.getQueryId(pageContext));
  boolean defined = querySetBean.isDefined(pageContext, queryId);
  boolean running = querySetBean.isRunning(pageContext, queryId);

  // The expression of the current query
  String expression = "";
  if (!"0".equals(queryId) && queryConstraintsBean != null) {
    String current = queryConstraintsBean.getExpression(pageContext);
    if (current != null)
      expression = current;
  }

  // The domains offered to the simple search: all the displayed ones, or one of them
  String[] displayed = queryDomainsBean == null ? null : queryDomainsBean.getDisplayedDomains();
  String allDomains = displayed == null ? "" : String.join(",", displayed);
  String[] selected = queryDomainsBean == null ? null : queryDomainsBean.getDomains();
  String selectedDomains = selected == null ? "" : String.join(",", selected);

  // After a refine the search is sent again with the refined expression
  boolean resubmit = "refineQuery".equals(action) && request.getAttribute("errorMessageKey") == null;
%><html>
<head>
<title>calrevik search</title>
<% ConfigBean configBean = (ConfigBean) session.getAttribute("configBean"); if (configBean != null) { %><link rel="stylesheet" type="text/css" href="<%= configBean.getTextSize() %>"/>
<style type="text/css">body { width: <%= configBean.getScreenSize() %>px; }</style><% } %>
<script type="text/javascript">
function openPopup(url) { window.open(url, "popup", "width=500,height=300"); return false; }
</script>
</head>
<body<%= resubmit ? " onload=\"document.forms.searchForm.submit()\"" : "" %>>
<div id="header">
  <b>calrevik search</b> -
<% if (persistent) { %>
  logged in as <span id="user"><%= HtmlUtil.getHTMLString(loginBean.getLoginName()) %></span>
  <% if (!jspConfig.isCustomAuthentication()) { %>| <a href="LoginController?action=logout">Log out</a><% } %>
  | <a href="globalFrameset.jsp?action=displayPassword">Password</a>
  | <a href="globalFrameset.jsp?action=displayScheduling">Scheduling</a>
<% } else { %>
  shared account
  <% if (!jspConfig.isCustomAuthentication() && jspConfig.hasLoginPageLink()) { %>| <a href="globalFrameset.jsp?action=displayLogin">Log in</a><% } %>
<% } %>
  | <a href="globalFrameset.jsp?action=displayDomains">Domains</a>
  | <a href="SearchController?action=displayAdvancedSearch&amp;queryId=<%= queryId %>&amp;stringDomains=<%= HtmlUtil.safeEncode(allDomains) %>&amp;expression=<%= HtmlUtil.safeEncode(expression) %>">Advanced search</a>
  | <a href="globalFrameset.jsp?action=displayPreferences">Preferences</a>
  | <a href="ProfileController?action=displayProfile">Profile</a>
  | <a href="WatchUrlController?action=watchDisplayList">Watched URLs</a>
</div>
<%@ include file="/WEB-INF/jspf/message.jspf" %>

<iframe name="queryList" src="queryList.jsp" width="100%" height="60" frameborder="0"></iframe>

<form name="searchForm" method="post" action="SearchController">
  <input type="hidden" name="action" value="search"/>
  <input type="hidden" name="queryId" value="<%= queryId %>"/>
  <input type="text" name="expression" size="50" value="<%= HtmlUtil.getHTMLString(expression) %>"/>
  in <select name="stringDomains">
    <option value="<%= HtmlUtil.getHTMLString(allDomains) %>">all domains</option>
<% for (int i = 0; displayed != null && i < displayed.length; i++) { %>
    <option value="<%= HtmlUtil.getHTMLString(displayed[i]) %>"<%= displayed[i].equals(selectedDomains) ? " selected=\"selected\"" : "" %>><%= HtmlUtil.getHTMLString(displayed[i]) %></option>
<% } %>
  </select>
  <input type="submit" value="Search"/>
<% if (running) { %>
  <a href="SearchController?action=stopQuery&amp;queryId=<%= queryId %>">Stop</a>
<% } %>
<% if (defined) { %>
  | <a href="queryName.jsp" target="popup" onclick="return openPopup('queryName.jsp')">Name this query</a>
<% } %>
</form>
<% if (defined) { %>
<form name="refineForm" method="post" action="SearchController">
  <input type="hidden" name="action" value="refineQuery"/>
  <input type="hidden" name="queryId" value="<%= queryId %>"/>
  Refine with <input type="text" name="constraint" size="20"/>
  <input type="submit" value="Refine"/>
</form>
<% } %>

<iframe name="result" src="ResultsController?action=displayResultFrm&amp;queryId=<%= queryId %>" width="100%" height="600" frameborder="0"></iframe>
</body>
</html>
