<%-- Exports the chosen test forms (contentDefIds) as a zip to download. --%><%@ page trimDirectiveWhitespaces="true" %>
<jsp:useBean id="bean" class="com.melvivik.proctorcache.bean.ContentDefExportBean"/>
<jsp:setProperty name="bean" property="*"/>
<%
  byte[] zip = bean.export();
  response.setContentType("application/zip");
  response.setHeader("Content-Disposition", "attachment; filename=\"proctorcache-export.zip\"");
  response.setContentLength(zip.length);
  response.getOutputStream().write(zip);
%>
