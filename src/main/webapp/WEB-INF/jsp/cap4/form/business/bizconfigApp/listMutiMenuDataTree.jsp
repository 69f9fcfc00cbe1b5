<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>listMutiMenuDataTree</title></head><body>
<h1>listMutiMenuDataTree</h1>
<dl>
<dt>queryType</dt><dd id="queryType"><c:out value="${queryType}"/></dd>
<dt>category</dt><dd id="category"><c:out value="${category}"/></dd>
<dt>url</dt><dd id="url"><c:out value="${url}"/></dd>
</dl>
</body></html>
