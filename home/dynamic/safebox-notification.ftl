<html><body>
<p>${_T("mail.safebox.changes")}</p>
<table>
<#list changes as c><tr><td>${c.when?datetime}</td><td>${c.userName!}</td><td>${c.safeBoxName!}</td><td>${c.accountName!}</td><td>${c.destination!}</td><td><#if c.link??><a href="${c.link}">${_T("mail.open")}</a></#if></td></tr>
</#list></table>
<p><a href="${loginLink}">${_T("mail.login")}</a></p>
</body></html>
