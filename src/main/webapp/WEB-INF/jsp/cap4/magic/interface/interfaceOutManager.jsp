<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>External services</title></head><body>
<h1>External services</h1>
<p>businessType: <span id="businessType"><c:out value="${businessType}"/></span></p>
<p>bizConfigId: <span id="bizConfigId"><c:out value="${bizConfigId}"/></span></p>
</body></html>
