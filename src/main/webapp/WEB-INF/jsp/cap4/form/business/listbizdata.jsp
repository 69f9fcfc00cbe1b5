<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>listbizdata</title></head><body>
<h1>listbizdata</h1>
<dl>
<dt>needExpan</dt><dd id="needExpan"><c:out value="${needExpan}"/></dd>
<dt>ffformTemplateTree</dt><dd id="ffformTemplateTree"><c:forEach items="${ffformTemplateTree}" var="b"><span class="node"><c:out value="${b.sourceType}"/>:<c:out value="${b.name}"/></span> </c:forEach></dd>
</dl>
</body></html>
