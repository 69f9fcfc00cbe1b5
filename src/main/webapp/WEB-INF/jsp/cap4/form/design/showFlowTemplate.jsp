<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>showFlowTemplate</title></head><body>
<h1>showFlowTemplate</h1>
<dl>
<dt>formId</dt><dd id="formId"><c:out value="${formId}"/></dd>
<dt>notTemplateId</dt><dd id="notTemplateId"><c:out value="${notTemplateId}"/></dd>
<dt>ownerId</dt><dd id="ownerId"><c:out value="${ownerId}"/></dd>
<dt>canSelect</dt><dd id="canSelect"><c:out value="${canSelect}"/></dd>
<dt>formTemplateCategorys</dt><dd id="formTemplateCategorys"><c:out value="${formTemplateCategorys}"/></dd>
</dl>
</body></html>
