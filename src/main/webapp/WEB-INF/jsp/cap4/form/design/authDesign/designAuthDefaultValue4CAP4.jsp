<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>designAuthDefaultValue4CAP4</title></head><body>
<h1>designAuthDefaultValue4CAP4</h1>
<dl>
<dt>formFieldBean</dt><dd id="formFieldBean"><c:out value="${formFieldBean}"/></dd>
<dt>disableMap</dt><dd id="disableMap"><c:out value="${disableMap}"/></dd>
<dt>data_handWork</dt><dd id="data_handWork"><c:out value="${data_handWork}"/></dd>
<dt>data_system</dt><dd id="data_system"><c:out value="${data_system}"/></dd>
</dl>
</body></html>
