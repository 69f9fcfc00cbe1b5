<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>bindAuthDesign4CAP4</title></head><body>
<h1>bindAuthDesign4CAP4</h1>
<dl>
<dt>add</dt><dd id="add"><c:out value="${add}"/></dd>
<dt>browse</dt><dd id="browse"><c:out value="${browse}"/></dd>
<dt>update</dt><dd id="update"><c:out value="${update}"/></dd>
<dt>pcViewList</dt><dd id="pcViewList"><c:out value="${pcViewList}"/></dd>
<dt>phoneViewList</dt><dd id="phoneViewList"><c:out value="${phoneViewList}"/></dd>
<dt>formBean</dt><dd id="formBean"><c:out value="${formBean}"/></dd>
</dl>
</body></html>
