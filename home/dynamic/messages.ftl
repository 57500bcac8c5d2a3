<#-- the page texts the scripts use, in the request's locale -->
var messages = {
<#list messageKeys() as k>  "${k}": "${_T(k)?js_string}"<#sep>,</#sep>
</#list>};
