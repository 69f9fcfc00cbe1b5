<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>selectFormField4CAP4</title></head><body>
<h1>selectFormField4CAP4</h1>
<dl>
<dt>fieldList</dt><dd id="fieldList"><c:forEach items="${fieldList}" var="f">[<c:out value="${f.value}"/>=<c:out value="${f.name}"/>]</c:forEach></dd>
<dt>sysList</dt><dd id="sysList"><c:forEach items="${sysList}" var="f">[<c:out value="${f.value}"/>=<c:out value="${f.name}"/>]</c:forEach></dd>
</dl>
</body></html>
