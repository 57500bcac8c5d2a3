<html><body>
<p>${_T("mail.invitation.text", user, username)}</p>
<p><a href="${link}">${link}</a></p>
<p>${_T("mail.invitation.valid")}: ${date?datetime}</p>
<p><a href="${loginLink}">${_T("mail.login")}</a></p>
</body></html>
