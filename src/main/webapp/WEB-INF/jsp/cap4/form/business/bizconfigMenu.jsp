<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>bizconfigMenu</title></head><body>
<h1>bizconfigMenu</h1>
<dl>
<dt>createUserName</dt><dd id="createUserName"><c:out value="${createUserName}"/></dd>
<dt>menu_page</dt><dd id="menu_page"><c:out value="${menu_page}"/></dd>
<dt>bizConfig</dt><dd id="bizConfig"><c:out value="${bizConfig.id}"/> <c:out value="${bizConfig.name}"/></dd>
<dt>typelist</dt><dd id="typelist"><c:out value="${typelist}"/></dd>
<dt>scopeIds</dt><dd id="scopeIds"><c:out value="${scopeIds}"/></dd>
<dt>scopeNames</dt><dd id="scopeNames"><c:out value="${scopeNames}"/></dd>
</dl>
</body></html>
