/*
 * Wires the server-side beans: the Restlet application and its status service, configuration with
 * its message bundle, session encryption settings, LDAP sync, licensing, menu filters, login and
 * logout hooks, and the WebSocket and poll endpoints. It imports the base, service and Freemarker
 * configurations, and parameters of its bean methods are resolved from the whole context,
 * including those imports. Almost every file or directory path is built through the injected
 * FilePathProvider. Scheduling is switched on for the whole context here.
 */
package cz.drabevex.securewinbox.spring;

import cz.drabevex.kshield.integration.AuthenticationService;
import cz.drabevex.kshield.notification.KShieldAuthManager;
import cz.drabevex.kshield.notification.KShieldAuthManagerImpl;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.libs.restlet.SessionSecurity;
import cz.drabevex.libs.restlet.Utf8ResourceControl;
import cz.drabevex.logging.LogInterceptor;
import cz.drabevex.securewinbox.api.ResourceBundleProvider;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.api.StatusService;
import cz.drabevex.securewinbox.config.SecureWinboxConfig;
import cz.drabevex.securewinbox.freemarker.SecureWinboxDataModel;
import cz.drabevex.securewinbox.kshield.SecureWinBoxKShieldLoginHandler;
import cz.drabevex.securewinbox.kshield.SecureWinBoxPollEndpoint;
import cz.drabevex.securewinbox.ldap.LDAPService;
import cz.drabevex.securewinbox.ldap.impl.LDAPServiceImpl;
import cz.drabevex.securewinbox.passwords.AdminPasswordGeneratorService;
import cz.drabevex.securewinbox.server.auth.SecureWinBoxCookieAuthenticator;
import cz.drabevex.securewinbox.server.auth.SecureWinBoxLoginRedirector;
import cz.drabevex.securewinbox.server.auth.SecureWinBoxLogoutListener;
import cz.drabevex.securewinbox.server.filter.MenuSectionFilter;
import cz.drabevex.securewinbox.server.filter.UserPropertiesFilter;
import cz.drabevex.securewinbox.server.menu.RootMenuEntry;
import cz.drabevex.securewinbox.server.resources.RequestStatusService;
import cz.drabevex.securewinbox.server.restlet.AdministrationApp;
import cz.drabevex.securewinbox.server.restlet.SecureWinBoxLocaleProvider;
import cz.drabevex.securewinbox.server.restlet.SecureWinboxRestletApplication;
import cz.drabevex.securewinbox.server.ws.SecureAnyBoxEventsEndpoint;
import cz.drabevex.securewinbox.server.ws.SecureAnyBoxEventsManager;
import cz.drabevex.securewinbox.server.ws.SecureAnyBoxWebSocketCreator;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.LicenseService;
import cz.drabevex.securewinbox.services.LogService;
import cz.drabevex.securewinbox.services.SecureConfigService;
import cz.drabevex.securewinbox.services.SecureWinBoxBundleProvider;
import cz.drabevex.securewinbox.services.SecureWinboxAdminNotificationService;
import cz.drabevex.securewinbox.services.SecureWinboxConfigService;
import cz.drabevex.securewinbox.services.SecureWinboxServerStatusService;
import cz.drabevex.securewinbox.services.UserService;
import cz.drabevex.securewinbox.tickets.TicketService;
import cz.drabevex.securewinbox.tickets.TicketServiceImpl;

import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
@Import({BaseConfig.class, ServiceBeansConfig.class, FreemarkerBeansConfig.class})
public class ServerBeansConfig {

    // Spring fills this field before calling any instance bean method below, so each path lookup
    // can rely on it.
    @Autowired
    FilePathProvider filePathProvider;

    @Bean
    SecureWinboxRestletApplication restletApplication(SecureWinboxDataModel dataModel, RequestStatusService requestStatusService, freemarker.template.Configuration freemarkerConfig) {
        // The RequestStatusService parameter is the singleton registered by
        // requestStatusService(), so this application and any other user of that bean share one
        // instance.
        SecureWinboxRestletApplication app = new SecureWinboxRestletApplication(filePathProvider, dataModel, freemarkerConfig);
        app.setStatusService(requestStatusService);
        return app;
    }

    @Bean
    SecureWinboxConfig config() {
        SecureWinboxConfig config = new SecureWinboxConfig(filePathProvider);
        // Loads the English "messages" bundle through Utf8ResourceControl. If no such bundle is on
        // the classpath, getBundle throws MissingResourceException and the context fails to start.
        // The locale is fixed here and does not depend on the LocaleProvider bean below.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale("en"), new Utf8ResourceControl());
        config.setMessages(messages);
        return config;
    }

    @Bean
    SecureWinboxConfigService configService() {
        return new SecureWinboxConfigService(filePathProvider);
    }

    @Bean
    SecureWinboxAdminNotificationService adminNotifications() {
        return new SecureWinboxAdminNotificationService();
    }

    @Bean
    AdminPasswordGeneratorService passwordGeneratorService() {
        return new AdminPasswordGeneratorService();
    }

    @Bean
    TicketService ticketService() {
        // The ticket file path is resolved once, when this singleton is created.
        return new TicketServiceImpl(filePathProvider.getPath("tickets-secure.cfg"));
    }

    // Static, so all three bean names and any direct reader of the field share one
    // SessionSecurity, configured once in the static initializer when the class loads.
    private static final SessionSecurity SESSION_SECURITY;

    static {
        SESSION_SECURITY = new SessionSecurity();
        // A standard JCE transformation string: AES cipher, GCM mode (authenticated), no padding.
        SESSION_SECURITY.setCryptoAlogrithm("AES/GCM/NoPadding");
    }

    // Also named as the user and admin session security that the session security services ask for.
    @Bean({"sessionSecurity", "userSessionSecurity", "adminSessionSecurity"})
    SessionSecurity sessionSecurity() {
        // Returns the shared static object rather than building one, so every alias resolves to
        // the same instance.
        return SESSION_SECURITY;
    }

    // The config() and ticketService() calls go through the @Configuration proxy. They return the
    // container's existing singletons instead of building a second SecureWinboxConfig or
    // TicketServiceImpl.
    @Bean SecureConfig secureConfigService() { return new SecureConfigService(config(), ticketService()); }

    @Bean
    LocaleProvider localeProvider() {
        return new SecureWinBoxLocaleProvider();
    }

    @Bean
    ResourceBundleProvider bundleProvider() {
        return new SecureWinBoxBundleProvider();
    }

    @Bean
    LogInterceptor logInterceptor() {
        return new LogInterceptor();
    }

    @Bean
    LogService logService(LogInterceptor logInterceptor) {
        return new LogService(logInterceptor);
    }

    // Spring calls stop() on this service when the context closes. Sync logs go under log/sync/,
    // and config() again yields the shared singleton.
    @Bean(destroyMethod = "stop")
    LDAPService ldapService(UserService userService, DomainService domainService) {
        String logSync = filePathProvider.getPath("log/sync/");
        return new LDAPServiceImpl(config(), userService, domainService, logSync);
    }

    @Bean
    LicenseService licenseService() {
        String basePath = filePathProvider.getPath("");
        String licensesPath = filePathProvider.getPath("license");
        // "db/passwords" is the same relative path that ServiceBeansConfig uses to place the
        // search index beside the password database.
        return new LicenseService(licensesPath, basePath, "db/passwords");
    }

    @Bean
    StatusService serverStatus() {
        return new SecureWinboxServerStatusService();
    }

    @Bean
    RootMenuEntry rootMenu() {
        return new RootMenuEntry();
    }

    @Bean
    MenuSectionFilter menuSectionFilter() {
        // The proxied rootMenu() call hands the filter the same menu tree that any other bean
        // injecting RootMenuEntry receives.
        return new MenuSectionFilter(rootMenu());
    }

    @Bean
    UserPropertiesFilter userPropertiesFilter() {
        return new UserPropertiesFilter();
    }

    @Bean
    SecureWinBoxLoginRedirector swbHomeRedirector() {
        return new SecureWinBoxLoginRedirector();
    }

    @Bean
    RequestStatusService requestStatusService() {
        return new RequestStatusService();
    }

    @Bean
    SecureWinBoxCookieAuthenticator.LogoutListener logoutListener() { return new SecureWinBoxLogoutListener(); }

    @Bean SecureAnyBoxWebSocketCreator webSocketCreator() { return new SecureAnyBoxWebSocketCreator(); }

    @Bean
    SecureAnyBoxEventsManager eventsManager() { return new SecureAnyBoxEventsManager(); }

    // Prototype scope means each lookup yields a new endpoint, so no two lookups share one. The
    // events manager above stays a single shared instance.
    @Bean
    @Scope("prototype")
    SecureAnyBoxEventsEndpoint eventsEndpoint() {
        return new SecureAnyBoxEventsEndpoint();
    }

    // Lazy, like the AuthenticationService it takes, so neither bean is built and no KShield
    // settings are read until something first asks for the manager. The login handler is
    // registered before the manager is returned, so it is in place for the first login.
    @Lazy
    @Bean
    KShieldAuthManager kshieldAuthManager(AuthenticationService authService) {
        KShieldAuthManager authManager = new KShieldAuthManagerImpl(authService);
        authManager.registerOnLoginHandler(new SecureWinBoxKShieldLoginHandler());
        return authManager;
    }

    // Also prototype scope: each lookup creates a fresh poll endpoint.
    @Bean
    @Scope("prototype")
    SecureWinBoxPollEndpoint pollEndpoint() {
        return new SecureWinBoxPollEndpoint();
    }

    // SecureWinboxServer attaches it under "<app path>/admin" next to the main application.
    @Bean
    AdministrationApp administrationApp() {
        return new AdministrationApp();
    }
}
