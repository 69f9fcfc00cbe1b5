<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>导航</title></head>
<body>
<h1>导航</h1>
<p>后台任务数：<span id="taskCount"><c:out value="${taskCount}"/></span></p>
<p>近一周慢SQL：<span id="slowSqlCount"><c:out value="${slowSqlCount}"/></span></p>
</body>
</html>
