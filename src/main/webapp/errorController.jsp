<%@ page isErrorPage="true" contentType="text/html;charset=UTF-8" import="calrevik.jspapi.JSPApiException" %><%
  // Find the message key of the error, then show it on the page the controller chose (displayPage)
  Throwable error = exception;
  while (error != null && !(error instanceof JSPApiException) && error.getCause() != null && error.getCause() != error)
    error = error.getCause();
  String key = "InternalError";
  if (error instanceof JSPApiException) {
    key = ((JSPApiException) error).getMessageKey();
    if ("true".equalsIgnoreCase(application.getInitParameter("JSP_DEBUG")))
      request.setAttribute("errorDetail", ((JSPApiException) error).getAdditionalStackTrace());
  }
  if (exception != null)
    application.log("errorController: " + key, exception);
  request.setAttribute("errorMessageKey", key);

  String displayPage = (String) request.getAttribute("displayPage");
  // a page that fails again while showing an error ends on the blank page
  if (displayPage == null || request.getAttribute("errorController") != null)
    displayPage = "blank.jsp?header=yes";
  request.setAttribute("errorController", key);
%><jsp:forward page="<%= displayPage %>"/>
