<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>bizconfigNew</title></head><body>
<h1>bizconfigNew</h1>
<dl>
<dt>bizConfig</dt><dd id="bizConfig"><c:out value="${bizConfig.id}"/> <c:out value="${bizConfig.name}"/></dd>
<dt>createUserName</dt><dd id="createUserName"><c:out value="${createUserName}"/></dd>
</dl>
</body></html>
