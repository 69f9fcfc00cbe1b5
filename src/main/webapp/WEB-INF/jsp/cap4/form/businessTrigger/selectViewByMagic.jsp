<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>selectViewByMagic</title></head><body>
<h1>selectViewByMagic</h1>
<dl>
<dt>browse</dt><dd id="browse"><c:out value="${browse}"/></dd>
<dt>pcViewList</dt><dd id="pcViewList"><c:out value="${pcViewList}"/></dd>
<dt>phoneViewList</dt><dd id="phoneViewList"><c:out value="${phoneViewList}"/></dd>
<dt>addAuthList</dt><dd id="addAuthList"><c:out value="${addAuthList}"/></dd>
<dt>editAuthList</dt><dd id="editAuthList"><c:out value="${editAuthList}"/></dd>
<dt>serviceType</dt><dd id="serviceType"><c:out value="${serviceType}"/></dd>
</dl>
</body></html>
