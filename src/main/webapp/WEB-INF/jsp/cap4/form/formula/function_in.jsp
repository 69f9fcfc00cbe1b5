<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>function_in</title></head><body>
<h1>function_in</h1>
<dl>
<dt>fieldDisplay</dt><dd id="fieldDisplay"><c:out value="${fieldDisplay}"/></dd>
<dt>otherForm</dt><dd id="otherForm"><c:out value="${otherForm}"/></dd>
<dt>form</dt><dd id="form"><c:out value="${form}"/></dd>
<dt>field</dt><dd id="field"><c:out value="${field}"/></dd>
<dt>qsType</dt><dd id="qsType"><c:out value="${qsType}"/></dd>
<dt>masterCalcFields</dt><dd id="masterCalcFields"><c:out value="${masterCalcFields}"/></dd>
<dt>fieldList</dt><dd id="fieldList"><c:out value="${fieldList}"/></dd>
<dt>function_str</dt><dd id="function_str"><c:out value="${function_str}"/></dd>
<dt>compHtml</dt><dd id="compHtml"><c:out value="${compHtml}"/></dd>
<dt>externalType</dt><dd id="externalType"><c:out value="${externalType}"/></dd>
<dt>optionList</dt><dd id="optionList"><c:out value="${optionList}"/></dd>
<dt>valueList</dt><dd id="valueList"><c:out value="${valueList}"/></dd>
<dt>fieldName</dt><dd id="fieldName"><c:out value="${fieldName}"/></dd>
<dt>date</dt><dd id="date"><c:out value="${date}"/></dd>
<dt>function_display</dt><dd id="function_display"><c:out value="${function_display}"/></dd>
</dl>
</body></html>
