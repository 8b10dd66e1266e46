<%-- Imports an export, or preloads a manifest, uploaded as the multipart part xml. --%>
<jsp:useBean id="bean" class="com.melvivik.proctorcache.bean.ContentDefImportBean"/>
<% bean.loadIntoCache(request); response.sendRedirect("index.jsp"); %>
