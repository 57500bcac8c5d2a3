/*
 * Registers the data-access and domain services, most of them built on the jOOQ Configuration from
 * the context. It also registers a cache manager, the search index and the KShield authentication
 * client. It scans the package of DAO, which also holds the AclDAO and BoxMetaDAO that the
 * permission and box-metadata services take. ServerBeansConfig imports this class, and its LDAP
 * service and KShield manager consume the UserService, DomainService and AuthenticationService
 * defined here. The KShield beans are lazy, so their configuration keys are read only when one is
 * first requested.
 */
package cz.drabevex.securewinbox.spring;

import cz.drabevex.kshield.client.ResponseLevel;
import cz.drabevex.kshield.integration.AuthenticationService;
import cz.drabevex.kshield.integration.SimpleAuthenticationServiceImpl;
import cz.drabevex.libs.app.FilePathProvider;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.db.dao.AclDAO;
import cz.drabevex.securewinbox.db.dao.BoxMetaDAO;
import cz.drabevex.securewinbox.db.dao.DAO;
import cz.drabevex.securewinbox.kshield.SecureWinBoxUserInfoValidator;
import cz.drabevex.securewinbox.services.AccountService;
import cz.drabevex.securewinbox.services.AttachmentService;
import cz.drabevex.securewinbox.services.AttributeService;
import cz.drabevex.securewinbox.services.AuditService;
import cz.drabevex.securewinbox.services.BoxMetaService;
import cz.drabevex.securewinbox.services.BoxRecordService;
import cz.drabevex.securewinbox.services.BoxService;
import cz.drabevex.securewinbox.services.BuiltinRecordTemplateService;
import cz.drabevex.securewinbox.services.DomainInstances;
import cz.drabevex.securewinbox.services.DomainService;
import cz.drabevex.securewinbox.services.IndexService;
import cz.drabevex.securewinbox.services.NotificationService;
import cz.drabevex.securewinbox.services.PermissionService;
import cz.drabevex.securewinbox.services.RecordTemplateService;
import cz.drabevex.securewinbox.services.SecureLauncherService;
import cz.drabevex.securewinbox.services.SecureWinBoxService;
import cz.drabevex.securewinbox.services.StationService;
import cz.drabevex.securewinbox.services.TagService;
import cz.drabevex.securewinbox.services.UserInstances;
import cz.drabevex.securewinbox.services.UserPropertiesService;
import cz.drabevex.securewinbox.services.UserService;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
@ComponentScan(basePackageClasses = DAO.class)
public class ServiceBeansConfig {

    @Autowired
    FilePathProvider filePathProvider;

    @Bean
    CacheManager cacheManager() {
        // The manager is fixed to the one cache named "domains". With a fixed name list,
        // ConcurrentMapCacheManager creates no further caches, and getCache returns null for any
        // other name.
        return new ConcurrentMapCacheManager("domains");
    }

    @Bean
    IndexService indexService() throws IOException {
        Path basePath = Paths.get(filePathProvider.getPath(""));
        Path dbPath = basePath.resolve("db/passwords");
        // Appends ".lucene" to the string form of the resolved path; for example, a base of
        // /srv/app gives /srv/app/db/passwords.lucene. The declared IOException propagates and
        // fails creation of this bean.
        return new IndexService(dbPath + ".lucene");
    }

    @Bean
    DomainService domainService(org.jooq.Configuration configuration) {
        // cacheManager() is a proxied call, so DomainService shares the context's single cache
        // manager rather than a private one.
        return new DomainService(configuration, cacheManager());
    }

    @Bean
    TagService tagService(org.jooq.Configuration configuration) {
        return new TagService(configuration);
    }

    @Bean
    BoxService boxService(org.jooq.Configuration configuration) {
        return new BoxService(configuration);
    }

    @Bean
    UserService userService(org.jooq.Configuration configuration) {
        return new UserService(configuration);
    }

    @Bean
    UserPropertiesService userPropertiesService(org.jooq.Configuration configuration) {
        return new UserPropertiesService(configuration);
    }

    @Bean
    AuditService auditService(org.jooq.Configuration configuration) {
        return new AuditService(configuration);
    }

    @Bean
    StationService stationService(org.jooq.Configuration configuration) {
        return new StationService(configuration);
    }

    @Bean
    PermissionService permissionService(AclDAO aclDAO) {
        // Built on the AclDAO bean rather than the jOOQ Configuration, as BoxMetaService below is
        // built on BoxMetaDAO.
        return new PermissionService(aclDAO);
    }

    @Bean
    BoxMetaService boxMetaService(BoxMetaDAO boxMetaDAO) {
        return new BoxMetaService(boxMetaDAO);
    }

    @Bean
    AccountService accountService(org.jooq.Configuration configuration) {
        return new AccountService(configuration);
    }

    @Bean
    SecureLauncherService secureLauncherService() {
        return new SecureLauncherService();
    }

    @Bean
    RecordTemplateService recordTemplateService() {
        // Any bean injecting RecordTemplateService receives the built-in implementation.
        return new BuiltinRecordTemplateService();
    }

    @Bean
    AttributeService attributeService(org.jooq.Configuration configuration) {
        return new AttributeService(configuration);
    }

    @Bean
    AttachmentService attachmentService(org.jooq.Configuration configuration) {
        return new AttachmentService(configuration);
    }

    @Bean
    BoxRecordService boxRecordService(org.jooq.Configuration configuration) {
        return new BoxRecordService(configuration);
    }

    @Bean
    NotificationService notificationService() {
        return new NotificationService();
    }

    @Bean
    DomainInstances domainInstances() { return new DomainInstances(); }

    @Bean
    UserInstances userInstances() { return new UserInstances(); }

    /**
     * Receives the same UserService and BoxService singletons that are injected elsewhere, rather
     * than building its own.
     */
    @Bean
    SecureWinBoxService swbService(org.jooq.Configuration configuration, UserService userService, BoxService boxService) { return new SecureWinBoxService(configuration, userService, boxService); }

    //KShield
    @Lazy
    @Bean
    AuthenticationService kshieldAuthService(Config config, UserService userService) {
        // The server URL comes from the kshieldServerURL key. The proxied userInfoValidator call
        // returns the lazy validator singleton, and usernames are taken from the "x-guid"
        // attribute.
        SimpleAuthenticationServiceImpl authService = new SimpleAuthenticationServiceImpl(config.get("kshieldServerURL"));
        authService.setUserInfoValidator(userInfoValidator(config, userService));
        authService.setUsernameAttribute("x-guid");
        String apiKey = config.get("kshieldAPIKey");
        // Only a null key is skipped here. Unlike the response level below, a blank value is still
        // set.
        if (apiKey != null)
            authService.setApiKey(apiKey);
        String responseLevel = config.get("kshieldResponseLevel");
        // The name must match a ResponseLevel constant exactly, because valueOf throws
        // IllegalArgumentException otherwise and creation of this lazy bean fails on first use. A
        // blank value leaves the level unset here.
        if (ValueUtil.isNotBlank(responseLevel))
            authService.setResponseLevel(ResponseLevel.valueOf(responseLevel));
        // kshieldTimeout is treated as seconds; for example, 15 becomes 15000 ms, used as both the
        // connection timeout and the socket read timeout.
        int timeout = config.getInt("kshieldTimeout") * 1000;
        authService.setConnectionTimeout(timeout);
        authService.setSoTimeout(timeout);
        return authService;
    }

    /**
     * Lazy as well, so it is created only when kshieldAuthService first needs it or another bean
     * requests it.
     */
    @Bean
    @Lazy
    SecureWinBoxUserInfoValidator userInfoValidator(Config config, UserService userService) { return new SecureWinBoxUserInfoValidator(config, userService); }
}
