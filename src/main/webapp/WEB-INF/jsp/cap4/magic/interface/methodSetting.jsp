<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Method settings</title></head><body>
<h1>Method settings</h1>
<form id="methodSetting"></form>
</body></html>
