<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Switch provider</title></head><body>
<h1>Switch provider</h1>
<p>serviceId: <span id="serviceId"><c:out value="${serviceId}"/></span></p>
<p>serviceName: <span id="serviceName"><c:out value="${serviceName}"/></span></p>
<p>providerId: <span id="providerId"><c:out value="${providerId}"/></span></p>
<ul id="data"><c:forEach items="${data}" var="p"><li><c:out value="${p}"/></li></c:forEach></ul>
</body></html>
