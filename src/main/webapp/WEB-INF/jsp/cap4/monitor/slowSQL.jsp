<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>慢SQL</title></head>
<body>
<h1>慢SQL</h1>
<p>应用慢SQL：ajax.do?managerName=slowSqlService&amp;managerMethod=getAppSlowSqls；表单慢SQL：getFormSlowSqls</p>
</body>
</html>
