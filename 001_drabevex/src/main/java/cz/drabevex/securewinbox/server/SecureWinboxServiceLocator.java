/*
 * Holds the application's shared services in one eagerly created global instance, reached through
 * getInstance. Each service is stored by its setter and read back by its getter. Nothing creates
 * the services here, so a getter returns null until startup code has set the value, and a later
 * set replaces it for every caller. The fields are plain, unsynchronized references.
 */
package cz.drabevex.securewinbox.server;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.ldap.LDAPConnectionProvider;
import cz.drabevex.libs.ldap.LDAPGroupManager;
import cz.drabevex.libs.license.LicenseServer;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.libs.restlet.SessionSecurity;
import cz.drabevex.securewinbox.audit.LogReportService;
import cz.drabevex.securewinbox.config.SecureConfigService;
import cz.drabevex.securewinbox.passwords.AdminPasswordGeneratorService;
import cz.drabevex.securewinbox.services.LoggingService;
import cz.drabevex.securewinbox.tickets.TicketService;

/**
 * Service locator for managing global objects as get-set pairs
 */
public class SecureWinboxServiceLocator {
	// Global instance
	private static SecureWinboxServiceLocator globalInstance = new SecureWinboxServiceLocator();

	/**
	 * Twelve service slots follow, each written only by its own setter.
	 */
	private LicenseServer licenseServer;
	private Config config;
	private SecureWinboxServer server;
	private AdminPasswordGeneratorService adminPasswordGeneratorService;
	private TicketService ticketService;
	private SessionSecurity sessionSecurity;
	private SecureConfigService secureConfigService;
	private LogReportService logReportService;
	private LDAPConnectionProvider ldapConnectionProvider;
	private LDAPGroupManager ldapGroupManager;
	private LocaleProvider localeProvider;
	private LoggingService loggingService;

	/**
	 * Get global instance
	 * 
	 * @return global instance
	 */
	public static SecureWinboxServiceLocator getInstance() {
		// Always returns the same object, created when the class loads; no lazy setup or lock is
		// involved.
		return globalInstance;
	}

	// localeProvider

	public void setLocaleProvider(LocaleProvider localeProvider) {
		// Accepts null, which clears the provider for all callers.
		this.localeProvider = localeProvider;
	}

	public LocaleProvider getLocaleProvider() {
		return localeProvider;
	}

	// LicenseServer

	/**
	 * @param licenseServer
	 *            the licenseServer to set
	 */
	public void setLicenseServer(LicenseServer licenseServer) {
		this.licenseServer = licenseServer;
	}

	/**
	 * @return the licenseServer
	 */
	public LicenseServer getLicenseServer() {
		return licenseServer;
	}

	/**
	 * May return null if called before setConfig; callers such as the first-user provider
	 * dereference the result directly.
	 */
	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	/**
	 * Set WSTServer
	 * 
	 * @param wstServer
	 */
	public void setServer(SecureWinboxServer wstServer) {
		// Stores the server reference only; it does not start or stop the server.
		this.server = wstServer;
	}

	/**
	 * Get WSTServer
	 * 
	 * @return wstServer
	 */
	public SecureWinboxServer getServer() {
		// Returns whatever was last set, possibly null; the service class keeps its own separate
		// server reference.
		return server;
	}

	/**
	 * @return the adminPasswordGeneratorService
	 */
	public AdminPasswordGeneratorService getAdminPasswordGeneratorService() {
		return adminPasswordGeneratorService;
	}

	/**
	 * @param adminPasswordGeneratorService
	 *            the adminPasswordGeneratorService to set
	 */
	public void setAdminPasswordGeneratorService(AdminPasswordGeneratorService adminPasswordGeneratorService) {
		this.adminPasswordGeneratorService = adminPasswordGeneratorService;
	}

	public void setTicketService(TicketService ticketService) {
		this.ticketService = ticketService;
	}

	public TicketService getTicketService() {
		return ticketService;
	}

	public void setSessionSecurity(SessionSecurity sessionSecurity) {
		this.sessionSecurity = sessionSecurity;
	}

	public SessionSecurity getSessionSecurity() {
		return sessionSecurity;
	}

	public void setSecureConfigService(SecureConfigService secureConfigService) {
		this.secureConfigService = secureConfigService;
	}

	/**
	 * The login redirector calls isConfigured on the result without a null check, so this service
	 * must be set before logins are handled.
	 */
	public SecureConfigService getSecureConfigService() {
		return secureConfigService;
	}

	/**
	 * The audit page provider queries the result directly, so this service must be set before that
	 * page is rendered.
	 */
	public LogReportService getLogReportService() {
		return logReportService;
	}

	public void setLogReportService(LogReportService logReportService) {
		this.logReportService = logReportService;
	}

	public void setLdapConnectionProvider(LDAPConnectionProvider ldapConnectionProvider) {
		this.ldapConnectionProvider = ldapConnectionProvider;
	}

	public LDAPConnectionProvider getLdapConnectionProvider() {
		return ldapConnectionProvider;
	}

	public LDAPGroupManager getLdapGroupManager() {
		return ldapGroupManager;
	}

	public void setLdapGroupManager(LDAPGroupManager ldapGroupManager) {
		this.ldapGroupManager = ldapGroupManager;
	}

	public void setLoggingService(LoggingService loggingService) {
		this.loggingService = loggingService;
	}

	public LoggingService getLoggingService() {
		return loggingService;
	}
}
