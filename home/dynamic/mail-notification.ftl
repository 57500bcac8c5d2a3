<html><body>
<h2>${title!}</h2>
<p>${message!}</p>
</body></html>
