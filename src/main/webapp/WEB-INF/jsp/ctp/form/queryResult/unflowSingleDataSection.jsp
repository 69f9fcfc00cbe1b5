<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>unflowSingleDataSection</title></head><body>
<h1>unflowSingleDataSection</h1>
<dl>
<dt>_moduleId</dt><dd id="_moduleId"><c:out value="${_moduleId}"/></dd>
<dt>_moduleType</dt><dd id="_moduleType"><c:out value="${_moduleType}"/></dd>
<dt>_templateName</dt><dd id="_templateName"><c:out value="${_templateName}"/></dd>
<dt>editAuth</dt><dd id="editAuth"><c:out value="${editAuth}"/></dd>
<dt>_rightId</dt><dd id="_rightId"><c:out value="${_rightId}"/></dd>
<dt>_formId</dt><dd id="_formId"><c:out value="${_formId}"/></dd>
<dt>_formTemplateId</dt><dd id="_formTemplateId"><c:out value="${_formTemplateId}"/></dd>
</dl>
</body></html>
