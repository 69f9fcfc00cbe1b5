<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>triggerTemplate4CAP3</title></head><body>
<h1>triggerTemplate4CAP3</h1>
<dl>
<dt>formType</dt><dd id="formType"><c:out value="${formType}"/></dd>
<dt>templateList</dt><dd id="templateList"><c:out value="${templateList}"/></dd>
</dl>
</body></html>
