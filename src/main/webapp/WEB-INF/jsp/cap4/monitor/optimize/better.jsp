<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>索引优化</title></head>
<body>
<h1>索引优化</h1>
<p>数据量：<span id="dataCount"><c:out value="${dataCount}"/></span></p>
<pre id="sql"><c:out value="${sql}"/></pre>
</body>
</html>
