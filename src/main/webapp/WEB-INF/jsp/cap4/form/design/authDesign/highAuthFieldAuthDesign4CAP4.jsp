<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>highAuthFieldAuthDesign4CAP4</title></head><body>
<h1>highAuthFieldAuthDesign4CAP4</h1>
<dl>
<dt>textarea</dt><dd id="textarea"><c:out value="${textarea}"/></dd>
<dt>linenumber</dt><dd id="linenumber"><c:out value="${linenumber}"/></dd>
<dt>flowdealoption</dt><dd id="flowdealoption"><c:out value="${flowdealoption}"/></dd>
<dt>browse</dt><dd id="browse"><c:out value="${browse}"/></dd>
<dt>add</dt><dd id="add"><c:out value="${add}"/></dd>
<dt>edit</dt><dd id="edit"><c:out value="${edit}"/></dd>
<dt>hide</dt><dd id="hide"><c:out value="${hide}"/></dd>
<dt>isNotNull</dt><dd id="isNotNull"><c:out value="${isNotNull}"/></dd>
<dt>fb</dt><dd id="fb"><c:out value="${fb}"/></dd>
<dt>formViewId</dt><dd id="formViewId"><c:out value="${formViewId}"/></dd>
<dt>viewType</dt><dd id="viewType"><c:out value="${viewType}"/></dd>
<dt>authId</dt><dd id="authId"><c:out value="${authId}"/></dd>
<dt>parentId</dt><dd id="parentId"><c:out value="${parentId}"/></dd>
</dl>
</body></html>
