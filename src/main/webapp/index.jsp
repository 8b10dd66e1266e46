<%@ page contentType="text/html; charset=UTF-8"
    import="com.melvivik.proctorcache.Cache, com.melvivik.proctorcache.ClientSessionEntry, com.melvivik.proctorcache.ContentDefEntry, com.melvivik.proctorcache.ContentEntry, java.util.ArrayList, java.util.List" %>
<%!
  // Escapes text for HTML; null shows as nothing.
  static String h(Object value)
  {
    return (value == null) ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  static final String[] SESSION_PROPERTIES = {
    ClientSessionEntry.SESSION_PROPERTY_OS_NAME, ClientSessionEntry.SESSION_PROPERTY_OS_ARCH,
    ClientSessionEntry.SESSION_PROPERTY_JAVA_VERSION, ClientSessionEntry.SESSION_PROPERTY_BROWSER_VERSION,
    ClientSessionEntry.SESSION_PROPERTY_FLASH_VERSION, ClientSessionEntry.SESSION_PROPERTY_CONTENT_DEF_ID };
%>
<%
  Cache cache = Cache.getInstance();
%>
<!DOCTYPE html>
<html>
<head><title>ProctorCache</title></head>
<body>
<% if (cache == null) { %>
<h1>ProctorCache</h1>
<p>The cache is not running.</p>
<% } else {
  // the test forms, then null for the content without a form ("undef")
  List<ContentDefEntry> contentDefs = new ArrayList<ContentDefEntry>(cache.getContentDefValues());
  contentDefs.add(null);
%>
<h1><%= h(cache.getCacheServerName()) %></h1>

<h2>Client sessions</h2>
<form method="post" action="purgeSessions.jsp">
<table border="1">
<tr><th></th><th>Address</th><th>Name</th><th>Status</th><th>Last touch</th>
<% for (String property : SESSION_PROPERTIES) { %><th><%= property %></th><% } %></tr>
<% for (ClientSessionEntry clientSession : cache.getClientSessionValues()) { %>
<tr>
<td><input type="checkbox" name="clientSessionAddrs" value="<%= h(clientSession.getClientAddr()) %>"></td>
<td><%= h(clientSession.getClientAddr()) %></td>
<td><%= h(clientSession.getClientName()) %></td>
<td><img src="<%= clientSession.getStatus().getImageName() %>" alt=""> <%= clientSession.getStatus().getName() %> <%= h(clientSession.getStatusReason()) %></td>
<td><%= Cache.formatDate(clientSession.getLastTouchTime(), Cache.LOCAL_DATETIME_NODAY_FORMAT) %></td>
<% for (String property : SESSION_PROPERTIES) { %><td><%= h(clientSession.getClientProperty(property)) %></td><% } %>
</tr>
<% } %>
</table>
<button type="submit">Purge sessions</button>
</form>

<h2>Test forms</h2>
<form method="post" action="purgeForms.jsp">
<table border="1">
<tr><th></th><th>Id</th><th>Test name</th><th>Form name</th><th>Content entries</th></tr>
<% for (ContentDefEntry contentDef : contentDefs) {
     String id = (contentDef == null) ? ContentDefEntry.UNDEFINED_CONTENT_DEF_ID : contentDef.getId(); %>
<tr>
<td><input type="checkbox" name="contentDefIds" value="<%= h(id) %>"></td>
<td><%= h(id) %></td>
<td><%= (contentDef == null) ? "" : h(contentDef.getTestName()) %></td>
<td><%= (contentDef == null) ? "" : h(contentDef.getFormName()) %></td>
<td><%= cache.getContentValues(contentDef).size() %></td>
</tr>
<% } %>
</table>
<button type="submit" formaction="purgeForms.jsp">Purge</button>
<button type="submit" formaction="reloadForms.jsp">Reload</button>
<button type="submit" formaction="refreshForms.jsp">Refresh</button>
<button type="submit" formaction="export.jsp">Export</button>
</form>

<h2>Content entries</h2>
<% for (ContentDefEntry contentDef : contentDefs) { %>
<h3><%= (contentDef == null) ? ContentDefEntry.UNDEFINED_CONTENT_DEF_ID : h(contentDef.getId() + " " + contentDef.getTestName() + " " + contentDef.getFormName()) %></h3>
<form method="post" action="purgeContent.jsp">
<% if (contentDef != null) { %><input type="hidden" name="contentDefId" value="<%= h(contentDef.getId()) %>"><% } %>
<table border="1">
<tr><th></th><th>URL</th><th>Status</th><th>Hits</th><th>Length</th></tr>
<% for (ContentEntry content : cache.getContentValues(contentDef)) { %>
<tr>
<td><input type="checkbox" name="contentURLs" value="<%= h(content.getURL()) %>"></td>
<td><%= h(content.getURL()) %></td>
<td><img src="<%= content.getStatus().getImageName() %>" alt=""> <%= content.getStatus().getName() %> <%= h(content.getStatusReason()) %></td>
<td><%= content.getHitCount() %></td>
<td><%= content.getContentLength() %></td>
</tr>
<% } %>
</table>
<button type="submit" formaction="purgeContent.jsp">Purge</button>
<button type="submit" formaction="reloadContent.jsp">Reload</button>
</form>
<% } %>

<h2>Preload a manifest or import an export</h2>
<form method="post" action="import.jsp" enctype="multipart/form-data">
<input type="file" name="xml">
<button type="submit">Upload</button>
</form>

<h2>Proctor password</h2>
<form method="post" action="resetPassword.jsp">
<input type="password" name="newPass">
<button type="submit">Reset password</button>
</form>
<% } %>
</body>
</html>
