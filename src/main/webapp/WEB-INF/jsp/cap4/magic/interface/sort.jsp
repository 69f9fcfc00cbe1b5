<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Parameter order</title></head><body>
<h1>Parameter order</h1>
<p>pageIndex: <span id="pageIndex"><c:out value="${pageIndex}"/></span></p>
</body></html>
