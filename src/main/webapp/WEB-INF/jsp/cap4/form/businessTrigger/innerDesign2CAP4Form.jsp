<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>innerDesign2CAP4Form</title></head><body>
<h1>innerDesign2CAP4Form</h1>
<dl>
<dt>currentBizId</dt><dd id="currentBizId"><c:out value="${currentBizId}"/></dd>
<dt>targetFormBean</dt><dd id="targetFormBean"><c:out value="${targetFormBean.formName}"/></dd>
<dt>hasUnique</dt><dd id="hasUnique"><c:out value="${hasUnique}"/></dd>
<dt>uniqueFieldList</dt><dd id="uniqueFieldList"><c:out value="${uniqueFieldList}"/></dd>
<dt>targetFieldList</dt><dd id="targetFieldList"><c:out value="${targetFieldList}"/></dd>
<dt>targetConditionFieldList</dt><dd id="targetConditionFieldList"><c:out value="${targetConditionFieldList}"/></dd>
<dt>targetSourceType</dt><dd id="targetSourceType"><c:out value="${targetSourceType}"/></dd>
<dt>type</dt><dd id="type"><c:out value="${type}"/></dd>
<dt>sourceFormBean</dt><dd id="sourceFormBean"><c:out value="${sourceFormBean.formName}"/></dd>
<dt>sourceFieldList</dt><dd id="sourceFieldList"><c:out value="${sourceFieldList}"/></dd>
<dt>sourceConditionFieldList</dt><dd id="sourceConditionFieldList"><c:out value="${sourceConditionFieldList}"/></dd>
<dt>actionList</dt><dd id="actionList"><c:out value="${actionList}"/></dd>
</dl>
</body></html>
