<%-- Imports an export, or preloads a manifest, uploaded as the multipart part xml. --%><%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<jsp:useBean id="bean" class="com.melvivik.proctorcache.bean.ContentDefImportBean"/>
<%
  try {
    bean.loadIntoCache(request);
    response.sendRedirect("index.jsp");
  } catch (java.io.IOException e) {
    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    out.println("Failed: " + e.getMessage());
  }
%>
