<#-- agent settings for configuration '${configName!}' -->
server=${swbLink!}
config=${configName!}
seedBase=${seedBaseClient!}
seedBaseDigest=${seedBaseDigest!}
pattern=${effectivePattern!}
patternDigest=${effectivePatternDigest!}
simplePattern=${effectiveSimplePattern!}
patternCharsDigest=${patternCharsDigest!}
onlineConfig=${onlineConfig!}
updateDefaultPassword=${updateDefaultPassword!}
adminUser=${linuxAdminUser!}
adminGroup=${linuxAdminGroup!}
passwordTarget=${linuxPasswordTarget!}
