<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>customFunctionList</title></head><body>
<h1>customFunctionList</h1>
<dl>
<dt>formId</dt><dd id="formId"><c:out value="${formId}"/></dd>
<dt>formulaType</dt><dd id="formulaType"><c:out value="${formulaType}"/></dd>
<dt>componentType</dt><dd id="componentType"><c:out value="${componentType}"/></dd>
<dt>fieldName</dt><dd id="fieldName"><c:out value="${fieldName}"/></dd>
<dt>fieldTableName</dt><dd id="fieldTableName"><c:out value="${fieldTableName}"/></dd>
</dl>
</body></html>
