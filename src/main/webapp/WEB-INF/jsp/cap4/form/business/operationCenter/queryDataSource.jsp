<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>queryDataSource</title></head><body>
<h1>queryDataSource</h1>
<dl>
<dt>formList</dt><dd id="formList"><c:out value="${formList}"/></dd>
</dl>
</body></html>
