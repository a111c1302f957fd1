port=<%= application.getInitParameter("RMI_REGISTRY_PORT") %>
