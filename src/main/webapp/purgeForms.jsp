<%-- Purges the chosen test forms with their content (contentDefIds, or contentDefIdsColl comma-separated; undef: content without a form). --%>
<jsp:useBean id="bean" class="com.melvivik.proctorcache.bean.ContentDefPurgeBean"/>
<jsp:setProperty name="bean" property="*"/>
<% bean.purge(); response.sendRedirect("index.jsp"); %>
