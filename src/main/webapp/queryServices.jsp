<%--
  The query-service proposals of the results page (included by results.jsp): the services offered
  (ResultsController showService / hideService with the service id), and the proposals of the current
  service for each expression of the query, applied by ResultsController: the first one of each
  expression (serviceFirstProp) or the chosen ones (service, proposal<i> = "<expression>/<proposal>").
  The attribute each expression constrains is named by the getLocalizedProp tag, from the translations
  of the session's bundle.
--%><%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp"
    import="java.net.URL, java.util.Iterator, java.util.Properties, calrevik.jspapi.bean.*, calrevik.services.query.*,
    calrevik.jspapi.util.HtmlUtil, calrevik.util.HttpClientResourceManagerImpl" %><%@
    taglib uri="urn:calrevik:xtr" prefix="xtr" %><%
  ConfigBean configBean = (ConfigBean) session.getAttribute("configBean");
  QueryServiceManagerBean services = (QueryServiceManagerBean) session.getAttribute("queryServiceManagerBean");
  QuerySetBean querySetBean = (QuerySetBean) session.getAttribute("querySetBean");
  if (configBean != null && configBean.areQueryServiceDisplayed() && services != null && querySetBean != null) {
    long queryId = querySetBean.getQueryId(pageContext);
%>
<div id="queryServices">
<p>Suggestions:
<% for (Iterator it = services.getServices(); it.hasNext();) {
     int id = ((Integer) it.next()).intValue();
     String name = HtmlUtil.getHTMLString(services.getServiceName(id));
     if (id == services.getCurrentService()) { %>
  <b class="service"><%= name %></b>
  <a href="ResultsController?action=hideService&amp;service=<%= id %>&amp;queryId=<%= queryId %>">(next)</a>
<%   } else { %>
  <a class="service" href="ResultsController?action=showService&amp;service=<%= id %>&amp;queryId=<%= queryId %>"><%= name %></a>
<%   }
   } %>
</p>
<% if (services.isServiceStarted() && services.getProposals() != null && services.getNbrProposals() > 0) { %>
<p>Did you mean: <a id="firstProposal" href="ResultsController?action=serviceFirstProp&amp;queryId=<%= queryId %>" target="_top"><%= services.getFirstProposal(pageContext) %></a>?</p>
<form name="proposalsForm" action="ResultsController" method="post" target="_top">
<input type="hidden" name="action" value="service">
<input type="hidden" name="queryId" value="<%= queryId %>">
<% // the display names of the constrained attributes, for the getLocalizedProp tag
   LocalizationBean localizationBean = (LocalizationBean) session.getAttribute("localizationBean");
   HttpClientResourceManagerImpl bundle = (HttpClientResourceManagerImpl) session.getAttribute("bundle");
   if (bundle == null) {
     bundle = new HttpClientResourceManagerImpl(new URL(request.getRequestURL().toString()));
     session.setAttribute("bundle", bundle);
   }
   Properties attributeNames = new Properties();
   for (Iterator it = services.getProposals(); it.hasNext();) {
     String name = ((Proposal) ((OriginalExpression) it.next()).getProposals().get(0)).getConstCont().getName();
     attributeNames.setProperty(name, localizationBean.getTranslation("attribute", name));
   }
   bundle.setAttributeTranslationTable(attributeNames);

   int i = 0;
   for (Iterator it = services.getProposals(); it.hasNext(); i++) {
     OriginalExpression expression = (OriginalExpression) it.next();
     pageContext.setAttribute("constraint", ((Proposal) expression.getProposals().get(0)).getConstCont()); %>
<span class="attribute"><xtr:getLocalizedProp name="constraint" property="name" type="attribute"/></span>
<%= HtmlUtil.getHTMLString(expression.getExp()) %>:
<select name="proposal<%= i %>">
  <option value="-1">(unchanged)</option>
<%   for (int j = 0; j < expression.getProposals().size(); j++) {
       Proposal proposal = (Proposal) expression.getProposals().get(j); %>
  <option value="<%= i %>/<%= j %>"><%= HtmlUtil.getHTMLString(proposal.getMessage()) %></option>
<%   } %>
</select>
<% } %>
<input type="submit" value="Search again">
</form>
<% } %>
</div>
<% } %>
