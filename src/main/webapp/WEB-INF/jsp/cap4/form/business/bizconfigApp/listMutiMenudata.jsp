<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>listMutiMenudata</title></head><body>
<h1>listMutiMenudata</h1>
<dl>
<dt>needExpan</dt><dd id="needExpan"><c:out value="${needExpan}"/></dd>
<dt>ffformTemplateTree</dt><dd id="ffformTemplateTree"><c:forEach items="${ffformTemplateTree}" var="n">[<c:out value="${n.id}"/>=<c:out value="${n.title}"/>]</c:forEach></dd>
</dl>
</body></html>
