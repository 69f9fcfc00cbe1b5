<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>businessindexedit</title></head><body>
<h1>businessindexedit</h1>
<dl>
<dt>bussId</dt><dd id="bussId"><c:out value="${bussId}"/></dd>
<dt>templateId</dt><dd id="templateId"><c:out value="${templateId}"/></dd>
<dt>templateClient</dt><dd id="templateClient"><c:out value="${templateClient}"/></dd>
<dt>isCacheEditable</dt><dd id="isCacheEditable"><c:out value="${isCacheEditable}"/></dd>
<dt>bizName</dt><dd id="bizName"><c:out value="${bizName}"/></dd>
</dl>
</body></html>
