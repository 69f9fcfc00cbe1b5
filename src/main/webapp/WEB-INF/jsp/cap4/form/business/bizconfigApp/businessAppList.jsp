<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>businessAppList</title></head><body>
<h1>businessAppList</h1>
<dl>
<dt>currentUserId</dt><dd id="currentUserId"><c:out value="${currentUserId}"/></dd>
<dt>develop</dt><dd id="develop"><c:out value="${develop}"/></dd>
<dt>isAdmin</dt><dd id="isAdmin"><c:out value="${isAdmin}"/></dd>
<dt>isA6pOrNoCapAdvance</dt><dd id="isA6pOrNoCapAdvance"><c:out value="${isA6pOrNoCapAdvance}"/></dd>
</dl>
</body></html>
