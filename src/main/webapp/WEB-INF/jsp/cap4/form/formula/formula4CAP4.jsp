<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>formula4CAP4</title></head><body>
<h1>formula4CAP4</h1>
<dl>
<dt>form</dt><dd id="form"><c:out value="${form}"/></dd>
<dt>fieldList</dt><dd id="fieldList"><c:out value="${fieldList}"/></dd>
<dt>cannotCalcFields</dt><dd id="cannotCalcFields"><c:out value="${cannotCalcFields}"/></dd>
<dt>sys</dt><dd id="sys"><c:out value="${sys}"/></dd>
<dt>numberList</dt><dd id="numberList"><c:out value="${numberList}"/></dd>
<dt>formId</dt><dd id="formId"><c:out value="${formId}"/></dd>
<dt>org</dt><dd id="org"><c:out value="${org}"/></dd>
<dt>date</dt><dd id="date"><c:out value="${date}"/></dd>
<dt>tipStr</dt><dd id="tipStr"><c:out value="${tipStr}"/></dd>
<dt>formulaStr</dt><dd id="formulaStr"><c:out value="${formulaStr}"/></dd>
<dt>isAdvanced</dt><dd id="isAdvanced"><c:out value="${isAdvanced}"/></dd>
<dt>qsType</dt><dd id="qsType"><c:out value="${qsType}"/></dd>
<dt>otherForm</dt><dd id="otherForm"><c:out value="${otherForm}"/></dd>
<dt>otherFormFieldList</dt><dd id="otherFormFieldList"><c:out value="${otherFormFieldList}"/></dd>
</dl>
</body></html>
