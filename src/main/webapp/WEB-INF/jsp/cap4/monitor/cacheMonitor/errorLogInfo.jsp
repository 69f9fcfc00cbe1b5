<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>缓存错误日志</title></head>
<body>
<h1>缓存错误日志</h1>
<p>日志：ajax.do?managerName=cacheMonitorManager&amp;managerMethod=getLogInfo</p>
</body>
</html>
