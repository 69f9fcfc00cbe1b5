<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>authList4SaveAs</title></head><body>
<h1>authList4SaveAs</h1>
<dl>
<dt>operationTypeList</dt><dd id="operationTypeList"><c:out value="${operationTypeList}"/></dd>
<dt>formBean</dt><dd id="formBean"><c:out value="${formBean}"/></dd>
</dl>
</body></html>
