<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>showDownloadPage</title></head><body>
<h1>showDownloadPage</h1>
<dl>
<dt>url</dt><dd id="url"><c:out value="${url}"/></dd>
<dt>state</dt><dd id="state"><c:out value="${state}"/></dd>
<dt>fileName</dt><dd id="fileName"><c:out value="${fileName}"/></dd>
</dl>
</body></html>
