{
<#list messageKeys() as k>  "${k}": "${_T(k)?json_string}"<#sep>,</#sep>
</#list>}
