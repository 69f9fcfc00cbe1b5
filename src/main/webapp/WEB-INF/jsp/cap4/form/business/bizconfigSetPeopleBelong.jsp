<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>bizconfigSetPeopleBelong</title></head><body>
<h1>bizconfigSetPeopleBelong</h1>
<dl>
<dt>formAdminList</dt><dd id="formAdminList"><c:out value="${formAdminList}"/></dd>
<dt>moduleFlag</dt><dd id="moduleFlag"><c:out value="${moduleFlag}"/></dd>
<dt>isAdmin</dt><dd id="isAdmin"><c:out value="${isAdmin}"/></dd>
<dt>currentAccountId</dt><dd id="currentAccountId"><c:out value="${currentAccountId}"/></dd>
<dt>currAccountName</dt><dd id="currAccountName"><c:out value="${currAccountName}"/></dd>
<dt>ffaccessableAccounts4Tree</dt><dd id="ffaccessableAccounts4Tree"><c:out value="${ffaccessableAccounts4Tree}"/></dd>
</dl>
</body></html>
