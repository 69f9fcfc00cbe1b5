<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>extend</title></head><body>
<h1>extend</h1>
<dl>
<dt>form</dt><dd id="form"><c:out value="${form}"/></dd>
<dt>field</dt><dd id="field"><c:out value="${field}"/></dd>
<dt>fieldList</dt><dd id="fieldList"><c:out value="${fieldList}"/></dd>
<dt>useTreeEnum</dt><dd id="useTreeEnum"><c:out value="${useTreeEnum}"/></dd>
<dt>enumId</dt><dd id="enumId"><c:out value="${enumId}"/></dd>
<dt>enumLevel</dt><dd id="enumLevel"><c:out value="${enumLevel}"/></dd>
<dt>enumItems</dt><dd id="enumItems"><c:out value="${enumItems}"/></dd>
<dt>fieldname</dt><dd id="fieldname"><c:out value="${fieldname}"/></dd>
<dt>isMasterFiled</dt><dd id="isMasterFiled"><c:out value="${isMasterFiled}"/></dd>
<dt>displayName</dt><dd id="displayName"><c:out value="${displayName}"/></dd>
<dt>fieldType</dt><dd id="fieldType"><c:out value="${fieldType}"/></dd>
<dt>formatType</dt><dd id="formatType"><c:out value="${formatType}"/></dd>
<dt>realField</dt><dd id="realField"><c:out value="${realField}"/></dd>
<dt>deptId</dt><dd id="deptId"><c:out value="${deptId}"/></dd>
<dt>otherForm</dt><dd id="otherForm"><c:out value="${otherForm}"/></dd>
<dt>showInclude</dt><dd id="showInclude"><c:out value="${showInclude}"/></dd>
<dt>currentFieldList</dt><dd id="currentFieldList"><c:out value="${currentFieldList}"/></dd>
<dt>canSelectRole</dt><dd id="canSelectRole"><c:out value="${canSelectRole}"/></dd>
<dt>needConcurrpost</dt><dd id="needConcurrpost"><c:out value="${needConcurrpost}"/></dd>
<dt>fieldDisplay</dt><dd id="fieldDisplay"><c:out value="${fieldDisplay}"/></dd>
<dt>inputType</dt><dd id="inputType"><c:out value="${inputType}"/></dd>
<dt>html</dt><dd id="html"><c:out value="${html}"/></dd>
<dt>fieldName</dt><dd id="fieldName"><c:out value="${fieldName}"/></dd>
</dl>
</body></html>
