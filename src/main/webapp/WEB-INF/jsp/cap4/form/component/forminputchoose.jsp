<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>forminputchoose</title></head><body>
<h1>forminputchoose</h1>
<dl>
<dt>fieldList</dt><dd id="fieldList"><c:out value="${fieldList}"/></dd>
<dt>choose</dt><dd id="choose"><c:out value="${choose}"/></dd>
<dt>splitObj</dt><dd id="splitObj"><c:out value="${splitObj}"/></dd>
<dt>systemVarList</dt><dd id="systemVarList"><c:out value="${systemVarList}"/></dd>
<dt>customJson</dt><dd id="customJson"><c:out value="${customJson}"/></dd>
<dt>pageFrom</dt><dd id="pageFrom"><c:out value="${pageFrom}"/></dd>
</dl>
</body></html>
