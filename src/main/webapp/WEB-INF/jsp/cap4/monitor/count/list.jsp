<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>节点</title></head>
<body>
<h1>节点</h1>
<p>加载时间：<c:out value="${loadTime}"/></p>
<pre id="data"><c:out value="${data}"/></pre>
</body>
</html>
