<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>magicRename</title></head><body>
<h1>magicRename</h1>
<dl>
<dt>categorys</dt><dd id="categorys"><c:forEach items="${categorys}" var="c"><c:out value="${c}"/> </c:forEach></dd>
</dl>
</body></html>
