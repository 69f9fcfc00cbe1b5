<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Attribute value</title></head><body>
<h1>Attribute value</h1>
<p>formId: <span id="formId"><c:out value="${formId}"/></span></p>
<p>tipStr: <span id="tipStr"><c:out value="${tipStr}"/></span></p>
<p>qsType: <span id="qsType"><c:out value="${qsType}"/></span></p>
<p>isAdvanced: <span id="isAdvanced"><c:out value="${isAdvanced}"/></span></p>
<p>org: <span id="org"><c:out value="${org}"/></span></p>
<p>date: <span id="date"><c:out value="${date}"/></span></p>
<p>sys: <span id="sys"><c:out value="${sys}"/></span></p>
<p>numberList: <span id="numberList"><c:out value="${numberList}"/></span></p>
<ul id="fieldList"><c:forEach items="${fieldList}" var="f"><li><c:out value="${f.display}"/> (<c:out value="${f.name}"/>)</li></c:forEach></ul>
</body></html>
