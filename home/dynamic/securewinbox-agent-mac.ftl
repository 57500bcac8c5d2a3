<#-- agent settings for configuration '${configName!}' -->
server=${swbLink!}
config=${configName!}
seedBase=${configSeedBase!}
seedBaseDigest=${configSeedBaseDigest!}
pattern=${effectivePattern!}
patternDigest=${effectivePatternDigest!}
simplePattern=${effectiveSimplePattern!}
patternCharsDigest=${patternCharsDigest!}
onlineConfig=${(onlineConfig!false)?c}
updateDefaultPassword=${(updateDefaultPassword!false)?c}
adminUser=${macAdminUser!}
adminGroup=${macAdminGroup!}
passwordTarget=${macPasswordTarget!}
