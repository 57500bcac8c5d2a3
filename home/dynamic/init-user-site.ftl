<!DOCTYPE html>
<html lang="${lang}">
<head><meta charset="utf-8"><title>${_T("page.initusersite.title")} - ${appname!}</title></head>
<body>
<h1>${_T("page.initusersite.title")}</h1>
<p><a href="${root}/">${_T("page.initusersite.title")}</a></p>
</body>
</html>
