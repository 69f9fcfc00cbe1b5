<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>subTableRelationSet</title></head><body>
<h1>subTableRelationSet</h1>
<dl>
<dt>fromSub</dt><dd id="fromSub"><c:out value="${fromSub}"/></dd>
<dt>toSub</dt><dd id="toSub"><c:out value="${toSub}"/></dd>
<dt>fromFieldList</dt><dd id="fromFieldList"><c:out value="${fromFieldList}"/></dd>
<dt>toFieldList</dt><dd id="toFieldList"><c:out value="${toFieldList}"/></dd>
<dt>subTables</dt><dd id="subTables"><c:out value="${subTables}"/></dd>
</dl>
</body></html>
