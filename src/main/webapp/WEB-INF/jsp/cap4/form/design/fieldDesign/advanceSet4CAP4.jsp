<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>advanceSet4CAP4</title></head><body>
<h1>advanceSet4CAP4</h1>
<dl>
<dt>fieldType</dt><dd id="fieldType"><c:out value="${fieldType}"/></dd>
<dt>formId</dt><dd id="formId"><c:out value="${formId}"/></dd>
<dt>receiverId</dt><dd id="receiverId"><c:out value="${receiverId}"/></dd>
<dt>calType</dt><dd id="calType"><c:out value="${calType}"/></dd>
</dl>
</body></html>
