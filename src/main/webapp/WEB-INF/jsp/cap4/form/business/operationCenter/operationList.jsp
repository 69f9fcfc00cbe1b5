<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>operationList</title></head><body>
<h1>operationList</h1>
<dl>
<dt>remainDays</dt><dd id="remainDays"><c:out value="${remainDays}"/></dd>
<dt>softDogType</dt><dd id="softDogType"><c:out value="${softDogType}"/></dd>
</dl>
</body></html>
