<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>designHighAuthSlave4CAP4</title></head><body>
<h1>designHighAuthSlave4CAP4</h1>
<dl>
<dt>fb</dt><dd id="fb"><c:out value="${fb}"/></dd>
</dl>
</body></html>
