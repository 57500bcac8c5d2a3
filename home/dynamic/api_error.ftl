<#list errorMessages as m>${m.severity}: ${_T(m.message!"")}
</#list>