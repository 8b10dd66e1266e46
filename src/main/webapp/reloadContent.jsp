<%-- Reloads the chosen content (contentURLs, or contentUrlsColl comma-separated). --%>
<jsp:useBean id="bean" class="com.melvivik.proctorcache.bean.ContentReloadBean"/>
<jsp:setProperty name="bean" property="*"/>
<% bean.reload(); response.sendRedirect("index.jsp"); %>
