<%-- Purges the chosen content (contentURLs, or contentUrlsColl comma-separated) from the form contentDefId. --%>
<jsp:useBean id="bean" class="com.melvivik.proctorcache.bean.ContentPurgeBean"/>
<jsp:setProperty name="bean" property="*"/>
<% bean.purge(); response.sendRedirect("index.jsp"); %>
