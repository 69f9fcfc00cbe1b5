<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>newMutiMenu</title></head><body>
<h1>newMutiMenu</h1>
<dl>
<dt>mutiBusinessMenu</dt><dd id="mutiBusinessMenu"><c:out value="${mutiBusinessMenu.id}"/> <c:out value="${mutiBusinessMenu.name}"/></dd>
<dt>typelist</dt><dd id="typelist"><c:out value="${typelist}"/></dd>
</dl>
</body></html>
