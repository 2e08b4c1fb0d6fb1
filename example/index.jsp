<%@ page contentType="text/html;charset=UTF-8" %>
<p>getRemoteUser(): <%= request.getRemoteUser() %></p>
<p>_currentUsername: <%= session.getAttribute("_currentUsername") %></p>
