<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Data services</title></head><body>
<h1>Data services</h1>
<p>certificateType: <span id="certificateType"><c:out value="${certificateType}"/></span></p>
<p>toolbarList: <span id="toolbarList"><c:out value="${toolbarList}"/></span></p>
</body></html>
