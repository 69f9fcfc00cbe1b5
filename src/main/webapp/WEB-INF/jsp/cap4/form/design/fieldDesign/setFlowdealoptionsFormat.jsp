<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>setFlowdealoptionsFormat</title></head><body>
<h1>setFlowdealoptionsFormat</h1>
<dl>
<dt>formatStr</dt><dd id="formatStr"><c:out value="${formatStr}"/></dd>
<dt>hasSetted</dt><dd id="hasSetted"><c:out value="${hasSetted}"/></dd>
<dt>opinionTypes</dt><dd id="opinionTypes"><c:out value="${opinionTypes}"/></dd>
</dl>
</body></html>
