<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>唯一字段索引</title></head>
<body>
<h1>唯一字段索引</h1>
<p>索引：ajax.do?managerName=uniqueIndexService&amp;managerMethod=getIndexList；优化建议：getOptimization</p>
</body>
</html>
