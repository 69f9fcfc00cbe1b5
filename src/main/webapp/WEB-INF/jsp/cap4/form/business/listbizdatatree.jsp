<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>listbizdatatree</title></head><body>
<h1>listbizdatatree</h1>
<dl>
<dt>queryType</dt><dd id="queryType"><c:out value="${queryType}"/></dd>
</dl>
</body></html>
