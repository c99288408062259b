<%@ page contentType="text/plain; charset=UTF-8" %><%= request.getAttribute("stringResponse") == null ? "" : request.getAttribute("stringResponse") %>
