<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>advanceCheckRuleSet</title></head><body>
<h1>advanceCheckRuleSet</h1>
<dl>
<dt>formId</dt><dd id="formId"><c:out value="${formId}"/></dd>
</dl>
</body></html>
