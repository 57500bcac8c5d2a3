/*
 * Decrypts the password-protected server configuration into in-memory agent configurations and
 * LDAP agents, and answers which of those configurations the current user may see or manage.
 * initialize reads each "swb" instance into an AgentConfig, builds an LdapAgent for each
 * "ldapAgent" instance, sets up the tickets password and a check token, then raises the
 * initialized flag and runs the agents. The flag, stationConfigMap and ldapAgents are shared by
 * request threads and the hourly scheduled run. An agent run picks target users by its password
 * target, sets each one's directory password to a generated value and, for non-domain targets,
 * registers a station.
 */
package cz.drabevex.securewinbox.services;

import com.novell.ldap.LDAPException;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionExt;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.util.EnumValueUtil;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.api.ServerConfigProvider;
import cz.drabevex.securewinbox.beans.AgentConfig;
import cz.drabevex.securewinbox.config.enums.AgentPlatform;
import cz.drabevex.securewinbox.config.enums.PasswordTarget;
import cz.drabevex.securewinbox.config.enums.StationNameMethod;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Station;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppRuntimeException;
import cz.drabevex.securewinbox.ex.LicenseException;
import cz.drabevex.securewinbox.ex.RecordNotFoundException;
import cz.drabevex.securewinbox.ldap.LDAPAgentConnectionProvider;
import cz.drabevex.securewinbox.ldap.LDAPService;
import cz.drabevex.securewinbox.ldap.LDAPSyncConnector;
import cz.drabevex.securewinbox.ldap.LDAPUtil;
import cz.drabevex.securewinbox.ldap.LdapAgent;
import cz.drabevex.securewinbox.passwords.AdminPasswordGeneratorService;
import cz.drabevex.securewinbox.server.security.SwbRole;
import cz.drabevex.securewinbox.tickets.TicketService;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.restlet.Request;
import org.restlet.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;

public class SecureConfigService implements SecureConfig {

	/**
	 * Cookie name shared by getSCPassword and setSCPassword, so the password stored in the
	 * session's secure cookie is read back under the same key.
	 */
	private static final String SC_PASSWORD_COOKIE = "scp";
	
	private static final Logger log = LoggerFactory.getLogger(SecureConfigService.class);
	private final Config config;

	
	@Resource private DomainService domainService;
	@Resource private UserService userService;
	@Resource private UsertagService usertagService;
	@Lazy
	@Resource private LDAPService ldapService;
	@Resource private StationService stationService;
	@Resource(name="configService") private ServerConfigProvider serverConfig;
	@Resource private AdminPasswordGeneratorService passwordGeneratorService;
	@Resource private LicenseService licenseService;
	
	/**
	 * Raised only after every initialize step succeeds and cleared at its start, so runLdapAgents,
	 * getLdapAgentsQuantity and checkConfigsInitialization treat a half-rebuilt state as not
	 * decrypted.
	 */
	private final AtomicBoolean initialized = new AtomicBoolean(false);
	/**
	 * Agent configs keyed by AgentConfig name. A concurrent map because request threads and the
	 * scheduled run read it while initialize clears and refills it.
	 */
	private final ConcurrentMap<String, AgentConfig> stationConfigMap = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write, so the loop in runLdapAgents walks a snapshot and is not disturbed if
	 * initialize clears and refills the list meanwhile.
	 */
	private final List<LdapAgent> ldapAgents = new CopyOnWriteArrayList<>();
	private final TicketService ticketService;
	
	public SecureConfigService(Config config, TicketService ticketService) {
		super();
		this.config = config;
		this.ticketService = ticketService;
	}
	
	@Override
	public boolean isInitialized() {
		return initialized.get();
	}
	
	@Override
	public boolean checkPassword(char[] cfgPassword) {
		if (!initialized.get()) {
			throw new AppRuntimeException("Application config is not yet initialized");
		}
		try {
			final String passwordToken = config.get("passwordToken", cfgPassword);
			return ("SC_TOKEN".equals(passwordToken));
		} catch(GeneralSecurityException e) {
			handleInvalidPassword(cfgPassword, e);
			return false;
		}
	}
	
	@Override
	public boolean initialize(char[] cfgPassword) {
		// Cleared first so that a failing re-initialize leaves the service reported as not
		// initialized, even after an earlier success.
		initialized.set(false);
		
		try {
			// Cleared before refilling so deleted sections do not linger. A decryption failure
			// part way through leaves only the sections read before it.
			stationConfigMap.clear();
			for (ConfigSection cs : config.getInstances("swb")) {
				initializeStationGroup(cs, cfgPassword);
			}
			
			ldapAgents.clear();
			// Built after the station configs because initializeLdapAgent resolves its AgentConfig
			// by name from stationConfigMap.
			for (ConfigSection cs : config.getInstances("ldapAgent")) {
				initializeLdapAgent(cs, cfgPassword);
			}
			
			// Runs before the ticket service is loaded, so the service holds the password from the
			// config, or has it stored there, before load.
			initTicketsPassword(cfgPassword);
			
			initPasswordToken(cfgPassword);
			
			if (!ticketService.isLoaded()) {
				ticketService.load();
			}
			
			log.info("SAB configuration successfuly decrypted");
			// The flag must be set before runLdapAgents, which does nothing while isInitialized is
			// false.
			initialized.set(true);
			runLdapAgents();
			return true;
		} catch(GeneralSecurityException e) {
			handleInvalidPassword(cfgPassword, e);
			return false;
		}
	}
	
	@Override
	public int getLdapAgentsQuantity() {
		if (isInitialized()) {
			return ldapAgents.size();
		}
		log.debug("SAB configuration is not decrypted -> can not count LDAP agents - returns 0");
		return 0;
	}

	/**
	 * Spring cron with seconds first: second 0, minute 0, every hour. The license is checked once
	 * here, and runLdapAgent checks it again for each agent.
	 */
	@Scheduled(cron="0 0 * * * ?") //every hour
	public void runLdapAgents() {
		if (isInitialized()) {
			log.debug("running LDAP agents");
			try {
				licenseService.checkEnoughStationLicense(false);
				for (LdapAgent agent : ldapAgents) {
					runLdapAgent(agent);
				}
				log.debug("LDAP agents FINISHED");
			} catch (LicenseException le){
				log.error("Not Enough Station/LDAP Agent Licenses!", le);
			}
		} else {
			log.debug("SAB configuration is not decrypted -> skipping LDAP agents execution");
		}
	}
	
	@Override
	public void runLdapAgent(String agentName) {
		// Matches the exact agent name and takes the first hit. Before initialize the list is
		// empty, so any name gives RecordNotFoundException.
		LdapAgent agent = ldapAgents.stream()
			.filter((a) -> a.getName().equals(agentName))
			.findFirst().orElseThrow(() -> new RecordNotFoundException(agentName, "LDAP Agent"));
		runLdapAgent(agent);
	}
	
	/**
	 * Checks the license, changes passwords over one connection that try-with-resources closes,
	 * then registers a station for non-domain targets. An LDAPException while listing users skips
	 * the password changes, but registration is still attempted.
	 */
	public void runLdapAgent(LdapAgent agent) {
		log.debug("LDAP Agent: running agent '{}'", agent.getName());
		try {
			licenseService.checkEnoughStationLicense(false);
		} catch (LicenseException le) {
			log.error("Not Enough Station/LDAP Agent Licenses!", le);
			return;
		}

		final AgentConfig agentConfig = agent.getConfig();
		final LDAPAgentConnectionProvider provider = agent.getProvider();
		
		try (LDAPConnectionExt conn = provider.getConnection()) {
			final List<StationUser> users = listAgentTargetUsers(conn, agent);
			for (StationUser user : users) {
				changeUserPassword(conn, agent, user);
			}
		} catch(LDAPException e) {
			log.error("LDAP Agent: Failed to change user passwords - {}", LDAP.errorMessage(e));
		}
		
		// Registration uses the agent name as station name, the same station name
		// getStationPasswordStation supplies for USER and GROUP targets.
		if (agentConfig.getLdapPasswordTarget() != PasswordTarget.DOMAIN) {
				
			try {
				//must register station with password target "user" or "group"
				stationService.register(agentConfig, AgentPlatform.LDAP, agent.getName(), "", null);
			} catch(RuntimeException e) {
				log.error("LDAP Agent: Failed to register - {}", e.getMessage());
			}
			
		}
		log.debug("LDAP Agent: finished agent: {}", agent.getName());
	}

	/**
	 * Generates the password from the station name, the user name for the target, and the agent
	 * config, then writes it to the user's DN. A failure is logged here, so the loop in
	 * runLdapAgent goes on to the next user.
	 */
	protected void changeUserPassword(LDAPConnectionExt conn, LdapAgent agent, StationUser user) {
		final AgentConfig agentConfig = agent.getConfig();
		final LDAPAgentConnectionProvider provider = agent.getProvider();
		
		final String stationName = getStationPasswordStation(agentConfig, agent, provider);
		final String stationUser = getStationPasswordUserName(agentConfig, user);
		final String newPassword = passwordGeneratorService.getPasswordFor(stationName, stationUser, agentConfig);
		
		try {
			log.debug("LDAP Agent: changing password for user: '{}'", user.userDN);
			LDAPUtil.changeUserPassword(conn, user.userDN, newPassword, provider.getServerType());
		} catch(LDAPException e) {
			log.error("LDAP Agent: Failed to change user password for user '{}' - {}", user.userDN, LDAP.errorMessage(e));
		}
		
	}


	/**
	 * DOMAIN targets use the provider's default user domain upper-cased with the English locale,
	 * e.g. "corp" becomes "CORP". All other targets use the agent name.
	 */
	private String getStationPasswordStation(AgentConfig agentConfig, LdapAgent agent,
			final LDAPAgentConnectionProvider provider) {
		return (agentConfig.getLdapPasswordTarget() == PasswordTarget.DOMAIN)
					? provider.getDefaultUserDomain().toUpperCase(Locale.ENGLISH)
							: agent.getName();
	}

	
	/**
	 * USER gives an empty user name, GROUP the member DN, and DOMAIN the station's default user
	 * name from the two-argument StationUser constructor. Any other target value throws
	 * IllegalStateException.
	 */
	private String getStationPasswordUserName(final AgentConfig agentConfig, final StationUser user) {
		switch(agentConfig.getLdapPasswordTarget()) {
		case USER:
			return "";
		case GROUP:
			return user.userDN;
		case DOMAIN:
			return user.userName;
		default:
			throw new IllegalStateException("Illegal Password target value: " + agentConfig.getLdapPasswordTarget());
		}
	}
	
	/**
	 * Picks the user source by password target. USER needs no directory search, and GROUP and
	 * DOMAIN search through conn.
	 */
	private List<StationUser> listAgentTargetUsers(LDAPConnectionExt conn, LdapAgent agent) throws LDAPException {
		final AgentConfig agentConfig = agent.getConfig();
		final LDAPAgentConnectionProvider provider = agent.getProvider();
		
		List<StationUser> result;
		switch(agentConfig.getLdapPasswordTarget()) {
		case USER:
			result = getAgentTargetUserUsers(agentConfig, provider);
			break;
		case GROUP:
			result = getAgentTargetGroupUsers(conn, agentConfig, provider);
			break;
		case DOMAIN:
			result = getAgentTargetDomainUsers(conn, agentConfig, provider);
			break;
		default:
			throw new IllegalStateException("Illegal Password target value: " + agentConfig.getLdapPasswordTarget());
		}
		return result;
	}

	private List<StationUser> getAgentTargetUserUsers(final AgentConfig agentConfig, final LDAPAgentConnectionProvider provider) {
		// Trimmed and lower-cased with the English locale to match the lower-cased exclusion
		// entries, e.g. " CN=Admin,DC=x " becomes "cn=admin,dc=x".
		String userDN = ValueUtil.trimToEmpty(agentConfig.getLdapAdminUserName())
				.toLowerCase(Locale.ENGLISH);
		
		log.debug("LDAP Agent: changing password for USER, user = {}", userDN);

		Set<String> excludeUsers = loadExcludedUsers(provider);
		
		// An excluded configured user yields an empty list, so no password change runs for this
		// agent.
		if (excludeUsers.contains(userDN)) {
			log.debug("LDAP: skipping excluded ldap user: {}", userDN);
			return Collections.emptyList();
		}
		return Collections.singletonList(new StationUser(userDN));
	}

	private List<StationUser> getAgentTargetGroupUsers(
			final LDAPConnectionExt conn,
			final AgentConfig agentConfig,
			final LDAPAgentConnectionProvider provider) throws LDAPException {

		String groupDN = ValueUtil.trimToEmpty(agentConfig.getLdapAdminGroupName())
				.toLowerCase(Locale.ENGLISH);
		
		log.debug("LDAP Agent: changing passwords for GROUP, group = {}", groupDN);

		Set<String> excludeUsers = loadExcludedUsers(provider);
		
		// Each resolved member DN becomes a StationUser whose name and DN are the same string. The
		// exclusion set is passed to the group lookup.
		return LDAPUtil.resolveGroupMembers(conn, groupDN, excludeUsers)
				.stream()
				.map(StationUser::new)
				.collect(Collectors.toList());
	}
	
	/**
	 * Covers Windows stations registered under this agent's config. A station counts only when it
	 * has a default user and its default domain equals the provider's default user domain,
	 * ignoring case.
	 */
	private List<StationUser> getAgentTargetDomainUsers(
			final LDAPConnectionExt conn,
			final AgentConfig agentConfig,
			final LDAPAgentConnectionProvider provider) throws LDAPException {

		List<Station> registeredStations = stationService.list(agentConfig.getName(), AgentPlatform.WINDOWS);
		log.debug("LDAP Agent: changing passwords for DOMAIN (default users)");
		
		List<StationUser> result = new ArrayList<>(registeredStations.size());
		
		String defaulUserDomain = provider.getDefaultUserDomain();

		
		Set<String> excludeUsers = loadExcludedUsers(provider);
		
		for (Station station : registeredStations) {
			final String stationDefaultUser = ValueUtil.trimToEmpty(station.getDefaultUser());
			final String stationDomain = ValueUtil.trimToEmpty(station.getDefaultDomain());
			
			log.debug("LDAP Agent: checking station '{}', default user '{}', domain '{}'",
					station.getStationName(),
					stationDefaultUser,
					stationDomain
					);
			
			// Stations with a blank default user are skipped without a log entry.
			if (ValueUtil.isNotEmpty(stationDefaultUser)) {
				if (defaulUserDomain.equalsIgnoreCase(stationDomain)) {

					log.debug("LDAP Agent: searching for default user '{}' in domain '{}'", stationDefaultUser, stationDomain);
					// A null or empty result means the user was not found or was excluded, and
					// that station is then dropped.
					String domainUser = LDAPUtil.findUser(conn, provider, stationDefaultUser, excludeUsers);
					
					if (ValueUtil.isNotEmpty(domainUser)) {
						log.debug("LDAP Agent: found ldap user '{}'", domainUser);
						// Keeps the station's default user name for password generation and the
						// found DN for the directory change.
						result.add(new StationUser(stationDefaultUser, domainUser));
					} else {
						log.debug("LDAP Agent: user '{}' not found", stationDefaultUser);
					}
				} else {
					//Station has other domain then LDAP server configuration
					continue;
				}
			}
		}
		return result;
	}

	/**
	 * Builds the lower-cased set of accounts left out as targets: this agent's manager DN, each
	 * sync connector's manager DN, and the non-blank DN of every admin user. The English locale
	 * keeps lower-casing independent of the server's default locale.
	 */
	private Set<String> loadExcludedUsers(final LDAPAgentConnectionProvider provider) {
		final Set<String> excludeUsers = new HashSet<>();
		excludeUsers.add(provider.getManagerDN().toLowerCase(Locale.ENGLISH));
		for (LDAPSyncConnector connector : ldapService.getLDAPConnectors()) {
			excludeUsers.add(connector.getManagerDN().toLowerCase(Locale.ENGLISH));
		}
		for (User user : userService.list((Integer)null, null, false)) {
			if (SwbRole.isSwbAdmin(user) && ValueUtil.isNotBlank(user.getDn())) {
				excludeUsers.add(user.getDn().toLowerCase(Locale.ENGLISH));
			}
		}
		return excludeUsers;
	}
	
	
	
	/**
	 * An empty password is the default-password attempt, whose failure is expected and so logged
	 * only at debug. A non-empty password failing is logged at info.
	 */
	private void handleInvalidPassword(char[] cfgPassword, GeneralSecurityException e) {
		if (cfgPassword.length > 0) {
			log.info("Failed to decrypt secure config: {} (probably invalid password)", e.getMessage());
		} else {
			log.debug("Failed to decrypt secure config: {}", e.getMessage());
		}
		
	}
	/**
	 * Every value is decrypted with cfgPassword, and any decryption error aborts the whole
	 * initialize. The config is put into the map only at the end, so a partly read section is
	 * never stored.
	 */
	private void initializeStationGroup(ConfigSection cs, char[] cfgPassword) throws GeneralSecurityException {
		AgentConfig agentConfig = new AgentConfig(cs.getInstanceID());
		agentConfig.setSeedBase(cs.get("seedBase", cfgPassword));
		agentConfig.setPattern(cs.get("pattern", cfgPassword));
		agentConfig.setManageableFromAllDomains(cs.getBoolean("manageableFromAllDomains"));
		
		agentConfig.initPatternChars(
				cs.get("patternChars1", cfgPassword),
				cs.get("patternChars2", cfgPassword),
				cs.get("patternChars3", cfgPassword)
		);
	
		initializeWindowsPlatform(cs, agentConfig, cfgPassword);
		initializeLinuxPlatform(cs, agentConfig, cfgPassword);
		initializeMacPlatform(cs, agentConfig, cfgPassword);
		initializeLdapPlatform(cs, agentConfig, cfgPassword);
		
		// Domain, user and usertag restrictions are applied last. A null list leaves the
		// AgentConfig's own default in place.
		initDomains(agentConfig, cs.getValues("configDomains"));
		initUsers(agentConfig, cs.getValues("configUsers"));
		initUsertags(agentConfig, cs.getValues("configUsertags"));
		
		stationConfigMap.put(agentConfig.getName(), agentConfig);
	}

	/**
	 * Parses each value to an id and keeps only ids the domain service reports as existing,
	 * silently dropping the rest. Duplicates collapse in the set.
	 */
	private void initDomains(AgentConfig agentConfig, List<String> domains) {
		if (domains != null) {
			Set<Integer> domainSet = new HashSet<>(domains.size());
			for (String domainVal : domains) {
				Integer domainId = EnumValueUtil.parseEnumId(domainVal);
				if (domainService.exists(domainId)) {
					domainSet.add(domainId);
				} 
			}
			agentConfig.setDomains(domainSet);
		}
	}

	/**
	 * Same rule as initDomains, applied to user ids checked against the user service.
	 */
	private void initUsers(AgentConfig agentConfig, List<String> users) {
		if (users != null) {
			Set<Integer> userSet = new HashSet<>(users.size());
			for (String userVal : users) {
				Integer userId = EnumValueUtil.parseEnumId(userVal);
				if (userService.exists(userId)) {
					userSet.add(userId);
				} 
			}
			agentConfig.setUsers(userSet);
		}
	}

	/**
	 * Same rule as initDomains, applied to usertag ids checked against the usertag service.
	 */
	private void initUsertags(AgentConfig agentConfig, List<String> usertags) {
		if (usertags != null) {
			Set<Integer> usertagSet = new HashSet<>(usertags.size());
			for (String usertagVal : usertags) {
				Integer usertagId = EnumValueUtil.parseEnumId(usertagVal);
				if (usertagService.exists(usertagId)) {
					usertagSet.add(usertagId);
				} 
			}
			agentConfig.setUsertags(usertagSet);
		}
	}

	
	/**
	 * The platform flag only adds LDAP to the platforms. The password target is read only in the
	 * enterprise edition and only when non-blank. An unknown name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private void initializeLdapPlatform(ConfigSection cs, AgentConfig agentConfig, char[] cfgPassword)
			throws GeneralSecurityException {
		if (cs.getBoolean("ldapPlatform")) {
			agentConfig.getPlatforms().add(AgentPlatform.LDAP);
		}
		agentConfig.setLdapAdminUserName(cs.get("ldapAdminUser", cfgPassword));
		agentConfig.setLdapAdminGroupName(cs.get("ldapAdminGroup", cfgPassword));
		
		if (licenseService.isEnterpriseEdition()) {
			final String ldapTgt = cs.get("ldapPasswordTarget", cfgPassword);
			if (ValueUtil.isNotBlank(ldapTgt)) {
				agentConfig.setLdapPasswordTarget(PasswordTarget.valueOf(ldapTgt));
			}
		}
	}

	/**
	 * Same pattern as the LDAP platform, for Mac admin user, group and password target.
	 */
	private void initializeMacPlatform(ConfigSection cs, AgentConfig stationConfig, char[] cfgPassword)
			throws GeneralSecurityException {
		if (cs.getBoolean("macPlatform")) {
			stationConfig.getPlatforms().add(AgentPlatform.MAC);
		}
		stationConfig.setMacAdminUserName(cs.get("macAdminUser", cfgPassword));
		stationConfig.setMacAdminGroupName(cs.get("macAdminGroup", cfgPassword));
		
		if (licenseService.isEnterpriseEdition()) {
			final String mpt = cs.get("macPasswordTarget", cfgPassword);
			if (ValueUtil.isNotBlank(mpt)) {
				stationConfig.setMacPasswordTarget(PasswordTarget.valueOf(mpt));
			}
		}
	}

	/**
	 * Same pattern as the LDAP platform, for Linux admin user, group and password target.
	 */
	private void initializeLinuxPlatform(ConfigSection cs, AgentConfig stationConfig, char[] cfgPassword)
			throws GeneralSecurityException {
		if (cs.getBoolean("linuxPlatform")) {
			stationConfig.getPlatforms().add(AgentPlatform.LINUX);
		}
		stationConfig.setLinuxAdminUserName(cs.get("linuxAdminUser", cfgPassword));
		stationConfig.setLinuxAdminGroupName(cs.get("linuxAdminGroup", cfgPassword));
		
		
		if (licenseService.isEnterpriseEdition()) {
			final String lpt = cs.get("linuxPasswordTarget", cfgPassword);
			if (ValueUtil.isNotBlank(lpt)) {
				stationConfig.setLinuxPasswordTarget(PasswordTarget.valueOf(lpt));
			}
		}
	}

	/**
	 * Besides the Windows admin user, group and enterprise-only password target, reads the station
	 * name method and three boolean flags. Each one overrides the AgentConfig default only when
	 * its value is non-blank.
	 */
	private void initializeWindowsPlatform(ConfigSection cs, AgentConfig stationConfig, char[] cfgPassword)
			throws GeneralSecurityException {
		if (cs.getBoolean("windowsPlatform")) {
			stationConfig.getPlatforms().add(AgentPlatform.WINDOWS);
		}
		
		stationConfig.setAdminUserName(cs.get("adminUser", cfgPassword));
		stationConfig.setAdminGroupName(cs.get("adminGroup", cfgPassword));
		
		if (licenseService.isEnterpriseEdition()) {
			setPasswordTarget(cs, stationConfig, cfgPassword);
		}
		setStationNameMethod(cs, stationConfig, cfgPassword);
		setUpdateDefaultPassword(cs, stationConfig, cfgPassword);
		setOnlineConfig(cs, stationConfig, cfgPassword);
		setReRegisterable(cs, stationConfig, cfgPassword);
	}

	private void setReRegisterable(ConfigSection cs, AgentConfig stationConfig, char[] cfgPassword)
			throws GeneralSecurityException {
		final String rr = cs.get("reRegisterable", cfgPassword);
		if (ValueUtil.isNotBlank(rr))
		{
			// "true" in any case or "1" give true, and any other non-blank text such as "yes"
			// gives false. The same parsing is used for onlineConfig and updateDefaultPassword.
			stationConfig.setReRegisterable("true".equalsIgnoreCase(rr) || "1".equals(rr));
		}
	}

	private void setOnlineConfig(ConfigSection cs, AgentConfig stationConfig, char[] cfgPassword)
			throws GeneralSecurityException {
		final String ocf = cs.get("onlineConfig", cfgPassword);
		if ( ValueUtil.isNotBlank(ocf)) {
			stationConfig.setOnlineConfig("true".equalsIgnoreCase(ocf) || "1".equals(ocf));
		}
	}

	private void setUpdateDefaultPassword(ConfigSection cs, AgentConfig stationConfig, char[] cfgPassword)
			throws GeneralSecurityException {
		final String udp = cs.get("updateDefaultPassword", cfgPassword);
		if (ValueUtil.isNotBlank(udp)) {
			stationConfig.setUpdateDefaultPassword("true".equalsIgnoreCase(udp) || "1".equals(udp));
		}
	}

	private void setStationNameMethod(ConfigSection cs, AgentConfig stationConfig, char[] cfgPassword)
			throws GeneralSecurityException {
		final String stm = cs.get("stationNameMethod", cfgPassword);
		if (ValueUtil.isNotBlank(stm)) {
			stationConfig.setStationNameMethod(StationNameMethod.valueOf(stm));
		}
	}

	private void setPasswordTarget(ConfigSection cs, AgentConfig stationConfig, char[] cfgPassword)
			throws GeneralSecurityException {
		final String pt = cs.get("passwordTarget", cfgPassword);
		if (ValueUtil.isNotBlank(pt)) {
			stationConfig.setPasswordTarget(PasswordTarget.valueOf(pt));
		}
	}

	/**
	 * The agent name is the section instance ID, the linked config is resolved from the decrypted
	 * "configName", and the connection provider is built from the same section.
	 */
	private void initializeLdapAgent(ConfigSection cs, char[] cfgPassword) throws GeneralSecurityException {
		final String name = cs.getInstanceID();
		final String configName = cs.get("configName", cfgPassword);
		
		LdapAgent ldapAgent = new LdapAgent(name, getAgentConfig(configName), new LDAPAgentConnectionProvider(cs));
		ldapAgents.add(ldapAgent);
	}

	private void initTicketsPassword(char[] cfgPassword) throws GeneralSecurityException {
		final String ticketsPassword = config.get("ticketsPass", cfgPassword);
		// A stored value is handed to the ticket service. Without one, the ticket service's
		// current password is encrypted into the config and saved, so later initializations reuse
		// it.
		if (ticketsPassword  != null) {
			ticketService.setPassword(ticketsPassword);
		} else {
			try {
				config.set("ticketsPass", ticketService.getPassword(), cfgPassword);
				serverConfig.saveConfig();
			} catch (ConfigValueException e) {
				log.error("Error setting ticketsPass: " + e.getMessage(), e);
			}
		}
	}
	
	private void initPasswordToken(char[] cfgPassword) throws GeneralSecurityException {
		try {
			// Reads the raw entry without a password only to test whether it is present. The token
			// is written, encrypted with the current password, only when absent, so checkPassword
			// has something to compare.
			if (ValueUtil.isEmpty(config.get("passwordToken"))) {
				config.set("passwordToken", "SC_TOKEN", cfgPassword);
				serverConfig.saveConfig();
			}
		} catch (ConfigValueException e) {
			log.error("Error setting passwordToken: " + e.getMessage(), e);
		}
	}
	
	@Override
	public void initializeConfig() throws ConfigValueException {
		if (!licenseService.isEnterpriseEdition()) {
			ConfigSection swbSection = config.getSection("swb");
			initializeSwbSection(swbSection);
			for (ConfigSection cs : config.getInstances("swb")) {
				initializeSwbSection(cs);
			}
			config.setModified(false);
		}
	}

	protected void initializeSwbSection(ConfigSection cs) throws ConfigValueException {
		// Password targets become hidden and read-only, while admin groups become hidden only. All
		// of them are marked to be disabled when hidden.
		cs.getValue("passwordTarget").setHidden().setReadOnly().setDisableOnHide(true);
		
		cs.getValue("adminGroup").setHidden().setDisableOnHide(true);
		
		cs.getValue("linuxPasswordTarget").setHidden().setReadOnly().setDisableOnHide(true);
		cs.getValue("linuxAdminGroup").setHidden().setDisableOnHide(true);
		
		cs.getValue("macPasswordTarget").setHidden().setReadOnly().setDisableOnHide(true);
		cs.getValue("macAdminGroup").setHidden().setDisableOnHide(true);
		
		cs.getValue("ldapPasswordTarget").setHidden().setReadOnly().setDisableOnHide(true);
		cs.getValue("ldapAdminGroup").setHidden().setDisableOnHide(true);
	}

	@Override
	public boolean initializeWithSCPassword(Request request) {
		final String password = getSCPassword(request);
		// A missing cookie gives false without attempting decryption.
		return (password != null && initialize(password.toCharArray()));
	}
	
	@Override
	public boolean initializeWithDefaultPassword() {
		// The empty password is the default used when the config was not protected with a custom
		// one.
		return initialize("".toCharArray());
	}

	@Override
	public boolean checkSCPassword(Request request) {
		final String password = getSCPassword(request);
		return (password != null && checkPassword(password.toCharArray()));
	}
	
	@Override
	public boolean checkDefaultPassword() {
		return checkPassword("".toCharArray());
	}
	
	@Override
	public String getSCPassword(Request request) {
		return Session.getCurrent().getSecureCookie(request, SC_PASSWORD_COOKIE, null);
	}
	
	@Override
	public void setSCPassword(Response response, String password) {
		Session.getCurrent().setSecureCookie(response, SC_PASSWORD_COOKIE, password);
	}
	
	@Override
	public AgentConfig getPermittedAgentConfig(String configName) throws AccessDeniedException {
		return getAgentConfig(configName, true);
	}

	@Override
	public AgentConfig getAgentConfig(String configName) {
		return getAgentConfig(configName, false);

	}
	/**
	 * "*" returns the default config and skips the permission check. A null permitted set, when
	 * there is no current user, also skips the check. For an unknown name,
	 * checkConfigsInitialization first throws a more specific error when sections are absent or
	 * still encrypted.
	 */
	private AgentConfig getAgentConfig(String configName, boolean checkPermissions) {
		if ("*".equals(configName)) {
			return getDefaultAgentConfig();
		}
		
		if (checkPermissions) {
			Set<String> permittedConfigs = getUserPermittedConfigs();
			if (permittedConfigs != null) {
				if (permittedConfigs.isEmpty() && log.isDebugEnabled()) {
					log.warn("No Permitted agent config");
				}
				if (!permittedConfigs.contains(configName)) {
					throw new AccessDeniedException(
							Localized.msg("m:errors.access.denied.agent.config", configName), 
							"You do not have permissions to agent configuration with name " + configName);
				}
			}
		}
		AgentConfig sc = stationConfigMap.get(configName);
		if (sc == null) {
			checkConfigsInitialization();
			throw new AppRuntimeException(
					Localized.msg("m:errors.missing.agent.config", configName), 
					"Missing agent config " + configName);
		}
		return sc;
	}

	@Override
	public AgentConfig getDefaultAgentConfig() {
		checkConfigsInitialization();
		List<AgentConfig> permittedConfigs = getAgentConfigs();
		if (permittedConfigs.isEmpty()) {
			throw new AppRuntimeException("m:errors.no.permitted.agent.config", "No Permitted agent config");
		}
		return permittedConfigs.get(0);
	}

	/**
	 * Checks run in order: no "swb" sections at all means missing configs, and an uninitialized
	 * service or an empty map means not yet decrypted.
	 */
	private void checkConfigsInitialization() {
		if (config.getInstances("swb").isEmpty()) {
			throw new AppRuntimeException("m:errors.missing.agent.configs", "Missing agent configs");
		}
		if (!isInitialized() || stationConfigMap.isEmpty()) {
			throw new AppRuntimeException("m:errors.encrypted.agent.configs", "Agent configs are not yet decrypted");
		}
	}

	@Override
	public List<AgentConfig> getAgentConfigs() {
		// Filtered by isVisibleConfig and sorted by name with AGENT_CONFIG_CMP.
		Set<String> domainPermittedConfigs = getPermittedConfigs();
		return stationConfigMap.values()
				.stream()
				.filter((ac) -> isVisibleConfig(ac, domainPermittedConfigs))
				.sorted(AGENT_CONFIG_CMP)
				.collect(Collectors.toList());
	}

	@Override
	public List<String> getAgentConfigNames() {
		Set<String> domainPermittedConfigs = getPermittedConfigs();
		return stationConfigMap.values()
				.stream()
				.filter((ac) -> isVisibleConfig(ac, domainPermittedConfigs))
				.map(AgentConfig::getName)
				.sorted()
				.collect(Collectors.toList());
	}

	/**
	 * && binds tighter than ||. A config is visible with no current user (null set), or when it is
	 * unrestricted and the user's domain lists it, or when its domains, users or usertags match
	 * the user. Example: restricted config "B" with domains {5} is visible to a domain-5 user even
	 * if that domain does not list "B".
	 */
	private boolean isVisibleConfig(AgentConfig ac, Set<String> permittedConfigs) {
		final User cu = UserContext.currentUser();
		return permittedConfigs == null
					|| ac.getDomains().isEmpty() && ac.getUsers().isEmpty() && ac.getUsertags().isEmpty() && permittedConfigs.contains(ac.getName())
					|| ac.getDomains().contains(cu.getDomain())
					|| ac.getUsers().contains(cu.getId())
					|| ac.getUsertags().stream().anyMatch(usertagService.listUsertagIds(cu)::contains);
	}

	@Override
	public List<String> getAllAgentConfigNames() {
		// All names, with no permission filter.
		return stationConfigMap.values()
				.stream()
				.map(AgentConfig::getName)
				.sorted()
				.collect(Collectors.toList());
	}

	@Override
	public List<AgentConfig> getAllAgentConfigs() {
		return stationConfigMap.values()
				.stream()
				.sorted(AGENT_CONFIG_CMP)
				.collect(Collectors.toList());
	}
	
	@Override
	public List<AgentConfig> getManageableAgentConfigs() {
		// Non-admins get an empty list. Admins get configs manageable from all domains plus those
		// their domain lists, kept in name order.
		User cu = UserContext.currentUser();
		if (ValueUtil.isNotTrue(cu.getSwbAdmin())) {
			return Collections.EMPTY_LIST;
		}
		List<AgentConfig> ret = new ArrayList<>();
		List<AgentConfig> allConfigs = getAllAgentConfigs();
		Set<String> permittedConfigs = getPermittedConfigs();
		allConfigs.forEach(c -> {
			if (c.isManageableFromAllDomains() || permittedConfigs.contains(c.getName())) {
				ret.add(c);
			}
		});
		return ret;
	}

	@Override
	public Set<String> getPermittedConfigs() {
		final User currentUser = UserContext.currentUser();
		if (currentUser != null) {
			return new HashSet<>(domainService.getAgentConfigs(currentUser.getDomain()));
		}
		return null;
	}

	@Override
	public Set<String> getUserPermittedConfigs() {
		Set<String> domainPermittedConfigs = getPermittedConfigs();
		if (domainPermittedConfigs != null) {
			return stationConfigMap.values()
					.stream()
					.filter((ac) -> isVisibleConfig(ac, domainPermittedConfigs))
					.map(AgentConfig::getName)
					.collect(Collectors.toSet());
		}
		return null;
	}

	@Override
	public Map<String, String> getConfigDomains() {
		Map<String, String> result = new HashMap<>();
		domainService.list().forEach((domain) -> {
			domainService.getAgentConfigs(domain.getId())
				.forEach((configName) -> {
					String s = result.put(configName, domain.getName());
				});
		});
		return result;
	}

	/**
	 * Orders by name with String.compareTo, which is case-sensitive, so "Zeta" sorts before
	 * "alpha".
	 */
	private static final Comparator<AgentConfig> AGENT_CONFIG_CMP = new AgentConfigCmp();
	
	private static final class AgentConfigCmp implements Comparator<AgentConfig> {

		@Override
		public int compare(AgentConfig ac1, AgentConfig ac2) {
			return ac1.getName().compareTo(ac2.getName());
		}
		
	}
	
	@Override
	public boolean isConfigExist(String configName) {
		// Pure existence check, ignoring permissions and the initialized flag.
		return stationConfigMap.keySet().contains(configName);
	}
	
	@Override
	public boolean isConfigVisible(String configName) {
		// A null set, when there is no current user, makes every config invisible here, unlike
		// getAgentConfig, where null means unrestricted.
		Set<String> permittedConfigs = getUserPermittedConfigs();
		return permittedConfigs != null && permittedConfigs.contains(configName);
	}
	
	@Override
	public void checkConfigPermitted(String configName) throws AccessDeniedException {
		if (!isConfigVisible(configName)) {
			throw new AccessDeniedException();
		}
	}
	
	/**
	 * Pairs the name used for password generation with the DN whose password is changed. The
	 * one-argument constructor uses the DN for both.
	 */
	private static final class StationUser {
		final String userName;
		final String userDN;
		
		StationUser(String userDN) {
			this(userDN, userDN);
		}

		StationUser(String userName, String userDN) {
			super();
			this.userName = userName;
			this.userDN = userDN;
		}
	}
}
