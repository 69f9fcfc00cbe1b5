<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Call counts</title></head><body>
<h1>Call counts</h1>
<div id="countDetail"></div>
</body></html>
