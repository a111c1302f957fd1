<%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp"
    import="java.util.Locale,calrevik.data.Domain,calrevik.jspapi.bean.*,calrevik.jspapi.util.HtmlUtil" %><%
  // The domains and back-ends of the JSP domain; the user's preferred ones are checked
  ConfigBean configBean = (ConfigBean) session.getAttribute("configBean");
  QuerySetBean querySetBean = (QuerySetBean) session.getAttribute("querySetBean");
  QueryDomainsBean queryDomainsBean = (QueryDomainsBean) session.getAttribute("queryDomainsBean");
  LoginBean loginBean = (LoginBean) session.getAttribute("loginBean");
  LocalizationBean localizationBean = (LocalizationBean) session.getAttribute("localizationBean");
  Locale locale = localizationBean.getLocaleObject();
  String max = application.getInitParameter("MAX_NUMBER_OF_SELECTED_DOMAINS");
%><html>
<head><title>calrevik - Domains</title></head>
<body>
<h1>Domains</h1>
<%@ include file="/WEB-INF/jspf/message.jspf" %>
<form method="post" action="DomainsController" target="_top">
  <input type="hidden" name="action" value="setDomains"/>
  <input type="hidden" name="queryId" value="<%= querySetBean.getQueryId(pageContext) %>"/>
  <p>Choose at most <%= max %> domains and their back-ends.</p>
  <ul>
<%
  configBean.doStartJspDomains(pageContext);
  while (configBean.hasMoreJspDomains()) {
    Domain domain = configBean.nextJspDomain();
    String name = domain.getInternalName();
    String label = domain.getDisplayName(locale);
    boolean checked = queryDomainsBean.isDisplayedDomain(name) || configBean.isSelected(domain);
%>
    <li><label><input type="checkbox" name="domains" value="<%= HtmlUtil.getHTMLString(ConfigBean.buildDomainParameterValue(domain)) %>"<%= checked ? " checked=\"checked\"" : "" %>/>
      <%= HtmlUtil.getHTMLString(label == null ? name : label) %></label>
      <ul>
<%  while (configBean.hasMoreJspBackends()) {
      Domain backend = configBean.nextJspBackend();
      String backendLabel = backend.getDisplayName(locale);
      boolean backendChecked = queryDomainsBean.isDisplayedBackend(name, backend.getInternalName())
          || configBean.isSelected(domain, backend)
          || !checked;
%>
        <li><label><input type="checkbox" name="backends" value="<%= HtmlUtil.getHTMLString(ConfigBean.buildBackendsParameterValue(domain, backend)) %>"<%= backendChecked ? " checked=\"checked\"" : "" %>/>
          <%= HtmlUtil.getHTMLString(backendLabel == null ? backend.getInternalName() : backendLabel) %></label></li>
<%  } %>
      </ul></li>
<% } %>
  </ul>
  <p><label><input type="checkbox" name="saveDomains" value="true"/> Keep this choice for my next queries</label></p>
<%
  // Personal accounts: the credentials of the back-ends that need one
  if (loginBean.isPersistentUser(pageContext)) {
    configBean.doStartLoginBackends(pageContext);
    if (configBean.hasMoreLoginBackends()) {
%>
  <input type="hidden" name="maaConfiguration" value="true"/>
  <table>
    <tr><th>Back-end</th><th>Login name</th><th>Password</th><th>Use my account login</th></tr>
<%    while (configBean.hasMoreLoginBackends()) {
        Domain backend = configBean.nextLoginBackend(); %>
    <tr>
      <td><input type="hidden" name="maaBackends" value="<%= HtmlUtil.getHTMLString(backend.getInternalName()) %>"/><%= HtmlUtil.getHTMLString(backend.getInternalName()) %></td>
      <td><input type="text" name="<%= HtmlUtil.getHTMLString(ConfigBean.buildLoginNameParameterName(backend)) %>" value="<%= HtmlUtil.getHTMLString(configBean.currentBackendLoginName()) %>"/></td>
      <td><input type="password" name="<%= HtmlUtil.getHTMLString(ConfigBean.buildLoginPasswordParameterName(backend)) %>" value="<%= configBean.currentBackendLoginPassword() %>"/></td>
      <td><% if (configBean.isAccountLoginAllowed()) { %><input type="checkbox" name="<%= HtmlUtil.getHTMLString(ConfigBean.buildAccountLoginParameterName(backend)) %>" value="true"<%= configBean.isCurrentBackendAccountLogin() ? " checked=\"checked\"" : "" %>/><% } %></td>
    </tr>
<%    } %>
  </table>
<%  }
  } %>
  <p><input type="submit" value="OK"/> <a href="globalFrameset.jsp" target="_top">Cancel</a></p>
</form>
</body>
</html>
