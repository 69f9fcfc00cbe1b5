<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>bizconfigMenu</title></head><body>
<h1>bizconfigMenu</h1>
<dl>
<dt>createUserName</dt><dd id="createUserName"><c:out value="${createUserName}"/></dd>
<dt>menu_page</dt><dd id="menu_page"><c:out value="${menu_page}"/></dd>
<dt>bizConfig</dt><dd id="bizConfig"><c:out value="${bizConfig.id}"/> <c:out value="${bizConfig.name}"/></dd>
<dt>items</dt><dd id="items"><c:forEach items="${bizConfig.items}" var="i"><span class="item"><c:out value="${i.sourceType}"/>:<c:out value="${i.name}"/></span> </c:forEach></dd>
<dt>typelist</dt><dd id="typelist"><c:forEach items="${typelist}" var="t"><span class="type"><c:out value="${t.id}"/></span> </c:forEach></dd>
<dt>scopeIds</dt><dd id="scopeIds"><c:out value="${scopeIds}"/></dd>
<dt>scopeNames</dt><dd id="scopeNames"><c:out value="${scopeNames}"/></dd>
</dl>
</body></html>
