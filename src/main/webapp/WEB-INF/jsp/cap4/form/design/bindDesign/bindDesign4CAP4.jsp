<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>bindDesign4CAP4</title></head><body>
<h1>bindDesign4CAP4</h1>
<dl>
<dt>startOperation</dt><dd id="startOperation"><c:out value="${startOperation}"/></dd>
<dt>nomorlOperation</dt><dd id="nomorlOperation"><c:out value="${nomorlOperation}"/></dd>
<dt>defaultPolicyId</dt><dd id="defaultPolicyId"><c:out value="${defaultPolicyId}"/></dd>
<dt>defaultPolicyName</dt><dd id="defaultPolicyName"><c:out value="${defaultPolicyName}"/></dd>
<dt>project</dt><dd id="project"><c:out value="${project}"/></dd>
<dt>productId</dt><dd id="productId"><c:out value="${productId}"/></dd>
<dt>add</dt><dd id="add"><c:out value="${add}"/></dd>
<dt>browse</dt><dd id="browse"><c:out value="${browse}"/></dd>
<dt>update</dt><dd id="update"><c:out value="${update}"/></dd>
<dt>pcViewList</dt><dd id="pcViewList"><c:out value="${pcViewList}"/></dd>
<dt>phoneViewList</dt><dd id="phoneViewList"><c:out value="${phoneViewList}"/></dd>
<dt>unFlowForm</dt><dd id="unFlowForm"><c:out value="${unFlowForm}"/></dd>
<dt>processesForm</dt><dd id="processesForm"><c:out value="${processesForm}"/></dd>
<dt>logsId</dt><dd id="logsId"><c:out value="${logsId}"/></dd>
<dt>logs</dt><dd id="logs"><c:out value="${logs}"/></dd>
<dt>formBean</dt><dd id="formBean"><c:out value="${formBean}"/></dd>
<dt>redTemplete</dt><dd id="redTemplete"><c:out value="${redTemplete}"/></dd>
</dl>
</body></html>
