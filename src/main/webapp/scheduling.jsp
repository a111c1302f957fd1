<%--
  Scheduling of the current query and its e-mail alerts. Posts the whole form to SchedulingController with
  action=setScheduling (save), addRecipientEmail (newRecipientEmail), editEmail or deleteEmail (targetAd).
--%><%@ page contentType="text/html;charset=UTF-8" errorPage="errorController.jsp"
    import="java.text.DateFormatSymbols, java.util.Enumeration, java.util.Iterator, java.util.Locale, calrevik.jspapi.util.HtmlUtil" %>
<jsp:useBean id="querySetBean" class="calrevik.jspapi.bean.QuerySetBean" scope="session"/>
<jsp:useBean id="schedulingBean" class="calrevik.jspapi.bean.SchedulingBean" scope="session">
<% schedulingBean.initialize(pageContext); %>
</jsp:useBean>
<%@ include file="/WEB-INF/jspf/formFields.jspf" %>
<html>
<head>
<title>Scheduling</title>
<script type="text/javascript">
  // Posts the form for a recipient's action
  function schedule(action, targetAd) {
    var form = document.schedulingForm;
    form.action.value = action;
    form.targetAd.value = targetAd;
    form.submit();
  }
</script>
</head>
<body>
<%@ include file="/WEB-INF/jspf/message.jspf" %>
<%
    int frequency = schedulingBean.isScheduled() ? schedulingBean.getPeriod() : 0;
    String[] weekDays = new DateFormatSymbols(Locale.ENGLISH).getWeekdays();
%>
<form name="schedulingForm" action="SchedulingController" method="post">
<input type="hidden" name="queryId" value="<%= querySetBean.getQueryId(pageContext) %>">
<input type="hidden" name="action" value="setScheduling">
<input type="hidden" name="targetAd" value="">
<h3>Run the query</h3>
<p><label><%= input("radio", "frequency", "0", frequency == 0) %> never</label></p>
<p><label><%= input("radio", "frequency", "1", frequency == 1) %> every</label>
<input type="text" name="dailyGap" size="3" value="<%= schedulingBean.getDayCount() %>"> day(s)</p>
<p><label><%= input("radio", "frequency", "2", frequency == 2) %> every week on</label>
<select name="dayOfWeek">
<%
    for (int day = 1; day <= 7; day++) {
%>
<%= option(String.valueOf(day), weekDays[day], String.valueOf(schedulingBean.getWeekDay())) %>
<%
    }
%>
</select></p>
<p><label><%= input("radio", "frequency", "3", frequency == 3) %> on day</label>
<select name="dayOfMonth">
<%
    for (int day = 1; day <= 31; day++) {
%>
<%= option(String.valueOf(day), String.valueOf(day), String.valueOf(schedulingBean.getMonthDay())) %>
<%
    }
%>
</select>
every <input type="text" name="monthlyGap" size="3" value="<%= schedulingBean.getMonthCount() %>"> month(s)</p>

<h3>E-mail alerts</h3>
<p><label><%= input("checkbox", "notification", "true", schedulingBean.isNotification()) %> Send the results</label>
<select name="notificationEvent">
<%= option("1", "when there are new results", String.valueOf(schedulingBean.getFilterCondition())) %>
<%= option("2", "when results are found again", String.valueOf(schedulingBean.getFilterCondition())) %>
<%= option("3", "every time", String.valueOf(schedulingBean.getFilterCondition())) %>
</select>
as the report
<select name="emailReport">
<%
    for (Iterator reports = schedulingBean.getMailReports(pageContext); reports.hasNext(); ) {
        String report = (String) reports.next();
%>
<%= option(report, report, schedulingBean.getMailReport()) %>
<%
    }
%>
</select></p>
<p><label><%= input("checkbox", "deliveryAcknowledgment", "true", schedulingBean.isDeliveryNotification()) %> Acknowledge the delivery to</label>
<input type="text" name="acknowledgmentEmail" value="<%= HtmlUtil.getHTMLString(schedulingBean.getFrom()) %>"></p>

<h3>Recipients</h3>
<table>
<%
    Enumeration emails = schedulingBean.getEmails();
    while (emails != null && emails.hasMoreElements()) {
        String email = (String) emails.nextElement();
%>
<tr>
  <td class="recipient"><%= HtmlUtil.getHTMLString(email) %></td>
  <td><input type="button" value="Change" onclick="schedule('editEmail', '<%= HtmlUtil.getHTMLString(email) %>')">
      <input type="button" value="Remove" onclick="schedule('deleteEmail', '<%= HtmlUtil.getHTMLString(email) %>')"></td>
</tr>
<%
    }
%>
</table>
<p><input type="text" name="newRecipientEmail" value="<%= HtmlUtil.getHTMLString(schedulingBean.getEmailToModify()) %>">
<input type="button" value="Add" onclick="schedule('addRecipientEmail', '')"></p>

<p><input type="submit" value="Save"></p>
</form>
</body>
</html>
