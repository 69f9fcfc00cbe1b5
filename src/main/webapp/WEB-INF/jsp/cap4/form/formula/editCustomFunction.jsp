<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>editCustomFunction</title></head><body>
<h1>editCustomFunction</h1>
<dl>
<dt>formId</dt><dd id="formId"><c:out value="${formId}"/></dd>
<dt>formulaType</dt><dd id="formulaType"><c:out value="${formulaType}"/></dd>
<dt>returnTypeDisplay</dt><dd id="returnTypeDisplay"><c:out value="${returnTypeDisplay}"/></dd>
<dt>needTable</dt><dd id="needTable"><c:out value="${needTable}"/></dd>
<dt>pageType</dt><dd id="pageType"><c:out value="${pageType}"/></dd>
<dt>fieldName</dt><dd id="fieldName"><c:out value="${fieldName}"/></dd>
<dt>ffcustomArea</dt><dd id="ffcustomArea"><c:out value="${ffcustomArea}"/></dd>
</dl>
</body></html>
