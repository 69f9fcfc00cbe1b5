<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Method details</title></head><body>
<h1>Method details</h1>
<p>businessType: <span id="businessType"><c:out value="${businessType}"/></span></p>
<p>methodType: <span id="methodType"><c:out value="${methodType}"/></span></p>
</body></html>
