<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Select a service</title></head><body>
<h1>Select a service</h1>
<div id="services"></div>
</body></html>
