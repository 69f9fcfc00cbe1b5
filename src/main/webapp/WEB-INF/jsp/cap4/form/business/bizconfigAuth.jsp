<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>bizconfigAuth</title></head><body>
<h1>bizconfigAuth</h1>
<dl>
<dt>bizConfigId</dt><dd id="bizConfigId"><c:out value="${bizConfigId}"/></dd>
</dl>
</body></html>
