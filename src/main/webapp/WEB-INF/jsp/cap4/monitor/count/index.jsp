<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>运行监控</title></head>
<body>
<h1>运行监控</h1>
<p>加载时间：<c:out value="${loadTime}"/>，开始时间：<c:out value="${beginTime}"/></p>
<pre id="data"><c:out value="${data}"/></pre>
</body>
</html>
