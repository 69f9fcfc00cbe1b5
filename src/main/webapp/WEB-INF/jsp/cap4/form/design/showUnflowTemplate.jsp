<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>showUnflowTemplate</title></head><body>
<h1>showUnflowTemplate</h1>
<dl>
<dt>templateList</dt><dd id="templateList"><c:forEach items="${templateList}" var="t">[<c:out value="${t.id}"/>=<c:out value="${t.name}"/>]</c:forEach></dd>
<dt>formtype</dt><dd id="formtype"><c:out value="${formtype}"/></dd>
</dl>
</body></html>
