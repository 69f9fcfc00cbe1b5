<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>relationSelectorSet4Cap3</title></head><body>
<h1>relationSelectorSet4Cap3</h1>
<dl>
<dt>currentFormFieldInfo</dt><dd id="currentFormFieldInfo"><c:out value="${currentFormFieldInfo}"/></dd>
<dt>targetFormFieldInfo</dt><dd id="targetFormFieldInfo"><c:out value="${targetFormFieldInfo}"/></dd>
<dt>sourceTableName</dt><dd id="sourceTableName"><c:out value="${sourceTableName}"/></dd>
<dt>targetTableName</dt><dd id="targetTableName"><c:out value="${targetTableName}"/></dd>
</dl>
</body></html>
