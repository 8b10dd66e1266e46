<%-- Resets the proctor password to newPass (empty: the default) in etc/proctorcache.properties. --%>
<jsp:useBean id="bean" class="com.melvivik.proctorcache.bean.SettingsValidateBean"/>
<% bean.resetPass(request.getParameter("newPass")); response.sendRedirect("index.jsp"); %>
