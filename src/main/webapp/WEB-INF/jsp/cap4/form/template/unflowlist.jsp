<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>unflowlist</title></head><body>
<h1>unflowlist</h1>
<dl>
<dt>pathId</dt><dd id="pathId"><c:out value="${pathId}"/></dd>
<dt>bussId</dt><dd id="bussId"><c:out value="${bussId}"/></dd>
<dt>appId</dt><dd id="appId"><c:out value="${appId}"/></dd>
<dt>formId</dt><dd id="formId"><c:out value="${formId}"/></dd>
</dl>
</body></html>
