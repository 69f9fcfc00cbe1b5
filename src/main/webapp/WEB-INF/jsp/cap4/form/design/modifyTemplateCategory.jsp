<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>modifyTemplateCategory</title></head><body>
<h1>modifyTemplateCategory</h1>
<dl>
<dt>categoryAuth</dt><dd id="categoryAuth"><c:out value="${categoryAuth}"/></dd>
<dt>id</dt><dd id="id"><c:out value="${id}"/></dd>
<dt>name</dt><dd id="name"><c:out value="${name}"/></dd>
<dt>sort</dt><dd id="sort"><c:out value="${sort}"/></dd>
<dt>description</dt><dd id="description"><c:out value="${description}"/></dd>
<dt>formTemplateCategorys</dt><dd id="formTemplateCategorys"><c:out value="${formTemplateCategorys}"/></dd>
<dt>parentId</dt><dd id="parentId"><c:out value="${parentId}"/></dd>
<dt>categoryType</dt><dd id="categoryType"><c:out value="${categoryType}"/></dd>
</dl>
</body></html>
