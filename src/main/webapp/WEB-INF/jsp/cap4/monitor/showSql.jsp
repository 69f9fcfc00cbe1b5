<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>SQL详细信息</title></head>
<body>
<h1>SQL详细信息</h1>
<pre id="sqlInfo"><c:out value="${sqlInfo}"/></pre>
</body>
</html>
