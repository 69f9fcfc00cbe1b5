<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Service details</title></head><body>
<h1>Service details</h1>
<p>interfaceId: <span id="interfaceId"><c:out value="${interfaceId}"/></span></p>
<p>businessType: <span id="businessType"><c:out value="${businessType}"/></span></p>
<p>certificateType: <span id="certificateType"><c:out value="${certificateType}"/></span></p>
</body></html>
