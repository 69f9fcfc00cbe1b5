<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>advanceFieldAuthSet4CAP4</title></head><body>
<h1>advanceFieldAuthSet4CAP4</h1>
<dl>
<dt>field</dt><dd id="field"><c:out value="${field}"/></dd>
<dt>textarea</dt><dd id="textarea"><c:out value="${textarea}"/></dd>
<dt>linenumber</dt><dd id="linenumber"><c:out value="${linenumber}"/></dd>
<dt>browse</dt><dd id="browse"><c:out value="${browse}"/></dd>
<dt>add</dt><dd id="add"><c:out value="${add}"/></dd>
<dt>edit</dt><dd id="edit"><c:out value="${edit}"/></dd>
<dt>hide</dt><dd id="hide"><c:out value="${hide}"/></dd>
<dt>isNotNull</dt><dd id="isNotNull"><c:out value="${isNotNull}"/></dd>
<dt>viewType</dt><dd id="viewType"><c:out value="${viewType}"/></dd>
</dl>
</body></html>
