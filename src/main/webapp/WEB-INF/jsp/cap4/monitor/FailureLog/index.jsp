<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>触发失败日志</title></head>
<body>
<h1>触发失败日志</h1>
<p>日志：ajax.do?managerName=triggerFailManager&amp;managerMethod=getTriggerFailLogList</p>
</body>
</html>
