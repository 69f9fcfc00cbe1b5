<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>formAdvancedSet</title></head><body>
<h1>formAdvancedSet</h1>
<dl>
<dt>advancedSet</dt><dd id="advancedSet"><c:out value="${advancedSet}"/></dd>
<dt>isFlow</dt><dd id="isFlow"><c:out value="${isFlow}"/></dd>
</dl>
</body></html>
