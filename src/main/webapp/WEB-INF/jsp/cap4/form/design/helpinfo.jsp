<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>helpinfo</title></head><body>
<h1>helpinfo</h1>
<dl>
<dt>formtype</dt><dd id="formtype"><c:out value="${formtype}"/></dd>
<dt>title</dt><dd id="title"><c:out value="${title}"/></dd>
<dt>size</dt><dd id="size"><c:out value="${size}"/></dd>
</dl>
</body></html>
