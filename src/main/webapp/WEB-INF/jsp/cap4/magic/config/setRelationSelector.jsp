<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Relation selector</title></head><body>
<h1>Relation selector</h1>
<div id="relationSelector"></div>
</body></html>
