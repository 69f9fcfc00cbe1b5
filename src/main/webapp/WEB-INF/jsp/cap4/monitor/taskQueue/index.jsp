<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>触发任务队列</title></head>
<body>
<h1>触发任务队列</h1>
<p>任务环：ajax.do?managerName=taskQueueManager&amp;managerMethod=getTaskRingSnapshot；输入队列：getInputQueueTaskInfo；运行中：getRunningTaskInfo</p>
</body>
</html>
