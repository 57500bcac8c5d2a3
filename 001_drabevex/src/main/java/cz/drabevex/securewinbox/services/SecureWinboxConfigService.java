/*
 * Loads the server's properties configuration into the Spring-provided config bean at startup and
 * handles how it is saved and restored. A staged `configuration.new` file takes priority. Without
 * one, `configuration.properties` is read, restored from the good or previous copy if it is
 * missing, and upgraded step by step from its version up to 10. The `restartFlag`, `newConfig` and
 * `lastError` fields are written while loading and read later by `updateConfig`, `validateConfig`
 * and `isRestartNeeded`. The `restarting` guard allows only one staged save until the next `start`
 * or `stop`. `start` must run first, because it sets the `config` field that every save and status
 * method uses.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.ConfigService;
import cz.drabevex.securewinbox.api.ServerConfigProvider;
import cz.drabevex.securewinbox.api.ServerLifeCycle;
import cz.drabevex.securewinbox.config.SecureWinboxConfig;
import cz.drabevex.securewinbox.config.SecureWinboxConfigV2;
import cz.drabevex.securewinbox.config.SecureWinboxConfigV3;
import cz.drabevex.securewinbox.config.SecureWinboxConfigV4;
import cz.drabevex.securewinbox.config.enums.SyncUsersKShieldMode;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.ex.AppConfigStartException;
import cz.drabevex.securewinbox.ex.AppRuntimeException;
import cz.drabevex.securewinbox.ldap.LDAPServerType;
import cz.drabevex.securewinbox.utils.NetUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class SecureWinboxConfigService implements ServerConfigProvider, ConfigService, ServerLifeCycle {
    private static final Logger log = LoggerFactory.getLogger(SecureWinboxConfigService.class);
    
    /**
     * Version numbers used as the fall-through cases of `loadAndUpgradeConfig`; a file at version
     * N runs every upgrade step from N through 9.
     */
    private static final int CONFIG_V1 = 1;
    private static final int CONFIG_V2 = 2;
	private static final int CONFIG_V3 = 3;
    private static final int CONFIG_V4 = 4;
    private static final int CONFIG_V5 = 5;
    private static final int CONFIG_V6 = 6;
    private static final int CONFIG_V7 = 7;
    private static final int CONFIG_V8 = 8;
    private static final int CONFIG_V9 = 9;    
    private static final int CONFIG_V10 = 10;    
    
    /**
     * Files at any lower version are upgraded on load, and `saveNewConfig` stamps this value into
     * the staged file.
     */
    private static final int CONFIG_CURRENT_VERSION = CONFIG_V10;
    
    @Autowired
    private ApplicationContext spring;    
    @Autowired
    private DomainService domainService;
    
    private SecureWinboxConfig config;
    private final FilePathProvider filePathProvider;
    
    /**
     * True when the in-memory config differs from `configuration.properties` on disk, either
     * because a staged file was applied or because an upgrade changed the version; `updateConfig`
     * then rewrites the file.
     */
    private boolean newConfig = false;
    /**
     * Set only when a staged file was applied during load, and reported by `isRestartNeeded`.
     */
    private boolean restartFlag = false;
    private boolean running = false;
    /**
     * Holds the exception from the last failed `start`; while it is set, `validateConfig` returns
     * false and `isRestartNeeded` returns true.
     */
    private Exception lastError;
    
    /**
     * Set by `saveNewConfig` and cleared only by `start` (in its finally block) or `stop`, so a
     * second staged save between restarts is refused.
     */
    private final AtomicBoolean restarting = new AtomicBoolean(false);
    
    public SecureWinboxConfigService(FilePathProvider filePathProvider) {
        this.filePathProvider = filePathProvider;
    }    

    @Override
    public void saveNewConfig() {
        // `compareAndSet` lets exactly one caller win; any later caller throws until the flag is
        // reset by `start` or `stop`.
        if (restarting.compareAndSet(false, true)) {
            updateVersion();
            // The staged file is picked up by `tryLoadNewConfig` on the next `start`, which then
            // rotates the current file to `configuration.prev`.
            config.save(filePathProvider.getPath("configuration.new"));   
        } else {
            throw new AppRuntimeException("Another configuration change is already in progress");
        }
    }

    @Override
    public void saveConfig() {
        // Writes the live file directly and clears the modified mark, with no version stamp and no
        // restart guard.
        config.save(filePathProvider.getPath("configuration.properties"));
        config.setModified(false);
    }

    @Override
    public Config getServerConfig() {
        return config;
    }

    /**
     * Fetches and starts the config bean before loading into it. On an `IOException` or
     * `ConfigValueException` it records `lastError`, leaves `running` false and rethrows wrapped
     * in `AppConfigStartException`; the restart guard is cleared on both paths.
     */
    public void start() {
        config = spring.getBean(SecureWinboxConfig.class);        
        config.start();
        try {
            loadServerConfig();
            lastError = null;
            running = true;
        } catch (IOException | ConfigValueException e) {
            // The full stack trace is attached only when debug logging is on, although the entry
            // is still logged at warn level.
            if (log.isDebugEnabled()) {
                log.warn("failed load configuration", e);
            } else {
                log.warn("failed load configuration: " + e.getMessage());
            }
            lastError = e;
            throw new AppConfigStartException(e);
        } finally {
            restarting.set(false);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public int getPhase() {
        return Integer.MIN_VALUE;
    }

    @Override
    public void stop() {
        restarting.set(false);
        running = false;
    }    

    /**
     * Either applies a staged file with its backup rotation, or reads the current file and runs it
     * through the upgrade chain.
     */
    private void loadServerConfig() throws IOException, ConfigValueException {
        // Reset first so a value from an earlier load cannot carry over.
        newConfig = false; 
        boolean newConfigLoaded = tryLoadNewConfig();
        if (newConfigLoaded) {
            handleNewConfigBackup();
        } else {
            File cc = new File(filePathProvider.getPath("configuration.properties"));
			recoverConfigIfNeeded(cc);
			Properties configProperties = loadConfigProperties(cc);			
            int version = loadConfigVersion(configProperties);						
            loadAndUpgradeConfig(version, configProperties);
            // Compares the loaded version with the one read from disk. For example, a file at
            // version 8 loads as 10, so `newConfig` becomes true; a missing file reads as version
            // 1 and also ends up true.
            newConfig = config.getInt("configVersion") != version;
        }
    }
	
    /**
     * A missing `configVersion` key is treated as version 1. A non-numeric value throws
     * `NumberFormatException`, which `start` does not catch as a config error.
     */
    private int loadConfigVersion(Properties configProperties) {
        String ver = configProperties.getProperty("configVersion");
        if (ver != null) {
            return Integer.parseInt(ver);
        } else {
            return CONFIG_V1;
        }
    }

    /**
     * A missing file gives empty Properties rather than an error, so `loadAndUpgradeConfig`
     * upgrades pure defaults from version 1.
     */
    private Properties loadConfigProperties(File cc) throws IOException {
        Properties configProperties = new Properties();
		try (InputStreamReader isr = new InputStreamReader(new FileInputStream(cc), StandardCharsets.UTF_8)) {
            configProperties.load(isr);
        } catch (FileNotFoundException e) {
            log.debug("Configuration file {} not found!", cc.getAbsoluteFile());
        }
        return configProperties;
    }
	
	/**
	 * Runs only when the current file is absent, and clears `restartFlag` in every case.
	 */
	private void recoverConfigIfNeeded(File cc) {
        if (!cc.exists()) {
            log.info("Configuration file '{}' doesn't exist -> try last good configuration.", cc.getAbsolutePath());
            File gc = new File(filePathProvider.getPath("configuration.good"));
            File pc = new File(filePathProvider.getPath("configuration.prev"));
            // The good copy written by `updateConfig` is preferred over the previous copy rotated
            // aside by `handleNewConfigBackup`; with neither present, loading proceeds from an
            // empty file.
            if (gc.exists()) {
                log.debug("Found '{}' -> use it.", gc.getAbsolutePath());
                tryDelete(cc);
                tryRename(gc, cc);
            } else if (pc.exists()) {
                log.debug("Found '{}' -> use it.", pc.getAbsolutePath());
                tryDelete(cc);
                tryRename(pc, cc);
            }
        }
        restartFlag = false;
	}
	
    /**
     * Runs after the staged file is already loaded into `config`. It does not write
     * `configuration.properties`; setting `newConfig` makes the later `updateConfig` do that.
     */
    private void handleNewConfigBackup() {
        log.debug("Found updated configuration file (configuration.new) -> loading ...");
        File nc = new File(filePathProvider.getPath("configuration.new"));
        File cc = new File(filePathProvider.getPath("configuration.properties"));
        File pc = new File(filePathProvider.getPath("configuration.prev"));
        // The current file is rotated to `configuration.prev` only if it exists, so an older prev
        // copy survives when there is nothing to replace it.
        if (cc.exists()) {
            tryDelete(pc);
            tryRename(cc, pc);
        }
        tryDelete(nc);
        restartFlag = true;
        newConfig = true;
    }
    
    private boolean isCurrentVersion() {
        return config.getInt("configVersion") == CONFIG_CURRENT_VERSION;
    }
    
    /**
     * A failure is logged rather than thrown, so `saveNewConfig` still writes the staged file.
     */
    private void updateVersion() {
        try {
            config.set("configVersion", Integer.toString(CONFIG_CURRENT_VERSION));
        } catch (ConfigValueException e) {
            log.error("Failed to set " + e.getKey() + "!", e);
        }
    }
    
    /**
     * Always refreshes `configuration.good`, which later recovery and revert steps fall back to.
     * The live file is rewritten only when the loaded config came from a staged or upgraded
     * source.
     */
    @Override
    public void updateConfig() {
        config.save(filePathProvider.getPath("configuration.good"));
        
        if (newConfig) {
            config.save(filePathProvider.getPath("configuration.properties"));
            config.setModified(false);
            newConfig = false;
        }
    }     
    
    @Override
    public void revertConfig() throws Exception {
        File cc = new File(filePathProvider.getPath("configuration.properties"));
		File gc = new File(filePathProvider.getPath("configuration.good"));
        if (gc.exists()) {
            tryDelete(cc);
            tryRename(gc, cc);            
        }
        restartFlag = false;
        newConfig = false;
    }

    @Override
    public boolean validateConfig() {
        // A failed start makes this false even when the config bean itself validates.
        return lastError == null && config.validate();
    }

    @Override
    public boolean isRestartNeeded() {
        return restartFlag || lastError != null;
    }     
    
    /**
     * A failed rename or delete is only logged; callers continue as if it had succeeded.
     */
    private void tryRename(File src, File tgt) {
        if (!src.renameTo(tgt)) {
            log.error("Failed to rename '" + src.getAbsolutePath() + "' to '" + tgt.getAbsolutePath() + "'!");
        }
    }
	
	/**
	 * Returns the result of loading the staged path. A `ConfigValueException` is rethrown when the
	 * config reports the current version; otherwise the staged file is deleted and false is
	 * returned, so loading falls back to `configuration.properties`.
	 */
	private boolean tryLoadNewConfig() throws IOException, ConfigValueException {
        boolean newConfigLoaded = false;
        try {
            newConfigLoaded = config.load(filePathProvider.getPath("configuration.new"));
        } catch (ConfigValueException e) {
            if (isCurrentVersion()) {
				throw e;
            } else {
                log.error("Invalid version of configuration.new file found -> deleting");
                File nc = new File(filePathProvider.getPath("configuration.new"));
                tryDelete(nc);
            }
        }
        return newConfigLoaded;
	}

    private void tryDelete(File file) {
        if (!file.delete()) {
            log.error("Failed to delete '" + file.getAbsolutePath() + "'!");
        }
    }    
    
    /**
     * The cases deliberately have no break. For example, version 7 runs `upgradeFromV7`, then
     * `upgradeFromV8` and `upgradeFromV9`, and stops at the version 10 break. Any value outside 1
     * to 10 throws before anything is loaded.
     */
    private void loadAndUpgradeConfig(int version, Properties properties) throws ConfigValueException, IOException {
        Properties configProps = properties;
        switch(version) {
            case CONFIG_V1: configProps = upgradeFromV1(configProps);
            case CONFIG_V2: configProps = upgradeFromV2(configProps);
            case CONFIG_V3: configProps = upgradeFromV3(configProps);
            case CONFIG_V4: configProps = upgradeFromV4(configProps);
            case CONFIG_V5: configProps = upgradeFromV5(configProps);
            case CONFIG_V6: configProps = upgradeFromV6(configProps);
            case CONFIG_V7: configProps = upgradeFromV7(configProps);
            case CONFIG_V8: configProps = upgradeFromV8(configProps);
            case CONFIG_V9: configProps = upgradeFromV9(configProps);
            case CONFIG_V10: break;
            default: {
                throw new ConfigValueException("configVersion", "Invalid configVersion value! Expected value 1 - " + CONFIG_V10, 
                    "Invalid configVersion value! Expected value 1 - " + CONFIG_V10);
            }
        }
        // Only the fully upgraded properties reach the live config bean.
        config.load(configProps);
    }

    /**
     * When the keys directory is missing it is simply created. Otherwise every file whose name
     * matches `*.*` is moved into a `httpsKeystore` subdirectory, and a name that already exists
     * there is logged and left in place.
     */
    private void updateHttpsKeystoresIfNeeded() throws IOException {
        Path keysPath = Paths.get(filePathProvider.getPath("keys"));
        if (!Files.exists(keysPath)) {
            Files.createDirectory(keysPath); 
        } else {
            Path newKeystorePath = keysPath.resolve("httpsKeystore");            
            try (DirectoryStream<Path> files = Files.newDirectoryStream(keysPath, "*.*")) {
                for (Path file : files) {
                    // The subdirectory is created lazily, only once a matching file is found.
                    if (!Files.exists(newKeystorePath)) {
                        Files.createDirectory(newKeystorePath);
                    }
                    try {
                        Files.move(file, newKeystorePath.resolve(file.getFileName()));
                    } catch (FileAlreadyExistsException e) {
                        log.warn("Cannot move keystore or saved values to new location - file already exists: " + e.getFile());
                    }
                }
            }
        }
    }

    /**
     * Upgrade configuration from version 1 to version 2
     */
    public Properties upgradeFromV1(Properties v1props) throws ConfigValueException {
        // The v1 properties are read through the v2 schema so that `copyValidProperties` can drop
        // keys that v2 no longer knows.
        SecureWinboxConfigV2 v1cfg = new SecureWinboxConfigV2(filePathProvider, v1props);
        SecureWinboxConfigV2 v2cfg = new SecureWinboxConfigV2(filePathProvider);
        Properties v2props = copyValidProperties(v2cfg, v1cfg);
        int ldapPort = v1cfg.getInt("ldapPort");
        // Port 636 forces `ldapSSL` to true; for any other port `ldapSSL` keeps whatever value was
        // copied or defaulted.
        if (ldapPort == 636) {
            v2props.put("ldapSSL", "true");
            log.info("ldapPort = 636 => seting ldapSSL to : true");
        } else {
            log.info("ldapPort = " + ldapPort + " => seting ldapSSL to : false");
        }
        v2cfg.load(v2props);
        // The version is stamped so the output of `makeProperties` feeds the next step as a v2
        // file.
        v2cfg.set("configVersion", Integer.toString(CONFIG_V2));
        return v2cfg.makeProperties();
    }

    /**
     * Upgrade configuration from version 2 to version 3
     */
    private Properties upgradeFromV2(Properties v2props) throws ConfigValueException {
        SecureWinboxConfigV2 v2cfg = new SecureWinboxConfigV2(filePathProvider, v2props);
        SecureWinboxConfigV3 v3config = new SecureWinboxConfigV3(filePathProvider);        
        Properties v3props = copyValidProperties(v3config, v2cfg);
        // Renames the two wstrust keys to their kshield equivalents by copying the old values.
        v3props.put("kshieldAuthenticationMode", v2cfg.get("wstrustAuthenticationMode"));
        v3props.put("kshieldServerURL", v2cfg.get("wstrustServerURL"));
        v3config.load(v3props);
        
        // A single LDAP server from the flat v2 keys becomes one instance of the `ldap` section,
        // built from a template that matches the detected server type.
        if (v2cfg.getBoolean("enableLDAPAuth") ) {
            //transfer ldap configuration values to connector
            String host = v2cfg.get("ldapHost"); 
            int port = v2cfg.getInt("ldapPort"); 
            boolean ssl = v2cfg.getBoolean("ldapSSL");
            String swbMgrFDN = v2cfg.get("SecureWinBoxMgrFDN");
            LDAPServerType serverType = LDAPServerType.EDIR;
            // The server type is guessed from the manager DN. For example,
            // `cn=mgr,DC=corp,DC=local` lowercases to contain `,dc=` and is treated as AD; any DN
            // without it is treated as eDirectory.
            if (swbMgrFDN.toLowerCase().contains(",dc=")) {
                serverType = LDAPServerType.AD;
            }
            ConfigSection cs;
            if (serverType == LDAPServerType.AD) {
                cs = v3config.newSectionFromTemplate("ldap", "AD");    
            } else {
                cs = v3config.newSectionFromTemplate("ldap", "eDirectory"); 
            }
            Map<String, Object> vals = new HashMap<>();
            // Stores a quoted JSON object string. For host h, port 389 and no SSL it yields
            // `"{\"host\":\"h\",\"port\":\"389\",\"ssl\":false}"`, with the port quoted as a
            // string and ssl left as a bare boolean.
            vals.put("ldapServers", "\"{\\\"host\\\":\\\""+host+"\\\",\\\"port\\\":\\\""+port+"\\\",\\\"ssl\\\":"+ssl+"}\"");
            vals.put("mgrUser", swbMgrFDN);
            vals.put("mgrPassword", v2cfg.get("SecureWinBoxMgrPassword"));
            vals.put("userIdAttribute", v2cfg.get("userIdAttribute") );
            vals.put("searchBase", v2cfg.get("searchBase") );
            vals.put("ldapConnectionPoolSize", v2cfg.getInt("ldapConnectionPoolSize"));
            if (serverType == LDAPServerType.AD) {
                // The GUID attribute name depends on the server type: `objectGUID` for AD and
                // `GUID` for eDirectory.
                vals.put("guidAttribute", "objectGUID");
                vals.put("ldapServerType", LDAPServerType.AD.name());
            } else {
                vals.put("guidAttribute", "GUID");
                vals.put("ldapServerType", LDAPServerType.EDIR.name());
            }
            // The `Messages` object is created inline, so any messages from `set` are not
            // inspected.
            cs.set(new ConfigValues(v3config, vals), new Messages());
        }
        
        v3config.set("configVersion", Integer.toString(CONFIG_V3));
        return v3config.makeProperties();
    }
	
    /**
     * Upgrade configuration from version 3 to version 4
     */
	private Properties upgradeFromV3(Properties v3props) throws ConfigValueException, IOException {
        //move keystores to new location
        updateHttpsKeystoresIfNeeded();
        
        // The keystore move above runs before the properties change, so the file layout and the
        // version advance together.
        SecureWinboxConfigV4 v4config = new SecureWinboxConfigV4(filePathProvider);
        // The configuration properties are cleared first so that only the copied v3 values are
        // loaded.
        v4config.getConfigProperties().clear();
        // Works on a copy so that `v3props` still holds the six keys read below after they are
        // removed from the top level.
        Properties v4props = copyProperties(v3props);
        v4props.remove("pattern");
        v4props.remove("seedBase");
        v4props.remove("passwordTarget");
        v4props.remove("adminUser");
        v4props.remove("adminGroup");
        v4props.remove("stationNameMethod");
        v4config.load(v4props);
        
        // The former top-level values move into a DEFAULT `swb` section, and the Linux and Mac
        // variants are seeded from the same Windows-wide values.
        ConfigSection cs = v4config.newSectionFromTemplate("swb", "DEFAULT");
        cs.set("pattern", (String)v3props.get("pattern"));
        cs.set("seedBase", (String)v3props.get("seedBase"));
        cs.set("passwordTarget", (String)v3props.get("passwordTarget"));
        cs.set("adminUser", (String)v3props.get("adminUser"));
        cs.set("adminGroup", (String)v3props.get("adminGroup"));
        cs.set("stationNameMethod", (String)v3props.get("stationNameMethod"));
        cs.set("linuxPasswordTarget", (String)v3props.get("passwordTarget"));
        cs.set("linuxAdminUser", (String)v3props.get("adminUser"));
        cs.set("linuxAdminGroup", (String)v3props.get("adminGroup"));
        cs.set("macPasswordTarget", (String)v3props.get("passwordTarget"));
        cs.set("macAdminUser", (String)v3props.get("adminUser"));
        cs.set("macAdminGroup", (String)v3props.get("adminGroup"));
        v4config.set("configVersion", Integer.toString(CONFIG_V4));
        return v4config.makeProperties();
    }
	
    /**
     * Turns on all four platform flags for every listed `swb` section, skipping blank names. Keys
     * follow `swb_<name>_<flag>`; for example, section DEFAULT gets `swb_DEFAULT_windowsPlatform`.
     */
    private Properties upgradeFromV4(Properties v4props) {
        String swbSectionInstancesKey = "swb_instances";
        String swbSectionPrefix = "swb_";
        List<String> swbSections = Multivalue.parse(v4props.getProperty(swbSectionInstancesKey, null), ',');
        for (String sectionKey : swbSections) {
            if (ValueUtil.isBlank(sectionKey)) {
                continue;
            }
            String prefix = swbSectionPrefix + sectionKey + "_";
            v4props.setProperty(prefix + "windowsPlatform", "true");
            v4props.setProperty(prefix + "linuxPlatform", "true");
            v4props.setProperty(prefix + "macPlatform", "true");
            v4props.setProperty(prefix + "ldapPlatform", "true");
        }
        
        v4props.setProperty("configVersion", Integer.toString(CONFIG_V5));
        return v4props;
    }    

	private Properties upgradeFromV5(Properties v5props) {
        // Only a value of true, in any letter case, switches the sync-user mode to KSHIELD; a
        // false or missing value leaves `syncUsersAuthMode` as it is.
        String disableLoginForSyncUsers = v5props.getProperty("disableLoginForSyncUsers", "false");
        if ("true".equalsIgnoreCase(disableLoginForSyncUsers)) {
            v5props.setProperty("syncUsersAuthMode", SyncUsersKShieldMode.KSHIELD.name());
        }        
        v5props.setProperty("configVersion", Integer.toString(CONFIG_V6));
        return v5props;
    }    

    /**
     * Repeats the v5 sync-user mapping, then replaces each LDAP section's domain name with its
     * database id via `DomainService`. An unknown name becomes an empty string and is logged as a
     * warning.
     */
    private Properties upgradeFromV6(Properties v6props) {
        //transfer domain name to domain id in ldap connectors
        String disableLoginForSyncUsers = v6props.getProperty("disableLoginForSyncUsers", "false");
        if ("true".equalsIgnoreCase(disableLoginForSyncUsers)) {
            v6props.setProperty("syncUsersAuthMode", SyncUsersKShieldMode.KSHIELD.name());
        }
        
        String ldapSectionInstancesKey = "ldap_instances";
        String ldapSectionPrefix = "ldap_";
        List<String> ldapSections = Multivalue.parse(v6props.getProperty(ldapSectionInstancesKey, null), ',');
        for (String sectionKey : ldapSections) {
            if (ValueUtil.isBlank(sectionKey)) {
                continue;
            }
            String prefix = ldapSectionPrefix + sectionKey + "_";
            String domainName = v6props.getProperty(prefix + "domain");
            Domain domain = domainService.get(domainName);
            if (domain != null) {
                v6props.setProperty(prefix + "domain", domain.getId().toString());
            } else {
                log.warn("Cannot find domain for name '{}' in ldap connector '{}'", domainName, sectionKey);
                v6props.setProperty(prefix + "domain", "");
            }
        }
        
        v6props.setProperty("configVersion", Integer.toString(CONFIG_V7));
        return v6props;
    }    


    private Properties upgradeFromV7(Properties v7props) {
        String swbSectionInstancesKey = "swb_instances";
        String swbSectionPrefix = "swb_";
        List<String> swbSections = Multivalue.parse(v7props.getProperty(swbSectionInstancesKey, null), ',');
        for (String sectionKey : swbSections) {
            if (ValueUtil.isBlank(sectionKey)) {
                continue;
            }
            String prefix = swbSectionPrefix + sectionKey + "_";
            // Only a missing `seedBaseVersion` is set, to 1; a value that is already present is
            // kept.
            String seedBaseVersion = v7props.getProperty(prefix + "seedBaseVersion");
            if (seedBaseVersion == null) {
                //set old default value
                v7props.setProperty(prefix + "seedBaseVersion", "1");
            }
        }
        
        v7props.setProperty("configVersion", Integer.toString(CONFIG_V8));
        return v7props;
    }   


    private Properties upgradeFromV8(Properties v8props) {
        // Copies `notifyOnlyToOwner` into `notifyOnlyToWatchers`, defaulting to true, and leaves
        // the old key in place.
        v8props.setProperty("notifyOnlyToWatchers", v8props.getProperty("notifyOnlyToOwner", "true"));
        v8props.setProperty("configVersion", Integer.toString(CONFIG_V9));
        return v8props;
    }


    private Properties upgradeFromV9(Properties v9props) {
        String regAddress = v9props.getProperty("regHost", "0.0.0.0");
        if (NetUtils.isLocalhost(regAddress)) {
            v9props.setProperty("regAddress", "127.0.0.1");
            v9props.setProperty("regHostnames", "localhost");
        } else {
            v9props.setProperty("regAddress", regAddress);
        }
        v9props.remove("regHost");
        
        // `webAddress` is rewritten only when it is a localhost form; any other value stays
        // unchanged.
        String webAddress = v9props.getProperty("webAddress", "0.0.0.0");
        if (NetUtils.isLocalhost(webAddress)) {
            v9props.setProperty("webAddress", "127.0.0.1");
            v9props.setProperty("webHostnames", "localhost");
        }
        
        String swbSectionInstancesKey = "swb_instances";
        // Each non-blank `swb` section name has its domain assignments reconciled in the database
        // and in `configDomains`.
        Multivalue.parse(v9props.getProperty(swbSectionInstancesKey, null), ',')
            .stream()
            .filter(ValueUtil::isNotBlank)
            .forEach(configName -> updatePermittedConfigs(configName, v9props));
        
        v9props.setProperty("configVersion", Integer.toString(CONFIG_V10));
        return v9props;
    }

    /**
     * With several domains, every one is listed in `configDomains` and then all but the
     * highest-priority domain lose the agent config in the database. With none, the config is
     * assigned to the system domain. With exactly one, nothing changes.
     */
    private void updatePermittedConfigs(String configName, Properties v9props) {
        List<Domain> domains = domainService.listConfigDomains(configName);
        if (domains.size() > 1) {
            domains.forEach(domain -> addDomainToConfig(configName, domain, v9props));
            
            // Sorting by priority puts the kept domain first, and `skip(1)` protects it from
            // deletion.
            domains.stream()
                .sorted(this::compareDomainPriority)
                .skip(1)
                .forEach(domain -> domainService.deleteAgentConfig(domain.getId(), configName));
        } else {
            if (domains.isEmpty()) {
                domainService.addAgentConfig(domainService.getSystemDomainId(), configName);
            }
        }
    }

    /**
     * The system domain always sorts first. Otherwise a domain whose visible set contains the
     * other ranks higher. For example, if A sees B and B does not see A, `compare(A,B)` returns -1
     * and `compare(B,A)` returns 1, so A comes first; when neither sees the other the result is 0.
     */
    private int compareDomainPriority(Domain domain1, Domain domain2) {
        if (domainService.isSystemDomain(domain1.getId())) {
            return -1;
        } else if (domainService.isSystemDomain(domain2.getId())) {
            return 1;
        }
        if (ValueUtil.isEqual(domain1.getId(), domain2.getId())) {
            return 0;
        }
        
        DomainSet visible1 = domainService.getVisibleDomainSet(domain1.getId());
        if (visible1 != null && !visible1.contains(domain2.getId())) {
            DomainSet visible2 = domainService.getVisibleDomainSet(domain2.getId());
            if (visible2 != null && !visible2.contains(domain1.getId())) {
                //no priority
                return 0;
            }
            //domain2 has higher priority
            return 1;
        }
        //domain1 has higher priority
        return -1;
    }   

    /**
     * Appends to any existing comma-separated `configDomains` value, so successive calls for the
     * same config accumulate one entry per domain.
     */
    private void addDomainToConfig(String configName, Domain domain, Properties v9props) {
        String swbSectionPrefix = "swb_";
        String prefix = swbSectionPrefix + configName + "_";
        String domains = v9props.getProperty(prefix + "configDomains");
        List<String> newDomains;
        if (ValueUtil.isNotBlank(domains)) {
            newDomains = Multivalue.parse(domains, ',');
        } else {
            newDomains = new ArrayList<>(1);
        }
        newDomains.add(formatDomain(domain));
        v9props.setProperty(prefix + "configDomains", Multivalue.make(newDomains, ','));
    }

    /**
     * Builds a JSON object with the domain name under `label` and the domain id under `value`.
     */
    private String formatDomain(Domain domain) {
        return JsonUtils.object()
            .add("label", domain.getName())
            .add("value", domain.getId())
            .toString();
    }          

    /**
     * Create copy of original config properties and removes all props, which is not in given config object.
     */
    private static Properties copyValidProperties(Config config, Config origConfig) {
        // Returns a fresh Properties object holding only the original keys that the target schema
        // defines; each dropped key is logged, and `origConfig` is not modified.
        Properties props = new Properties();
        Properties origProps = origConfig.getOriginalConfigProperties();

        for(Map.Entry<Object, Object> entry: origProps.entrySet()) {
            String key = (String)entry.getKey();
            ConfigValue val = config.getValue(key);
            if (val != null) {
                props.put(key, entry.getValue());
            } else {
                log.info("upgrade: " + key);
            }
        }
        return props;
    }
        
    /**
     * A shallow copy, so later `remove` calls do not touch the caller's Properties.
     */
    private static Properties copyProperties(Properties origProps) {
        Properties props = new Properties();
        props.putAll(origProps);
        return props;
    }    
}
