<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>function_preRow</title></head><body>
<h1>function_preRow</h1>
<dl>
<dt>form</dt><dd id="form"><c:out value="${form}"/></dd>
<dt>field</dt><dd id="field"><c:out value="${field}"/></dd>
<dt>oField</dt><dd id="oField"><c:out value="${oField}"/></dd>
<dt>fieldList</dt><dd id="fieldList"><c:out value="${fieldList}"/></dd>
</dl>
</body></html>
