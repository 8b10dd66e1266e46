<%-- Queues the manifest posted as the request body (raw, as xml=, zipped, or as the multipart part xml) for the PreloadXMLThread. --%><%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<jsp:useBean id="bean" class="com.melvivik.proctorcache.bean.PreloadBean"/>
<%
  try {
    bean.queueXMLrequest(request);
    out.println("Queued");
  } catch (java.io.IOException e) {
    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    out.println("Failed: " + e.getMessage());
  }
%>
