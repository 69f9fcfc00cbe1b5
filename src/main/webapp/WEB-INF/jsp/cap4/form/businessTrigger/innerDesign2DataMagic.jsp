<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>innerDesign2DataMagic</title></head><body>
<h1>innerDesign2DataMagic</h1>
<dl>
<dt>currentBizId</dt><dd id="currentBizId"><c:out value="${currentBizId}"/></dd>
<dt>type</dt><dd id="type"><c:out value="${type}"/></dd>
<dt>sourceFormBean</dt><dd id="sourceFormBean"><c:out value="${sourceFormBean.formName}"/></dd>
<dt>sourceFieldList</dt><dd id="sourceFieldList"><c:out value="${sourceFieldList}"/></dd>
<dt>sourceConditionFieldList</dt><dd id="sourceConditionFieldList"><c:out value="${sourceConditionFieldList}"/></dd>
<dt>actionList</dt><dd id="actionList"><c:out value="${actionList}"/></dd>
</dl>
</body></html>
