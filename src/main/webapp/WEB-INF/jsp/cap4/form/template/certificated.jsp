<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>certificated</title></head><body>
<h1>certificated</h1>
<dl>
<dt>data</dt><dd id="data"><c:out value="${data}"/></dd>
</dl>
</body></html>
