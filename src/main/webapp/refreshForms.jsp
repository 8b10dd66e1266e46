<%-- Refreshes the content that is not OK of the chosen test forms (contentDefIds, or contentDefIdsColl comma-separated; undef: content without a form). --%>
<jsp:useBean id="bean" class="com.melvivik.proctorcache.bean.ContentDefRefreshBean"/>
<jsp:setProperty name="bean" property="*"/>
<% bean.refresh(); response.sendRedirect("index.jsp"); %>
