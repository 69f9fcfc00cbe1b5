<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>表单性能分析</title></head>
<body>
<h1>表单性能分析</h1>
<p>基准时间 <c:out value="${currentValue}"/>，SQL时间占比 <c:out value="${currentRatio1}"/>/<c:out value="${currentRatio2}"/>，测试加权 <c:out value="${testWeight}"/>，当前标记 <c:out value="${indexCurrent}"/>，读取基准 <c:out value="${readFunc}"/>，处理基准 <c:out value="${handleFunc}"/></p>
<table border="1">
  <tr><th>时间段</th><th>操作</th><th>类型</th><th>应用</th><th>表单</th><th>方法次数</th><th>方法时间</th><th>SQL次数</th><th>SQL时间</th><th>平均时间</th><th>SQL平均</th><th>达标</th></tr>
  <c:forEach items="${valueList}" var="v">
  <tr><td><c:out value="${v.timeSeg}"/></td><td><c:out value="${v.operate}"/></td><td><c:out value="${v.readOrWrite}"/></td><td><c:out value="${v.appId}"/></td><td><c:out value="${v.formId}"/></td><td><c:out value="${v.funcTotal}"/></td><td><c:out value="${v.funcTimeTotal2}"/></td><td><c:out value="${v.sqlTotal}"/></td><td><c:out value="${v.sqlTimeTotal}"/></td><td><c:out value="${v.funcTimeAvg}"/></td><td><c:out value="${v.sqlTimeAvg}"/></td><td><c:out value="${v.isOk}"/></td></tr>
  </c:forEach>
</table>
</body>
</html>
