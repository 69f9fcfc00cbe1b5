<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>viewList4SaveAs</title></head><body>
<h1>viewList4SaveAs</h1>
<dl>
<dt>pcViewList</dt><dd id="pcViewList"><c:out value="${pcViewList}"/></dd>
<dt>phoneViewList</dt><dd id="phoneViewList"><c:out value="${phoneViewList}"/></dd>
</dl>
</body></html>
