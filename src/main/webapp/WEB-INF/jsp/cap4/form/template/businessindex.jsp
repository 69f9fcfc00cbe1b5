<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>businessindex</title></head><body>
<h1>businessindex</h1>
<dl>
<dt>bussId</dt><dd id="bussId"><c:out value="${bussId}"/></dd>
<dt>hasCustomTemplate</dt><dd id="hasCustomTemplate"><c:out value="${hasCustomTemplate}"/></dd>
<dt>useFrame</dt><dd id="useFrame"><c:out value="${useFrame}"/></dd>
<dt>firstTemplateId</dt><dd id="firstTemplateId"><c:out value="${firstTemplateId}"/></dd>
</dl>
</body></html>
