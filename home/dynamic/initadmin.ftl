<!DOCTYPE html>
<html lang="${lang}">
<head><meta charset="utf-8"><title>${_T("page.initadmin.title")} - ${appname!}</title></head>
<body>
<h1>${_T("page.initadmin.title")}</h1>
<p>${_T("page.initadmin.text")}</p>
<form method="post" action="${root}/public/api/initadmin">
<label>${_T("field.password")} <input type="password" name="password"></label>
<label>${_T("field.password.repeat")} <input type="password" name="passwordRe"></label>
<button type="submit">${_T("button.save")}</button>
</form>
</body>
</html>
