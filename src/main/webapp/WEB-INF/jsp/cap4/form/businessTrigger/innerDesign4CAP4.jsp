<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>innerDesign4CAP4</title></head><body>
<h1>innerDesign4CAP4</h1>
<dl>
<dt>currentBizId</dt><dd id="currentBizId"><c:out value="${currentBizId}"/></dd>
<dt>targetFormBeanId</dt><dd id="targetFormBeanId"><c:out value="${targetFormBeanId}"/></dd>
<dt>targetFormName</dt><dd id="targetFormName"><c:out value="${targetFormName}"/></dd>
<dt>targetSourceType</dt><dd id="targetSourceType"><c:out value="${targetSourceType}"/></dd>
<dt>type</dt><dd id="type"><c:out value="${type}"/></dd>
<dt>sourceFormBean</dt><dd id="sourceFormBean"><c:out value="${sourceFormBean.formName}"/></dd>
<dt>targetEventList</dt><dd id="targetEventList"><c:out value="${targetEventList}"/></dd>
<dt>actionList</dt><dd id="actionList"><c:out value="${actionList}"/></dd>
<dt>sendSMS</dt><dd id="sendSMS"><c:out value="${sendSMS}"/></dd>
</dl>
</body></html>
