/*
 * Keeps the admin settings that are read from a password-encrypted Config, and whether the service
 * counts as configured. checkPassword with a char array decrypts each value with the given
 * password, applies defaults, and passes seedBase and pattern to the admin password generator and
 * the tickets password to the ticket service. It marks the service configured when both seedBase
 * and pattern are present. The Request overload takes the password from the "scp" secure cookie
 * and delegates. The getters return whatever the latest read set, so they hold defaults or null
 * until checkPassword has run.
 */
package cz.drabevex.securewinbox.config;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.restlet.SessionSecurity;
import cz.drabevex.securewinbox.passwords.AdminPasswordGeneratorService;
import cz.drabevex.securewinbox.server.SecureWinboxServiceLocator;
import cz.drabevex.securewinbox.tickets.TicketService;

import java.security.GeneralSecurityException;

import org.restlet.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureConfigService {

  public final static String DEFAULT_ADMIN_USER = "Administrator";
  private final static String DEFAULT_ADMIN_GROUP = "Administrators";
  private final static String DEFAULT_STATION_NAME_METHOD = "netbios";

  private final static Logger log = LoggerFactory.getLogger(SecureConfigService.class);

  private final AdminPasswordGeneratorService adminPasswordService;

  /**
   * Becomes true through checkPassword finding seedBase and pattern, or through a direct
   * setConfigured(true) call.
   */
  private boolean configured = false;
  /**
   * setStationNameMethod keeps this to one of sid, fqdn or netbios.
   */
  private String stationNameMethod = DEFAULT_STATION_NAME_METHOD;
  TicketService ticketService;

  private Config config;
  private String adminUserName = DEFAULT_ADMIN_USER;
  /**
   * Null until checkPassword reaches setPasswordTarget, then GROUP or USER.
   */
  private SecureWinboxConfig.PasswordTarget passwordTarget;
  private String adminGroupName;

  public SecureConfigService(Config config, AdminPasswordGeneratorService adminPasswordService, TicketService ticketService) {
    this.config = config;
    this.adminPasswordService = adminPasswordService;
    this.ticketService = ticketService;

  }

  public boolean isConfigured() {
    return configured;
  }

  /**
   * Tickets are loaded only when the service becomes configured and is not loaded yet, so repeated
   * calls do not reload them.
   */
  public void setConfigured(boolean b) {
    configured = b;
    if (configured && !ticketService.isLoaded()) {
      ticketService.load();
    }
  }

  /**
   * Values are read and stored one by one. If a later read throws, settings stored by earlier
   * reads in the same call keep their new values.
   */
  public boolean checkPassword(char[] cfgPassword) {

    boolean ret = false;

    try {
      String adminUser = config.get("adminUser", cfgPassword);
      String adminGroup = config.get("adminGroup", cfgPassword);
      // A null or empty user or group falls back to "Administrator" or "Administrators".
      if (adminUser == null || adminUser.isEmpty()) {
        adminUser = DEFAULT_ADMIN_USER;
      }
      if (adminGroup == null || adminGroup.isEmpty()) {
        adminGroup = DEFAULT_ADMIN_GROUP;
      }

      setAdminUserName(adminUser);
      setAdminGroupName(adminGroup);

      // A missing or unknown method falls back to "netbios".
      setStationNameMethod(config.get("stationNameMethod", cfgPassword));

      setPasswordTarget(config.get("passwordTarget", cfgPassword));

      String seedBase = config.get("seedBase", cfgPassword);
      String pattern = config.get("pattern", cfgPassword);

      String ticketsPassword = config.get("ticketsPass", cfgPassword);

      // Success needs both seedBase and pattern; the tickets password does not affect the result.
      if (seedBase != null && pattern != null) {
        adminPasswordService.setSeedBase(seedBase);
        adminPasswordService.setPattern(pattern);
        ret = true;
      }

      // With no stored ticketsPass, the ticket service's current password is written into the
      // config under cfgPassword and the config is saved. The next successful read then gives the
      // service the same password. The save runs even if the set failed.
      if (ticketsPassword != null) {
        ticketService.setPassword(ticketsPassword);

      } else {
        try {
          config.set("ticketsPass", ticketService.getPassword(), cfgPassword);
        } catch (ConfigValueException e) {
          log.error("Error setting ticketsPass: " + e.getMessage(), e);
        }

        SecureWinboxServiceLocator.getInstance().getServer().saveConfig();
      }

      // This runs after the tickets password is settled, so a load started by setConfigured uses
      // it.
      if (ret) {
        setConfigured(true);
      }

    } catch (GeneralSecurityException e) {
      // A failure with an empty password is logged only at trace level; a non-empty one is logged
      // at debug as a probable wrong password.
      if (cfgPassword.length > 0) {
        if (log.isDebugEnabled()) {
          log.debug("Failed to decrypt secure config: " + e.getMessage() + " (probably invalid password)");
        }

      } else {
        if (log.isTraceEnabled()) {
          log.trace("Failed to decrypt secure config: " + e.getMessage());
        }
      }
    }

    return ret;
  }

  private void setPasswordTarget(String passwordTarget) {
    // The match ignores case, so "group" or "Group" selects GROUP, and any other value, null
    // included, selects USER.
    if (SecureWinboxConfig.PasswordTarget.GROUP.name().equalsIgnoreCase(passwordTarget)) {
      this.passwordTarget = SecureWinboxConfig.PasswordTarget.GROUP;
    } else {

      this.passwordTarget = SecureWinboxConfig.PasswordTarget.USER;
    }
  }

  public SecureWinboxConfig.PasswordTarget getPasswordTarget() {
    return passwordTarget;
  }

  private void setAdminUserName(String adminUser) {
    this.adminUserName = adminUser;
  }

  private void setAdminGroupName(String adminGroup) {
    this.adminGroupName = adminGroup;
  }

  /**
   * Re-encrypts the config under newPassword. A crypto failure is logged and thrown to the caller
   * as an IllegalStateException.
   */
  public void setPass(char[] oldPassword, char[] newPassword) throws ConfigValueFormatException, ConfigValueException {

    try {
      config.setPassword(oldPassword, newPassword);
    } catch (GeneralSecurityException e) {
      log.error("Error changing secure config password", e);
      throw new IllegalStateException("Error changing secure config password", e);
    }
  }

  public String getStationNameMethod() {
    return stationNameMethod;
  }

  public void setStationNameMethod(String val) {

    if (val == null) {
      val = DEFAULT_STATION_NAME_METHOD;
    }

    // The value is stored in lower case, e.g. "FQDN" becomes "fqdn", while "dns" falls back to
    // "netbios".
    String valLow = val.toLowerCase();

    if (valLow.equals("sid") || valLow.equals("fqdn") || valLow.equals("netbios")) {
      stationNameMethod = valLow;
    } else {
      stationNameMethod = DEFAULT_STATION_NAME_METHOD;
    }

  }

  /**
   * A missing cookie or one that fails to decrypt gives false. A decrypted password has the same
   * effects as a direct checkPassword call.
   */
  public boolean checkPassword(Request request) {

    boolean ret = false;

    SecureWinboxServiceLocator locator = SecureWinboxServiceLocator.getInstance();
    SessionSecurity sessionSecurity = locator.getSessionSecurity();

    try {
      String password = sessionSecurity.getSecureCookie(request, "scp");
      if (password != null) {
        if (checkPassword(password.toCharArray())) {
          ret = true;
        }
      }
    } catch (GeneralSecurityException e) {
      log.debug("error decrypting scp cookie: " + e.getMessage(), e);
    }

    return ret;
  }

  public String getAdminUserName() {
    return adminUserName;
  }

  public String getAdminGroupName() {
    // Null until checkPassword has set the group name.
    return adminGroupName;
  }
}
