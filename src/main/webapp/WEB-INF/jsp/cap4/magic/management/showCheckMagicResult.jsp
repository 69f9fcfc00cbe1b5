<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Service field check</title></head><body>
<h1>Service field check</h1>
<table id="checkResult"><c:forEach items="${checkResult}" var="r"><tr><c:forEach items="${r}" var="e"><td><c:out value="${e.key}"/>=<c:out value="${e.value}"/></td></c:forEach></tr></c:forEach></table>
</body></html>
