<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>统计信息</title></head>
<body>
<h1>统计信息</h1>
<h2>SQL</h2>
<pre id="sqlSum"><c:out value="${sqlSum}"/></pre>
<h2>时间</h2>
<pre id="timeSum"><c:out value="${timeSum}"/></pre>
</body>
</html>
