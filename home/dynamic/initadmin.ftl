<!DOCTYPE html>
<html lang="${lang}">
<head><meta charset="utf-8"><title>${_T("page.initadmin.title")} - ${appname!}</title></head>
<body>
<h1>${_T("page.initadmin.title")}</h1>
<p>${_T("page.initadmin.text")}</p>
<form id="initadmin" method="post" action="${root}/public/api/initadmin">
<label>${_T("field.seccode")} <input name="seccode" value="${((params.code)!)?html}"></label>
<label>${_T("field.password")} <input type="password" name="password_new"></label>
<label>${_T("field.password.repeat")} <input type="password" name="password_repeat"></label>
<button type="submit">${_T("button.save")}</button>
</form>
<script>
// InitAdminResource reads the form as JSON
document.getElementById("initadmin").onsubmit = function (e) {
  e.preventDefault();
  var f = e.target, data = {};
  ["seccode", "password_new", "password_repeat"].forEach(function (n) { data[n] = f.elements[n].value; });
  fetch(f.action, {method: "POST", headers: {"Content-Type": "application/json", "Accept": "application/json"}, body: JSON.stringify(data)})
    .then(function (r) { return r.json(); })
    .then(function (r) { alert(r.msg.map(function (m) { return m.message; }).join("\n")); });
};
</script>
</body>
</html>
