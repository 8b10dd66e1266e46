<%-- Resets the proctor password to newPass (empty: the default) in etc/proctorcache.properties. --%>
<jsp:useBean id="bean" class="com.melvivik.proctorcache.bean.SettingsValidateBean"/>
<% if (bean.resetPass(request.getParameter("newPass"))) { response.sendRedirect("index.jsp"); } else { response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed: the settings could not be written"); } %>
