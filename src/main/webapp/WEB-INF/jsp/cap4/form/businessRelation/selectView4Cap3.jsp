<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>selectView4Cap3</title></head><body>
<h1>selectView4Cap3</h1>
<dl>
<dt>browse</dt><dd id="browse"><c:out value="${browse}"/></dd>
<dt>pcViewList</dt><dd id="pcViewList"><c:forEach items="${pcViewList}" var="v"><span id="${v.id}"><c:out value="${v.formViewName}"/></span> </c:forEach></dd>
</dl>
</body></html>
