<!DOCTYPE html>
<html lang="${lang}">
<head><meta charset="utf-8"><title>${_T("page.notfound.title")} - ${appname!}</title></head>
<body>
<h1>${_T("page.notfound.title")}</h1>
<p>${_T("page.notfound.text")} <code>${((params.page)!page)?html}</code></p>
</body>
</html>
