<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>highAuthDesign4CAP4</title></head><body>
<h1>highAuthDesign4CAP4</h1>
<dl>
<dt>viewType</dt><dd id="viewType"><c:out value="${viewType}"/></dd>
<dt>authId</dt><dd id="authId"><c:out value="${authId}"/></dd>
</dl>
</body></html>
