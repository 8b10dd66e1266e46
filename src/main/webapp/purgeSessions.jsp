<%-- Purges the chosen client sessions (clientSessionAddrs, or clientSessionAddrsColl comma-separated). --%>
<jsp:useBean id="bean" class="com.melvivik.proctorcache.bean.ClientSessionPurgeBean"/>
<jsp:setProperty name="bean" property="*"/>
<% bean.purge(); response.sendRedirect("index.jsp"); %>
