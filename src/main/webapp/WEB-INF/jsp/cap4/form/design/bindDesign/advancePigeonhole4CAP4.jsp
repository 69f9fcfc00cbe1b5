<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>advancePigeonhole4CAP4</title></head><body>
<h1>advancePigeonhole4CAP4</h1>
<dl>
<dt>formBean</dt><dd id="formBean"><c:out value="${formBean}"/></dd>
<dt>fieldList</dt><dd id="fieldList"><c:out value="${fieldList}"/></dd>
<dt>redTemplete</dt><dd id="redTemplete"><c:out value="${redTemplete}"/></dd>
</dl>
</body></html>
