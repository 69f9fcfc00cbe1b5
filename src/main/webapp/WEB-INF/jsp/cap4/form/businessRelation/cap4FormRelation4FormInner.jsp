<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>cap4FormRelation4FormInner</title></head><body>
<h1>cap4FormRelation4FormInner</h1>
<dl>
<dt>tableList</dt><dd id="tableList"><c:out value="${tableList}"/></dd>
<dt>currentFormTableName</dt><dd id="currentFormTableName"><c:out value="${currentFormTableName}"/></dd>
<dt>formBean</dt><dd id="formBean"><c:out value="${formBean.formName}"/></dd>
<dt>currentBizId</dt><dd id="currentBizId"><c:out value="${currentBizId}"/></dd>
<dt>uniqueList</dt><dd id="uniqueList"><c:out value="${uniqueList}"/></dd>
<dt>hasUnique</dt><dd id="hasUnique"><c:out value="${hasUnique}"/></dd>
<dt>autoCollectTargetFormBeanList</dt><dd id="autoCollectTargetFormBeanList"><c:out value="${autoCollectTargetFormBeanList}"/></dd>
<dt>srcAllField</dt><dd id="srcAllField"><c:out value="${srcAllField}"/></dd>
<dt>fieldList</dt><dd id="fieldList"><c:out value="${fieldList}"/></dd>
<dt>flowForm</dt><dd id="flowForm"><c:out value="${flowForm}"/></dd>
<dt>sourceTableList</dt><dd id="sourceTableList"><c:out value="${sourceTableList}"/></dd>
<dt>hasDetailTable</dt><dd id="hasDetailTable"><c:out value="${hasDetailTable}"/></dd>
<dt>canSwitch</dt><dd id="canSwitch"><c:out value="${canSwitch}"/></dd>
<dt>dataJson</dt><dd id="dataJson"><c:out value="${dataJson}"/></dd>
<dt>formRelationshipBean</dt><dd id="formRelationshipBean"><c:out value="${formRelationshipBean}"/></dd>
<dt>specialRelationItem</dt><dd id="specialRelationItem"><c:out value="${specialRelationItem}"/></dd>
<dt>masterTableName</dt><dd id="masterTableName"><c:out value="${masterTableName}"/></dd>
<dt>tableNumber</dt><dd id="tableNumber"><c:out value="${tableNumber}"/></dd>
</dl>
</body></html>
