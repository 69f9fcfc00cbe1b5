<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>forminputchooserename</title></head><body>
<h1>forminputchooserename</h1>
<dl>
<dt>systemVarList</dt><dd id="systemVarList"><c:forEach items="${systemVarList}" var="v">[<c:out value="${v[0]}"/>=<c:out value="${v[1]}"/>]</c:forEach></dd>
<dt>inputType</dt><dd id="inputType"><c:out value="${inputType}"/></dd>
<dt>pageFrom</dt><dd id="pageFrom"><c:out value="${pageFrom}"/></dd>
<dt>urlPage</dt><dd id="urlPage"><c:out value="${urlPage}"/></dd>
<dt>sameTypeFields</dt><dd id="sameTypeFields"><c:out value="${sameTypeFields}"/></dd>
<dt>externalType</dt><dd id="externalType"><c:out value="${externalType}"/></dd>
<dt>fieldType</dt><dd id="fieldType"><c:out value="${fieldType}"/></dd>
<dt>digitNum</dt><dd id="digitNum"><c:out value="${digitNum}"/></dd>
<dt>fieldLength</dt><dd id="fieldLength"><c:out value="${fieldLength}"/></dd>
</dl>
</body></html>
