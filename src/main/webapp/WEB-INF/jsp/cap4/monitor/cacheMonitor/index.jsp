<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>缓存运行状态</title></head>
<body>
<h1>缓存运行状态</h1>
<p>状态：ajax.do?managerName=cacheMonitorManager&amp;managerMethod=getCacheMonitorInfo</p>
</body>
</html>
