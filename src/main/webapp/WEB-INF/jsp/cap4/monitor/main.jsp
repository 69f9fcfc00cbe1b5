<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>CAP4 监控</title></head>
<body>
<h1>CAP4 监控</h1>
<ul>
  <li><a href="${pageContext.request.contextPath}/cap4/monitor.do?method=nav">导航</a></li>
  <li><a href="${pageContext.request.contextPath}/cap4/monitor.do?method=slowSQL">慢SQL</a></li>
  <li><a href="${pageContext.request.contextPath}/cap4/cacheMonitor.do?method=index">缓存监控</a></li>
  <li><a href="${pageContext.request.contextPath}/cap4/taskQueue.do?method=index">触发任务队列</a></li>
  <li><a href="${pageContext.request.contextPath}/cap4/triggerFaiLog.do?method=showTriggerFailLog">触发失败日志</a></li>
  <li><a href="${pageContext.request.contextPath}/cap4/uniqueIndexMonitor.do?method=index">唯一字段索引</a></li>
</ul>
</body>
</html>
