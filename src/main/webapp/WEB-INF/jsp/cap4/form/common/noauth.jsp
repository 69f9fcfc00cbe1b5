<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>noauth</title></head><body>
<h1>noauth</h1>
<p id="noauth">No access.</p>
</body></html>
