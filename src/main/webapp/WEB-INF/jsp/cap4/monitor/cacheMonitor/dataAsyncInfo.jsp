<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>异步数据信息</title></head>
<body>
<h1>异步数据信息</h1>
<p>异步数据：ajax.do?managerName=cacheMonitorManager&amp;managerMethod=getDataAsyncInfo</p>
</body>
</html>
