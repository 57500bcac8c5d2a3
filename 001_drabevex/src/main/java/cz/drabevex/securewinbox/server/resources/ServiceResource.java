/*
 * Handles administrative service commands over REST. POST dispatches on the cmd attribute to apply
 * or revert pending configuration, restart the server, change the configuration password, set up a
 * directory manager account, grant directory access rights, or run diagnostics. GET returns
 * status, runs diagnostics or starts a connector sync. Both handlers answer 503 without doing any
 * work while the server reports it is not running. The directory commands share one path: form
 * values are validated into a throwaway Config, connect() opens a bound LDAP connection from the
 * same values, and the helpers check containers, create the manager user and grant rights,
 * recording field-keyed errors in the inherited messages before the shared JSON result is
 * returned.
 */
package cz.drabevex.securewinbox.server.resources;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.NonEmptyStringValidator;
import cz.drabevex.libs.config.SingleServerLDAPValidator;
import cz.drabevex.libs.crypto.PasswordGenerator;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionExt;
import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.api.ServerConfigProvider;
import cz.drabevex.securewinbox.api.ServerControlProvider;
import cz.drabevex.securewinbox.api.StatusService;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.FormValidationException;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.ldap.AclProfile;
import cz.drabevex.securewinbox.ldap.LDAPService;
import cz.drabevex.securewinbox.ldap.LDAPUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container create a new instance for each lookup rather than sharing
 * one singleton.
 */
@Component
@Scope("prototype")
public class ServiceResource extends APIResourceBase {

    /**
     * Common name of the generated manager account when no override is requested; getManagerDN
     * places it directly under the chosen base container.
     */
    public static final String MGR_USERNAME = "secureanyboxmgr";
    /**
     * Counterpart of MGR_USERNAME, used only when the ACL profile is AGENT.
     */
    public static final String AGENT_MGR_USERNAME = "secureanyboxagentmgr";

    /**
     * Keys of fields in the submitted JSON form; error messages are attached to these same keys so
     * the client can flag the matching inputs.
     */
    private static final String MGR_PASSWORD_REPEAT_KEY = "edir_mgrPasswordRepeat";
    private static final String MGR_PASSWORD_KEY = "edir_mgrPassword";
    /**
     * Pattern handed to PasswordGenerator.getRandomPassword when the manager password is generated
     * rather than supplied by the client.
     */
    private static final String MGR_PASSWORD_PATTERN = "llsddulsddulsddulsdd\\ ulsddulsddulsddulsddul";
    /**
     * When this boolean field is true, the client supplies both the manager DN and the password;
     * when it is false, both are derived.
     */
    private static final String MGR_PASSWORD_OVERRIDE = "edir_mgrPasswordOverride";
    private static final String MGR_USER_KEY = "edir_mgrUser";
    private static final String SSL_KEY = "edir_ldapSSL";
    private static final String HOST_KEY = "edir_ldapHost";
    private static final String PORT_KEY = "edir_ldapPort";
    private static final String USERNAME_KEY = "edir_username";
    private static final String PASSWORD_KEY = "edir_password";
    private static final String SEARCHBASE_KEY = "edir_searchBase";
    private static final String SECUREWINBOX_BASE = "edir_securewinboxBase";

    private static final Logger log = LoggerFactory.getLogger(ServiceResource.class);

    @Resource(name="serverStatus")
    private StatusService serverStatus;

    @Resource
    private SecureConfig secureConfig;

    @Resource
    private ServerControlProvider server;

    /**
     * Holds the pending server configuration that applyConfig and revertConfig inspect, and
     * persists it on apply.
     */
    @Autowired
    private ServerConfigProvider serverConfig;

    @Resource
    private LDAPService ldapService;

    @Resource
    private Config config;

    /**
     * Dispatches one command per request. The JSON body is parsed after the running check but
     * before the switch, so it is parsed for every command, including those that ignore it. An
     * unknown cmd raises InvalidAttributeException naming the 'cmd' field. Successful commands all
     * answer with the shared JSON result; configureEDir puts its derived settings there.
     */
    @Post
    public Representation cmd(Representation entity) throws AppException, ConfigValueException {
        String cmd = ResourceUtil.stringAttr(getRequest(), "cmd");
        // While a restart is underway, this returns 503 with the current JSON result instead of
        // touching server state.
        if (server.isNotRunning()) {
            getResponse().setStatus(Status.SERVER_ERROR_SERVICE_UNAVAILABLE, "restart in progress");
            return jsonResult();
        }
        Map<String, Object> values = ResourceUtil.parseJSON(entity);
        switch (cmd) {
            case "applyConfig": applyConfig(); break;
            case "restartServer": server.restart(); break;
            case "revertConfig": revertConfig(); break;
            case "configurePassword": setConfigurationPassword(values); break;
            case "configureEDir": configureEDir(values, AclProfile.DEFAULT); break;
            case "configureEDirAgent": configureEDir(values, AclProfile.AGENT); break;
            case "grantEDirAccessRights": grantEDirAccessRights(values, AclProfile.DEFAULT); break;
            case "grantEDirAgentAccessRights": grantEDirAccessRights(values, AclProfile.AGENT); break;
            case "diagnose": diagnose(); break;
            default: throw new InvalidAttributeException("invalid command", "cmd");
        }
        return jsonResult();
    }

    /**
     * Does nothing unless the pending configuration is modified. Pending changes are discarded by
     * restarting, so that the stored configuration is loaded again. Changes to kshield or general
     * need a full restart. Other sections only need a soft restart of services, after which the
     * secure config is re-initialised from the request's password if the swb section itself was
     * changed.
     */
    private void revertConfig() {
        if (serverConfig.getServerConfig().isModified()) {
            Set<String> modifiedSections = config.getModifiedSections();
            if (modifiedSections.contains("kshield") || modifiedSections.contains("general")) {
                log.info("revert: restarting SecureAnyBox to reload original configuration....");
                server.restart();
            } else {
                log.info("revert: restarting SecureAnyBox services to reload original configuration....");
                server.softRestart();
                if (modifiedSections.contains("swb")) {
                    secureConfig.initializeWithSCPassword(getRequest());
                }
            }
        }
    }

    /**
     * Validates the form into a fresh Config used only for checking, so the server configuration
     * is left untouched. On success the derived manager settings go to the client under 'result'.
     * Otherwise FormValidationException is thrown, with the errors already recorded in messages.
     */
    private void configureEDir(Map<String, Object> values, AclProfile aclProfile) throws AppException, ConfigValueException {
        Config cfg = new Config();
        if (validateEdir(cfg, values)) {
            Map<String, Object> edirResult = configureEDirAttrs(values, aclProfile);
            putResult("result", edirResult);
        } else {
            throw new FormValidationException();
        }
    }

    /**
     * The modified section names are captured before saveNewConfig and decide the kind of restart:
     * kshield, general or generalSwb need a full restart, and anything else gets a soft restart of
     * services.
     */
    private void applyConfig() {
        Config serverConfig = this.serverConfig.getServerConfig();
        if (serverConfig.isModified()) {
            log.info(RequestUtils.getUserInfo(getRequest()) + ": applying modified configuration");

            Set<String> modifiedSections = serverConfig.getModifiedSections();
            this.serverConfig.saveNewConfig();
            if (modifiedSections.contains("kshield") || modifiedSections.contains("general") || modifiedSections.contains("generalSwb")) {
                log.info("apply: restarting SecureAnyBox to load new configuration....");
                server.restart();
            } else {
                log.info("apply: restarting SecureAnyBox services to load new configuration....");
                server.softRestart();
                // After a soft restart, the secure config is re-initialised when no section is
                // listed or when any listed section starts with swb or ldapAgent. For example,
                // {ldapAgent} triggers it, while {mail} alone does not.
                if (modifiedSections.isEmpty() || modifiedSections.stream().anyMatch(this::isSecureConfigSection)) {
                    secureConfig.initializeWithSCPassword(getRequest());
                }
            }
        }
    }

    /**
     * This is a prefix match, so generalSwb does not qualify here; that section is already handled
     * by the full-restart branch of applyConfig.
     */
    private boolean isSecureConfigSection(String sec) {
        return sec.startsWith("swb") || sec.startsWith("ldapAgent");
    }

    /**
     * The status command does nothing beyond returning the shared JSON result; diagnose adds its
     * findings to messages, and sync triggers an immediate synchronisation.
     */
    @Get
    public Representation get(Representation entity) throws AppException {
        String cmd = ResourceUtil.stringAttr(getRequest(), "cmd");
        if (server.isNotRunning()) {
            getResponse().setStatus(Status.SERVER_ERROR_SERVICE_UNAVAILABLE, "restart in progress");
            return jsonResult();
        }
        switch (cmd) {
            case "status": /* status is default operation */ break;
            case "diagnose": diagnose(); break;
            case "sync": sync(); break;
            default:
                throw new InvalidAttributeException("invalid command", "cmd");
        }
        return jsonResult();
    }

    private void diagnose() {
        // The target query parameter is optional; when it is absent, null is passed and
        // serverStatus decides the scope, appending its findings to messages.
        String target = ResourceUtil.stringParam(getReference(), "target", null);
        serverStatus.diagnose(target, messages);
    }

    private void sync() throws AppException {
        // The connector parameter is read without a default, unlike target in diagnose.
        String connector = ResourceUtil.stringParam(getReference(), "connector");
        ldapService.synchronizeNow(connector);
    }

    /**
     * Grants rights on the search base to whatever DN the form gives in edir_mgrUser. It does not
     * validate the form, create a user or normalise the search base. Try-with-resources closes the
     * connection even when granting throws.
     */
    private void grantEDirAccessRights(Map<String, Object> values, AclProfile aclProfile) throws ConfigValueException, AppException {
        try (LDAPConnectionExt conn = connect(values)) {
            String searchBase = cz.drabevex.libs.util.Get.string(values, SEARCHBASE_KEY);
            String mgrUser = cz.drabevex.libs.util.Get.string(values, MGR_USER_KEY);
            LDAPUtil.grantAccessRights(conn, searchBase, mgrUser, aclProfile, messages);
        }
    }

    /**
     * Reads the two containers, normalises the search base, and derives the manager password and
     * DN. It then requires that a password exists and that both containers can be read. Only after
     * that does it create the manager user and grant rights. Success returns the settings map the
     * client stores as LDAP configuration; any failed step falls through to
     * FormValidationException after the connection is closed.
     */
    private Map<String, Object> configureEDirAttrs(Map<String, Object> values, AclProfile aclProfile) throws ConfigValueException, AppException {
        try (LDAPConnectionExt conn = connect(values)) {
            String secureWinboxBase = (String)values.get(SECUREWINBOX_BASE);
            String searchBase = LDAPUtil.normalizedContainer((String)values.get(SEARCHBASE_KEY));
            String managerPassword = getManagerPassword(values);
            String managerDN = getManagerDN(values, secureWinboxBase, aclProfile);

            boolean ret = managerPassword != null;
            // &= does not short-circuit, so both container checks run even after an earlier
            // failure, and every problem is reported to the form in one pass.
            ret &= checkLDAPObject(conn, searchBase, SEARCHBASE_KEY);
            ret &= checkLDAPObject(conn, secureWinboxBase, SECUREWINBOX_BASE);

            log.debug("container exists: {}", ret);

            if (ret) {
                // createUser also records its own errors in messages; granting rights is attempted
                // only if the user was created.
                ret &= LDAPUtil.createUser(conn, LDAP.parseUsernameFromDN(managerDN), "SecureAnyBox", managerDN, managerPassword, messages);
                log.debug("manager user created: {}", ret);
                if (ret) {
                    log.debug("eDirectory Configuration: granting rights for {} to {} ...", managerDN, searchBase);
                    LDAPUtil.grantAccessRights(conn, searchBase, managerDN, aclProfile, messages);
                    log.debug("eDirectory Configuration: success");
                    // Host and port are taken from the live connection (the port as a string), and
                    // ssl from the form. The server entry is wrapped as a one-element ldapServers
                    // list.
                    Map<String, Object> ldapServer = new HashMap<>(3);
                    ldapServer.put("host", conn.getHost());
                    ldapServer.put("port", Integer.toString(conn.getPort()));
                    ldapServer.put("ssl", cz.drabevex.libs.util.Get.bool(values, SSL_KEY));

                    Map<String, Object> attrs = new HashMap<>(4);
                    attrs.put("ldapServers", Collections.singletonList(ldapServer));
                    attrs.put("mgrUser", managerDN);
                    attrs.put("mgrPassword", managerPassword);
                    attrs.put("searchBase", searchBase);
                    return attrs;
                }
            }
        }
        throw new FormValidationException();
    }

    /**
     * With the override on, the DN must be a non-empty edir_mgrUser value, otherwise
     * ConfigValueException propagates. Without it, the name is built from the profile; for
     * example, the base ou=sab,o=org gives cn=secureanyboxmgr,ou=sab,o=org, or
     * cn=secureanyboxagentmgr,ou=sab,o=org for AGENT.
     */
    private String getManagerDN(Map<String, Object> values, String baseContainer, AclProfile aclProfile) throws ConfigValueException {
        boolean passwordOverride = cz.drabevex.libs.util.Get.bool(values, MGR_PASSWORD_OVERRIDE);
        String managerDN;
        if (passwordOverride) {
            managerDN = cz.drabevex.libs.util.Get.nonEmptyString(values, MGR_USER_KEY);
        } else {
            if (aclProfile == AclProfile.AGENT) {
                managerDN = "cn=" + AGENT_MGR_USERNAME + ',' + baseContainer;
            } else {
                managerDN = "cn=" + MGR_USERNAME + ',' + baseContainer;
            }
        }
        return managerDN;
    }

    /**
     * Returns null on a mismatch instead of throwing; configureEDirAttrs treats null as a failed
     * check, and the error is attached to both password fields.
     */
    private String getManagerPassword(Map<String, Object> values) throws ConfigValueException {
        boolean passwordOverride = cz.drabevex.libs.util.Get.bool(values, MGR_PASSWORD_OVERRIDE);
        String password;
        if (passwordOverride) {
            password = cz.drabevex.libs.util.Get.nonEmptyString(values, MGR_PASSWORD_KEY);
            String passwordRepeat = cz.drabevex.libs.util.Get.string(values, MGR_PASSWORD_REPEAT_KEY);
            if (!passwordRepeat.equals(password)) {
                messages.addError("m:cfg.err.passmatch").addKey(MGR_PASSWORD_KEY).addKey(MGR_PASSWORD_REPEAT_KEY);
                password = null;
            }
        } else {
            password = PasswordGenerator.getRandomPassword(MGR_PASSWORD_PATTERN);
        }
        return password;
    }

    /**
     * Reading the entry serves as an existence and access check. An LDAPException is not rethrown
     * but recorded under msgKey, so the matching form field is flagged and false is returned.
     */
    private boolean checkLDAPObject(LDAPConnection conn, String fdn, String msgKey) {
        boolean ret = false;
        try {
            conn.read(fdn);
            ret = true;
        } catch (LDAPException e) {
            messages.addError(msgKey, LDAP.errorMessage(e));
        }
        return ret;
    }

    /**
     * Declares the expected fields: ssl defaults to false and the search base to empty, while
     * host, port, base container and username are required. SingleServerLDAPValidator receives the
     * five connection keys, and a separate validator demands a non-empty password. Values are
     * stored with cfg.set only after section validation passes, and a ConfigValueException from
     * that step becomes a field error rather than an exception.
     */
    private boolean validateEdir(Config cfg, Map<String, Object> values) {
        ConfigSection cs = cfg.newSection("edir", "", "");
        cs.add(HOST_KEY).setRequired();
        cs.add(PORT_KEY).setRequired();
        cs.add(SSL_KEY, false);
        cs.add(SEARCHBASE_KEY, "");
        cs.add(SECUREWINBOX_BASE).setRequired();
        cs.add(USERNAME_KEY).setRequired();
        cs.add(PASSWORD_KEY);
        cs.addValidator(new SingleServerLDAPValidator(HOST_KEY, PORT_KEY, SSL_KEY, USERNAME_KEY, PASSWORD_KEY));
        cs.addValidator(new NonEmptyStringValidator(PASSWORD_KEY, "m:cfg.err.passwordmissing"));

        ConfigValues cfgValues = new ConfigValues(cfg, values);
        boolean validated = false;
        if (cs.validate(cfg, cfgValues, messages)) {
            try {
                cfg.set("edir", cfgValues, messages);
                validated = true;
            } catch (ConfigValueException e) {
                messages.addError(e.getKey(), e.getMessage());
            }
        }
        return validated;
    }

    /**
     * The order of checks matters: a mismatch is reported before the old password is verified, and
     * the stored config password is changed before the new one is handed to the response via
     * setSCPassword. Security or config failures from either step are wrapped into
     * AppValidationException with the original message.
     */
    private void setConfigurationPassword(Map<String, Object> values) throws ConfigValueException, AppValidationException {
        final String oldPasswordKey = "config_oldPassword";
        final String newPasswordKey = "config_newPassword";
        final String newPasswordRepeatKey = "config_newPasswordRepeat";

        String oldPassword = cz.drabevex.libs.util.Get.string(values, oldPasswordKey);
        String newPassword = cz.drabevex.libs.util.Get.string(values, newPasswordKey);
        String newPasswordRepeat = cz.drabevex.libs.util.Get.string(values, newPasswordRepeatKey);

        if (!newPassword.equals(newPasswordRepeat)) {
            throw new AppValidationException(newPasswordRepeatKey, Localized.msg("cfg.err.passmatch"),
                    "New password and repeat new password fields must match!");
        }
        if (!secureConfig.checkPassword(oldPassword.toCharArray())) {
            throw new AppValidationException(oldPasswordKey, Localized.msg("cfg.err.invalidpass"), "Invalid password!");
        }
        try {
            config.setPassword(oldPassword.toCharArray(), newPassword.toCharArray());
            secureConfig.setSCPassword(getResponse(), newPassword);
        } catch (GeneralSecurityException|ConfigValueException e) {
            throw new AppValidationException(Localized.msg("cfg.err.setpass", e.getMessage()),
                    "Error setting password: " + e.getMessage(), e);
        }
    }

    /**
     * Returns an open, bound connection or throws FormValidationException; it never returns null,
     * and the caller must close it. The port must lie in 1–65535, so 0 or 70000 records an error
     * on edir_ldapPort. LDAP failures map to fields: a connect error flags host and port, invalid
     * credentials flag username and password, and any other error flags all four.
     */
    public LDAPConnectionExt connect(Map<String, Object> values) throws AppException {
        try {
            String username = cz.drabevex.libs.util.Get.nonEmptyString(values, USERNAME_KEY);
            String password = cz.drabevex.libs.util.Get.nonEmptyString(values, PASSWORD_KEY);
            String ldapHost = cz.drabevex.libs.util.Get.nonEmptyString(values, HOST_KEY);
            boolean ssl = cz.drabevex.libs.util.Get.bool(values, SSL_KEY);
            int ldapPort = cz.drabevex.libs.util.Get.integer(values, PORT_KEY);
            if (ldapPort >= 1 && ldapPort <= 65535) {
                return LDAP.connect(ldapHost, ldapPort, ssl, username, password);
            } else {
                messages.addError(PORT_KEY, "Value must be in range 1 - 65535");
            }
        } catch (ConfigValueException e) {
            messages.addError(e.getKey(), e.getMessage()).t(e.getLocalizedMessage());
        } catch (LDAPException e) {
            if (e.getResultCode() == LDAPException.CONNECT_ERROR) {
                messages
                        .addError(LDAP.errorMessage(e))
                        .addKey(HOST_KEY)
                        .addKey(PORT_KEY);
            } else if (e.getResultCode() == LDAPException.INVALID_CREDENTIALS) {
                messages
                        .addError(LDAP.errorMessage(e))
                        .addKey(USERNAME_KEY)
                        .addKey(PASSWORD_KEY);
            } else {
                messages
                        .addError(LDAP.errorMessage(e))
                        .addKey(HOST_KEY)
                        .addKey(PORT_KEY)
                        .addKey(USERNAME_KEY)
                        .addKey(PASSWORD_KEY);
            }
        }
        // Reached only on failure paths, each of which has already recorded its error in messages.
        throw new FormValidationException();
    }
}
