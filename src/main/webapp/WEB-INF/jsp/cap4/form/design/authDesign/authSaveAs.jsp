<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>authSaveAs</title></head><body>
<h1>authSaveAs</h1>
<dl>
<dt>formBean</dt><dd id="formBean"><c:out value="${formBean}"/></dd>
<dt>initOperationType</dt><dd id="initOperationType"><c:out value="${initOperationType}"/></dd>
<dt>operationTypeList</dt><dd id="operationTypeList"><c:out value="${operationTypeList}"/></dd>
</dl>
</body></html>
