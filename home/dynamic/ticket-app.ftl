<!DOCTYPE html>
<html lang="${lang}">
<head><meta charset="utf-8"><title>${_T("page.ticket.title")} - ${appname!}</title></head>
<body>
<h1>${_T("page.ticket.title")}</h1>
<p>${_T("field.server.timezone")}: ${serverTimeZone!}</p>
<form method="get" action="${root}/public/api/getPassword">
<label>${_T("field.ticket")} <input name="ticket"></label>
<button type="submit">${_T("button.show")}</button>
</form>
</body>
</html>
