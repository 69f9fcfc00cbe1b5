<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>capRunningLog</title></head><body>
<h1>capRunningLog</h1>
<dl>
<dt>capLogType</dt><dd id="capLogType"><c:out value="${capLogType}"/></dd>
<dt>formId</dt><dd id="formId"><c:out value="${formId}"/></dd>
<dt>bizId</dt><dd id="bizId"><c:out value="${bizId}"/></dd>
<dt>dataId</dt><dd id="dataId"><c:out value="${dataId}"/></dd>
</dl>
</body></html>
