<#-- the page texts the scripts use, in the request's locale -->
var messages = {
<#list ["login.title", "page.error.text", "page.unauthorized.text", "button.save", "button.logout"] as k>  "${k}": "${_T(k)?js_string}"<#sep>,</#sep>
</#list>};
