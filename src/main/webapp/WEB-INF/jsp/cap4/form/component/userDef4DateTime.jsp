<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>userDef4DateTime</title></head><body>
<h1>userDef4DateTime</h1>
<dl>
<dt>dateVarList</dt><dd id="dateVarList"><c:forEach items="${dateVarList}" var="v">[<c:out value="${v[0]}"/>=<c:out value="${v[1]}"/>]</c:forEach></dd>
<dt>existDateVarList</dt><dd id="existDateVarList"><c:forEach items="${existDateVarList}" var="v">[<c:out value="${v[0]}"/>=<c:out value="${v[1]}"/>]</c:forEach></dd>
<dt>inputType</dt><dd id="inputType"><c:out value="${inputType}"/></dd>
<dt>fieldType</dt><dd id="fieldType"><c:out value="${fieldType}"/></dd>
</dl>
</body></html>
