<%-- Reloads all content of the chosen test forms (contentDefIds, or contentDefIdsColl comma-separated; undef: content without a form). --%>
<jsp:useBean id="bean" class="com.melvivik.proctorcache.bean.ContentDefReloadBean"/>
<jsp:setProperty name="bean" property="*"/>
<% bean.reload(); response.sendRedirect("index.jsp"); %>
