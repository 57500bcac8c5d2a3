<!DOCTYPE html>
<html lang="${lang}">
<head><meta charset="utf-8"><title>${_T("page.mobile.title")} - ${appname!}</title></head>
<body>
<h1>${_T("page.mobile.title")}</h1>
<p>${_T("field.server.timezone")}: ${serverTimeZone!}</p>
<ul><#list configNames![] as c><li>${c}</li></#list></ul>
</body>
</html>
