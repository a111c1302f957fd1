<%--
  Preferences form: screen and text size, results per page, body and tooltip length, query services,
  clusters and the Web Assistant. Posts to PreferencesController (action=setPreferences); the values are
  kept in the account's settings on the server.
--%><%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp"
    import="java.util.Iterator, calrevik.jspapi.bean.ConfigBean, calrevik.jspapi.util.HtmlUtil" %>
<jsp:useBean id="localizationBean" class="calrevik.jspapi.bean.LocalizationBean" scope="session"/>
<jsp:useBean id="configBean" class="calrevik.jspapi.bean.ConfigBean" scope="session"/>
<jsp:useBean id="linguisticBean" class="calrevik.jspapi.bean.LinguisticConfigBean" scope="session"/>
<jsp:useBean id="jspConfig" class="calrevik.jspapi.bean.JSPConfig" scope="application"/>
<%@ include file="/WEB-INF/jspf/formFields.jspf" %>
<%
    // the target languages of the Web Assistant are listed once per initialization
    linguisticBean.initialize(pageContext);
%>
<html>
<head>
<title>Preferences</title>
</head>
<body>
<%@ include file="/WEB-INF/jspf/message.jspf" %>
<form name="preferencesForm" action="PreferencesController" method="post" target="_top">
<input type="hidden" name="action" value="setPreferences">
<h3>Display</h3>
<p>Screen size:
<%
    String[] screenSizes = {"800", "1024", "1600"};
    for (int i = 0; i < screenSizes.length; i++) {
%>
<label><%= input("radio", "screenSize", screenSizes[i], screenSizes[i].equals(configBean.getScreenSize())) %> <%= screenSizes[i] %></label>
<%
    }
%>
</p>
<p>Text size:
<%
    String[] textSizes = {"style1.css", "style2.css", "style3.css"};
    String[] textLabels = {"small", "standard", "large"};
    for (int i = 0; i < textSizes.length; i++) {
%>
<label><%= input("radio", "textSize", textSizes[i], textSizes[i].equals(configBean.getTextSize())) %> <%= textLabels[i] %></label>
<%
    }
%>
</p>
<p><label><%= input("checkbox", "page", "true", configBean.getNbResultsPage() != 0) %> Results per page:</label>
<select name="resPage">
<%
    for (Iterator sizes = jspConfig.getNbResultsPageList(); sizes.hasNext(); ) {
        String size = String.valueOf(sizes.next());
%>
<%= option(size, size, String.valueOf(configBean.getNbResultsPage())) %>
<%
    }
%>
</select></p>
<p>Body length: <select name="body">
<%
    for (Iterator sizes = jspConfig.getBodyLengthList(); sizes.hasNext(); ) {
        String size = String.valueOf(sizes.next());
%>
<%= option(size, size, String.valueOf(configBean.getBodyLength())) %>
<%
    }
%>
</select></p>
<p>Tooltip length: <select name="tooltip">
<%
    for (Iterator sizes = jspConfig.getTooltipLengthList(); sizes.hasNext(); ) {
        String size = String.valueOf(sizes.next());
%>
<%= option(size, size, String.valueOf(configBean.getTooltipLength())) %>
<%
    }
%>
</select></p>

<h3>Query services</h3>
<p><label><%= input("checkbox", "serviceDisplayed", "true", configBean.areQueryServiceDisplayed()) %> Propose query services</label></p>
<p>Favourite service: <select name="favoriteServ">
<%
    for (Iterator services = configBean.getServiceIdf(pageContext); services.hasNext(); ) {
        int service = ((Integer) services.next()).intValue();
%>
<%= option(String.valueOf(service), configBean.getServiceName(service, pageContext), String.valueOf(configBean.getFavoriteQueryService())) %>
<%
    }
%>
</select>
Language: <select name="serviceLanguages">
<%
    for (Iterator languages = configBean.getServiceLanguages(pageContext); languages.hasNext(); ) {
        String language = (String) languages.next();
%>
<%= option(language, localizationBean.getTranslation("language", language), configBean.getLanguageQueryService()) %>
<%
    }
%>
</select></p>

<% if (configBean.isClusteringSupported(pageContext)) { %>
<h3>Clusters</h3>
<p><label><%= input("checkbox", "clustersDisplayed", "true", configBean.areClustersDisplayed()) %> Show the clusters</label>
<select name="clusterRange">
<%= option(String.valueOf(ConfigBean.FEW_CLUSTERS), "few", String.valueOf(configBean.getClusterRange())) %>
<%= option(String.valueOf(ConfigBean.STANDARD_CLUSTERS), "standard", String.valueOf(configBean.getClusterRange())) %>
<%= option(String.valueOf(ConfigBean.MANY_CLUSTERS), "many", String.valueOf(configBean.getClusterRange())) %>
</select></p>
<% } %>

<% if (linguisticBean.isWebAssistantEnabled()) { %>
<h3>Web Assistant</h3>
<p><label><%= input("checkbox", "webAssistantUsed", "true", linguisticBean.isWebAssistantUsed()) %> Use the Web Assistant</label></p>
<p>Translate into: <select name="targetLanguage">
<%= option("QueryLanguage", "the language of the query", linguisticBean.getTargetLanguage()) %>
<%
    boolean specific = !"QueryLanguage".equals(linguisticBean.getTargetLanguage());
    while (linguisticBean.hasMoreTargetLanguages()) {
        String language = linguisticBean.nextTargetLanguage();
        specific = specific && !language.equals(linguisticBean.getTargetLanguage());
%>
<%= option(language, localizationBean.getTranslation("language", language), linguisticBean.getTargetLanguage()) %>
<%
    }
    specific = specific && linguisticBean.getTargetLanguage() != null;
%>
<%= option("specific", "other:", specific ? "specific" : "") %>
</select>
<input type="text" name="specificTargetLanguage" value="<%= specific ? HtmlUtil.getHTMLString(linguisticBean.getTargetLanguage()) : "" %>"></p>
<p>Word colour: <select name="lexemeColor">
<%
    linguisticBean.doStartWAColors(pageContext);
    while (linguisticBean.hasMoreWAColors()) {
        String color = linguisticBean.nextWAColor();
%>
<%= option(color, color, linguisticBean.getLexemeColor()) %>
<%
    }
%>
</select>
Idiom colour: <select name="idiomColor">
<%
    linguisticBean.doStartWAColors(pageContext);
    while (linguisticBean.hasMoreWAColors()) {
        String color = linguisticBean.nextWAColor();
%>
<%= option(color, color, linguisticBean.getIdiomColor()) %>
<%
    }
%>
</select></p>
<p>Mouse button: <select name="mouseButton">
<%
    String[] buttons = {"", "left", "right"};
    linguisticBean.doStartWAMouseButtons(pageContext);
    while (linguisticBean.hasMoreWAMouseButtons()) {
        String button = linguisticBean.nextWAMouseButton();
%>
<%= option(button, buttons[Integer.parseInt(button)], linguisticBean.getMouseButton()) %>
<%
    }
%>
</select>
with the key: <select name="keyModifier">
<%
    String[] keys = {"", "Alt", "Ctrl", "", "Shift"};
    linguisticBean.doStartWAKeyModifiers(pageContext);
    while (linguisticBean.hasMoreWAKeyModifiers()) {
        String key = linguisticBean.nextWAKeyModifier();
%>
<%= option(key, keys[Integer.parseInt(key)], linguisticBean.getKeyModifier()) %>
<%
    }
%>
</select></p>
<% } %>
<p><input type="submit" value="Save"></p>
</form>
</body>
</html>
