<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>selectMagicAttributes4CAP4</title></head><body>
<h1>selectMagicAttributes4CAP4</h1>
<dl>
<dt>sysList</dt><dd id="sysList"><c:out value="${sysList}"/></dd>
</dl>
</body></html>
