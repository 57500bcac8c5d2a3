<!DOCTYPE html>
<html lang="${lang}">
<head><meta charset="utf-8"><title>${_T("page.inituser.title")} - ${appname!}</title></head>
<body>
<h1>${_T("page.inituser.title")}</h1>
<p>${_T("page.inituser.text")}</p>
<form method="post" action="${root}/public/api/inituser?code=${(params.code)!}">
<label>${_T("field.password")} <input type="password" name="password_new"></label>
<label>${_T("field.password.repeat")} <input type="password" name="password_repeat"></label>
<button type="submit">${_T("button.save")}</button>
</form>
</body>
</html>
