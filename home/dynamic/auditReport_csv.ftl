"days";"query";"message"
"${reportDays!}";"${(logQuery!"")?replace('"','""')}";"${(logMessage!"")?replace('"','""')}"
<#list logReport![] as r>"${r?string?replace('"','""')}"
</#list>