<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>automaticDesign4CAP4</title></head><body>
<h1>automaticDesign4CAP4</h1>
<dl>
<dt>type</dt><dd id="type"><c:out value="${type}"/></dd>
<dt>formBean</dt><dd id="formBean"><c:out value="${formBean.formName}"/></dd>
<dt>fieldList</dt><dd id="fieldList"><c:out value="${fieldList}"/></dd>
<dt>actionList</dt><dd id="actionList"><c:out value="${actionList}"/></dd>
</dl>
</body></html>
