<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>listBusinessLicenses</title></head><body>
<h1>listBusinessLicenses</h1>
<dl>
<dt>total</dt><dd id="total"><c:out value="${total}"/></dd>
<dt>used</dt><dd id="used"><c:out value="${used}"/></dd>
<dt>allow</dt><dd id="allow"><c:out value="${allow}"/></dd>
</dl>
</body></html>
