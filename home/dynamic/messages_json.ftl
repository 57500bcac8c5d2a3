{
<#list ["login.title", "page.error.text", "page.unauthorized.text", "button.save", "button.logout"] as k>  "${k}": "${_T(k)?json_string}"<#sep>,</#sep>
</#list>}
