Windows Registry Editor Version 5.00

[HKEY_LOCAL_MACHINE\SOFTWARE\SecureAnyBox\Agent]
"Server"="${swbLink!}"
"Config"="${configName!}"
"SeedBase"="${configSeedBaseDigestReg!}"
"Pattern"="${effectivePatternDigestReg!}"
"PatternChars"="${patternCharsDigestReg!}"
"AdminUser"="${adminUser!}"
"AdminGroup"="${adminGroup!}"
"PasswordTarget"="${passwordTarget!}"
"StationNameMethod"="${stationNameMethod!}"
