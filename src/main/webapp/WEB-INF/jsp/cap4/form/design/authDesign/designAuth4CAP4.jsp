<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>designAuth4CAP4</title></head><body>
<h1>designAuth4CAP4</h1>
<dl>
<dt>textarea</dt><dd id="textarea"><c:out value="${textarea}"/></dd>
<dt>flowDealOption</dt><dd id="flowDealOption"><c:out value="${flowDealOption}"/></dd>
<dt>linenumber</dt><dd id="linenumber"><c:out value="${linenumber}"/></dd>
<dt>browse</dt><dd id="browse"><c:out value="${browse}"/></dd>
<dt>add</dt><dd id="add"><c:out value="${add}"/></dd>
<dt>edit</dt><dd id="edit"><c:out value="${edit}"/></dd>
<dt>hide</dt><dd id="hide"><c:out value="${hide}"/></dd>
<dt>isNotNull</dt><dd id="isNotNull"><c:out value="${isNotNull}"/></dd>
<dt>formAuthorizationType</dt><dd id="formAuthorizationType"><c:out value="${formAuthorizationType}"/></dd>
<dt>formBean</dt><dd id="formBean"><c:out value="${formBean}"/></dd>
<dt>viewBean</dt><dd id="viewBean"><c:out value="${viewBean}"/></dd>
<dt>formViewId</dt><dd id="formViewId"><c:out value="${formViewId}"/></dd>
<dt>authList</dt><dd id="authList"><c:out value="${authList}"/></dd>
<dt>ffform</dt><dd id="ffform"><c:out value="${ffform}"/></dd>
</dl>
</body></html>
