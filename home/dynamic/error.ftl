<!DOCTYPE html>
<html lang="${lang}">
<head><meta charset="utf-8"><title>${_T("page.error.title")} - ${appname!}</title></head>
<body>
<h1>${_T("page.error.title")}</h1>
<p>${_T("page.error.text")}</p>
<#if errorMessages??><ul class="messages"><#list errorMessages as m><li class="${m.severity?lower_case}">${_T(m.message!"")}</li></#list></ul></#if>
</body>
</html>
