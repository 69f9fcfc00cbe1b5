<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Select form fields</title></head><body>
<h1>Select form fields</h1>
<ul id="fieldList"><c:forEach items="${fieldList}" var="f"><li><c:out value="${f.name}"/> (<c:out value="${f.value}"/>, <c:out value="${f.ownerTableDisplay}"/>)</li></c:forEach></ul>
</body></html>
