/*
 * Loads administrator settings from a password-protected Config and configures the admin password
 * generator and ticket service from them. initialize reads each value with the given password. A
 * GeneralSecurityException makes it return false. The service counts as initialized once both
 * seedBase and pattern have been found. The password comes either from the scp secure cookie
 * through initializeWithSCPassword or is empty through initializeWithDefaultPassword;
 * setSCPassword writes that cookie.
 */
package cz.drabevex.securewinbox.server.security;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.restlet.SessionSecurity;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.config.SecureWinboxConfig.PasswordTarget;
import cz.drabevex.securewinbox.config.ServerConfigProvider;
import cz.drabevex.securewinbox.passwords.AdminPasswordGeneratorService;
import cz.drabevex.securewinbox.tickets.TicketService;

import java.security.GeneralSecurityException;

import org.restlet.Request;
import org.restlet.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SecureConfigService {

    public static final String SC_PASSWORD_COOKIE = "scp";
    public static final String DEFAULT_ADMIN_USER = "Administrator";
    private static final String DEFAULT_ADMIN_GROUP = "Administrators";
    private static final String DEFAULT_STATION_NAME_METHOD = "netbios";

    private static final Logger log = LoggerFactory.getLogger(SecureConfigService.class);

    private final Config config;
    private final AdminPasswordGeneratorService adminPasswordService;
    private final TicketService ticketService;
    @Autowired
    private SessionSecurity sessionSecurity;
    @Autowired
    private ServerConfigProvider serverConfig;

    /**
     * Set true only in initialize, once seedBase and pattern are both present, and never reset
     * within this class.
     */
    private boolean initialized = false;
    /**
     * These defaults apply until initialize runs; adminGroupName and passwordTarget stay null
     * until then.
     */
    private String stationNameMethod = DEFAULT_STATION_NAME_METHOD;
    private String adminUserName = DEFAULT_ADMIN_USER;
    private PasswordTarget passwordTarget;
    private String adminGroupName;

    public SecureConfigService(Config config, AdminPasswordGeneratorService adminPasswordService, TicketService ticketService) {
        this.config = config;
        this.adminPasswordService = adminPasswordService;
        this.ticketService = ticketService;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean initialize(char[] cfgPassword) {
        try {
            // A get that fails to decrypt throws GeneralSecurityException, which skips the
            // remaining steps, while settings assigned before the failure stay in place.
            String adminUser = config.get("adminUser", cfgPassword);
            String adminGroup = config.get("adminGroup", cfgPassword);

            // Values that ValueUtil.isEmpty reports as empty fall back to the default user and
            // group.
            if(ValueUtil.isEmpty(adminUser)) {
                adminUser = DEFAULT_ADMIN_USER;
            }
            if(ValueUtil.isEmpty(adminGroup)) {
                adminGroup = DEFAULT_ADMIN_GROUP;
            }

            setAdminUserName(adminUser);
            setAdminGroupName(adminGroup);
            setStationNameMethod(config.get("stationNameMethod", cfgPassword));
            setPasswordTarget(config.get("passwordTarget", cfgPassword));
            String seedBase = config.get("seedBase", cfgPassword);
            String pattern = config.get("pattern", cfgPassword);
            // Both values are required; if either is missing the generator is left untouched and
            // initialized keeps its previous value.
            if(seedBase != null && pattern != null) {
                adminPasswordService.setSeedBase(seedBase);
                adminPasswordService.setPattern(pattern);
                initialized = true;
            }
            // Runs even when not initialized, so the tickets password is still read or stored.
            initTicketsPassword(cfgPassword);
            // The isLoaded check keeps repeated initialize calls from loading tickets again.
            if(initialized && !ticketService.isLoaded()) {
                ticketService.load();
            }
        } catch(GeneralSecurityException e) {
            // A failure with the empty default password is expected and traced only; a non-empty
            // password is logged at debug.
            if(cfgPassword.length > 0) {
                if(log.isDebugEnabled()) {
                    log.debug("Failed to decrypt secure config: " + e.getMessage() + " (probably invalid password)");
                }
            } else if(log.isTraceEnabled()) {
                log.trace("Failed to decrypt secure config: " + e.getMessage());
            }
            return false;
        }
        // Returns true also when an earlier call had initialized the service, even if this call
        // found no seedBase.
        return initialized;
    }

    /**
     * A stored ticketsPass is pushed into the ticket service. Otherwise the ticket service's
     * current password is stored under cfgPassword and the server config is saved, and the save
     * runs even if config.set failed.
     */
    private void initTicketsPassword(char[] cfgPassword) throws GeneralSecurityException {
        String ticketsPassword = config.get("ticketsPass", cfgPassword);
        if(ticketsPassword != null) {
            ticketService.setPassword(ticketsPassword);
        } else {
            try {
                config.set("ticketsPass", ticketService.getPassword(), cfgPassword);
            } catch(ConfigValueException e) {
                log.error("Error setting ticketsPass: " + e.getMessage(), e);
            }
            serverConfig.saveConfig();
        }
    }

    private void setPasswordTarget(String passwordTarget) {
        // Case-insensitive match on GROUP; anything else, including null, gives USER.
        if(PasswordTarget.GROUP.name().equalsIgnoreCase(passwordTarget)) {
            this.passwordTarget = PasswordTarget.GROUP;
        } else {
            this.passwordTarget = PasswordTarget.USER;
        }
    }

    public PasswordTarget getPasswordTarget() {
        return passwordTarget;
    }

    private void setAdminUserName(String adminUser) {
        this.adminUserName = adminUser;
    }

    private void setAdminGroupName(String adminGroup) {
        this.adminGroupName = adminGroup;
    }

    public void setPass(char[] oldPassword, char[] newPassword) throws ConfigValueFormatException, ConfigValueException {
        try {
            // GeneralSecurityException is rethrown as an unchecked IllegalStateException, while
            // the Config value exceptions propagate as declared.
            this.config.setPassword(oldPassword, newPassword);
        } catch(GeneralSecurityException e) {
            log.error("Error changing secure config password", e);
            throw new IllegalStateException("Error changing secure config password", e);
        }
    }

    public String getStationNameMethod() {
        return stationNameMethod;
    }

    public void setStationNameMethod(String val) {
        // Accepted case-insensitively and stored in lower case: "FQDN" becomes "fqdn", while null
        // or "dns" becomes "netbios".
        if("sid".equalsIgnoreCase(val) || "fqdn".equalsIgnoreCase(val) || "netbios".equalsIgnoreCase(val)) {
            this.stationNameMethod = val.toLowerCase();
        } else {
            this.stationNameMethod = DEFAULT_STATION_NAME_METHOD;
        }
    }

    public boolean initializeWithSCPassword(Request request) {
        // A null password, from a missing or undecryptable cookie, returns false without calling
        // initialize.
        String password = getSCPassword(request);
        if(password != null) {
            if(this.initialize(password.toCharArray())) {
                return true;
            }
        }

        return false;
    }

    public boolean initializeWithDefaultPassword() {
        return this.initialize("".toCharArray());
    }

    public String getAdminUserName() {
        return adminUserName;
    }

    public String getAdminGroupName() {
        return adminGroupName;
    }

    public String getSCPassword(Request request) {
        String scPassword = null;
        try {
            // Decryption failures are only traced and treated like a missing cookie.
            scPassword = sessionSecurity.getSecureCookie(request, SC_PASSWORD_COOKIE);
        } catch(GeneralSecurityException e) {
            if(log.isTraceEnabled()) {
                log.trace("failed to get scp cookie value: " + e.getMessage());
            }
        }

        return scPassword;
    }

    public void setSCPassword(Response response, String password) {
        try {
            // A failure is only logged, so the caller gets no signal that the cookie was not set.
            sessionSecurity.setSecureCookie(response, SC_PASSWORD_COOKIE, password);
        } catch(GeneralSecurityException e) {
            log.error("Error setting secure-config cookie!", e);
        }
    }
}
