<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>formListShow</title></head><body>
<h1>formListShow</h1>
<dl>
<dt>formType</dt><dd id="formType"><c:out value="${formType}"/></dd>
<dt>canCreate</dt><dd id="canCreate"><c:out value="${canCreate}"/></dd>
<dt>formTemplateCategorysJson</dt><dd id="formTemplateCategorysJson"><c:out value="${formTemplateCategorysJson}"/></dd>
<dt>catgs</dt><dd id="catgs"><c:out value="${catgs}"/></dd>
<dt>property</dt><dd id="property"><c:out value="${property}"/></dd>
<dt>isAdmin</dt><dd id="isAdmin"><c:out value="${isAdmin}"/></dd>
<dt>formAdmin</dt><dd id="formAdmin"><c:out value="${formAdmin}"/></dd>
<dt>formAdminJson</dt><dd id="formAdminJson"><c:out value="${formAdminJson}"/></dd>
<dt>fftree</dt><dd id="fftree"><c:out value="${fftree}"/></dd>
<dt>formId</dt><dd id="formId"><c:out value="${formId}"/></dd>
<dt>ownerId</dt><dd id="ownerId"><c:out value="${ownerId}"/></dd>
<dt>categoryId</dt><dd id="categoryId"><c:out value="${categoryId}"/></dd>
<dt>state</dt><dd id="state"><c:out value="${state}"/></dd>
<dt>useFlag</dt><dd id="useFlag"><c:out value="${useFlag}"/></dd>
<dt>name</dt><dd id="name"><c:out value="${name}"/></dd>
<dt>orgAccountId</dt><dd id="orgAccountId"><c:out value="${orgAccountId}"/></dd>
<dt>notShowDataSet</dt><dd id="notShowDataSet"><c:out value="${notShowDataSet}"/></dd>
<dt>isAdvanced</dt><dd id="isAdvanced"><c:out value="${isAdvanced}"/></dd>
<dt>currentUserId</dt><dd id="currentUserId"><c:out value="${currentUserId}"/></dd>
</dl>
</body></html>
