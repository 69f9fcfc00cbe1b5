<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Select a source</title></head><body>
<h1>Select a source</h1>
<p>sourceType: <span id="sourceType"><c:out value="${sourceType}"/></span></p>
</body></html>
