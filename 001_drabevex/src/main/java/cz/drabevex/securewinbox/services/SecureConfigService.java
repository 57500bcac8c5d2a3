/*
 * Decrypts the secure configuration with a caller-supplied password and keeps the result in
 * memory. initialize turns each "swb" section into an AgentConfig keyed by instance ID and each
 * "ldapAgent" section into an LdapAgent bound to one of those configs. It then stores the tickets
 * password and a password token that checkPassword later uses to verify a password. The
 * initialized flag gates password checks, lookups and the hourly LDAP agent runs. Each agent run
 * lists target users for its PasswordTarget, skips excluded DNs, and sets each user's password to
 * one from the password generator. Lookups filter configs by the current user's domain and user
 * id.
 */
package cz.drabevex.securewinbox.services;

import static cz.drabevex.libs.util.ValueUtil.isEmpty;
import static cz.drabevex.libs.util.ValueUtil.isNotBlank;
import static cz.drabevex.libs.util.ValueUtil.isNotEmpty;
import static cz.drabevex.libs.util.ValueUtil.trimToEmpty;

import com.novell.ldap.LDAPException;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.ldap.LDAP;
import cz.drabevex.libs.ldap.LDAPConnectionExt;
import cz.drabevex.libs.restlet.SessionSecurity;
import cz.drabevex.libs.util.EnumValueUtil;
import cz.drabevex.libs.util.Localized;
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
import org.springframework.scheduling.annotation.Scheduled;

/**
 * The config password travels as a char array, either the empty default or one read from the
 * secure cookie, and is passed to every encrypted read.
 */
public class SecureConfigService implements SecureConfig {

	/**
	 * Name of the secure cookie that carries the config password between requests; getSCPassword
	 * reads it and setSCPassword writes it.
	 */
	private static final String SC_PASSWORD_COOKIE = "scp";
	
	private static final Logger log = LoggerFactory.getLogger(SecureConfigService.class);

	private final Config config;
	private final TicketService ticketService;

	@Resource
	private SessionSecurity sessionSecurity;
	@Resource
	private DomainService domainService;
	@Resource
	private UserService userService;
	@Resource
	private LDAPService ldapService;
	@Resource
	private StationService stationService;
	@Resource(name = "configService")
	private ServerConfigProvider serverConfig;
	@Resource
	private AdminPasswordGeneratorService passwordGeneratorService;
	@Resource
	private LicenseService licenseService;

	/**
	 * Cleared at the start of each initialize and set only after every section has decrypted, so a
	 * failed attempt leaves isInitialized false.
	 */
	private final AtomicBoolean initialized = new AtomicBoolean( false );
	/**
	 * Agent configs keyed by "swb" instance ID; concurrent because scheduled agent runs and
	 * request threads read it while initialize may clear and refill it.
	 */
	private final ConcurrentMap<String, AgentConfig> stationConfigMap = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write, so the loop in runLdapAgents works on a snapshot even if initialize clears
	 * and refills the list during a run.
	 */
	private final List<LdapAgent> ldapAgents = new CopyOnWriteArrayList<>();
	
	public SecureConfigService(Config config, TicketService ticketService) {
		this.config= config;
		this.ticketService= ticketService;
	}
	
	
	@Override
	public boolean isInitialized() {
		return initialized.get();
	}

	@Override
	public boolean checkPassword(char[] cfgPassword) {
		if (!initialized.get()) {
			throw new AppRuntimeException( "Application config is not yet initialized" );			
		}
		try {
			String passwordToken= config.get("passwordToken", cfgPassword);
			return "SC_TOKEN".equals(passwordToken);
		}
		catch (GeneralSecurityException e) {
			handleInvalidPassword(cfgPassword, e);
			return false;
		}
	}

	
	@Override
	public boolean initialize( char[] cfgPassword ) {
		initialized.set(false);
		try {
			stationConfigMap.clear();
			for (ConfigSection cs : config.getInstances("swb")) {
				initializeStationGroup(cs, cfgPassword);
			}
			ldapAgents.clear();
			for (ConfigSection cs : config.getInstances("ldapAgent")) {
				initializeLdapAgent(cs, cfgPassword);
			}
			initTicketsPassword(cfgPassword);
			initPasswordToken(cfgPassword);		
			// Tickets are loaded only once; a later re-initialize keeps the tickets already in
			// memory.
			if (!ticketService.isLoaded()) {
				ticketService.load();
			}
			log.info( "SAB configuration successfuly decrypted" );
		} catch (GeneralSecurityException e) {
			handleInvalidPassword(cfgPassword, e);
			return false;
		}
		// The flag must be set before runLdapAgents, which skips every agent while isInitialized
		// is false.
		initialized.set(true);
		runLdapAgents();
		return true;
	}


	/**
	 * Spring cron that fires at minute 0 of every hour. It does nothing until a successful
	 * initialize.
	 */
	@Scheduled(cron="0 0 * * * ?")
	public void runLdapAgents() {
		if (isInitialized()) {
			log.debug("running LDAP agents");
			for (LdapAgent agent : ldapAgents) {
				runLdapAgent(agent);
			}
			log.debug("LDAP agents FINISHED");
		}
		else {
			log.debug("SAB configuration is not decrypted -> skipping LDAP agents execution");
		}
	}

	
	@Override
	public void runLdapAgent( String agentName ) {
		LdapAgent agent= ldapAgents.stream().filter( a -> a.getName().equals(agentName) ).findFirst().orElseThrow(() -> new RecordNotFoundException(agentName, "LDAP Agent") );
		runLdapAgent(agent);
	}

	/**
	 * One connection serves all target users. An LDAPException while connecting or listing users
	 * ends this agent's batch. A failure for a single user is caught in changeUserPassword, so the
	 * other users are still processed. Station registration below runs even after a failed batch.
	 */
	public void runLdapAgent( LdapAgent agent ) {
		log.debug("LDAP Agent: running agent '{}'", agent.getName());
		AgentConfig agentConfig= agent.getConfig();
		LDAPAgentConnectionProvider provider= agent.getProvider();

		try (LDAPConnectionExt conn= provider.getConnection()) {
			for (StationUser user : listAgentTargetUsers(conn, agent)) {
				changeUserPassword(conn, agent, user);
			}
		} catch (LDAPException e) {
			log.error("LDAP Agent: Failed to change user passwords - {}", LDAP.errorMessage(e));
		}
		// For USER and GROUP targets the agent registers itself as an LDAP station under its own
		// name. DOMAIN passwords are keyed by the domain name, so nothing is registered.
		if (agentConfig.getLdapPasswordTarget() != PasswordTarget.DOMAIN) {
			stationService.register(agentConfig, AgentPlatform.LDAP, agent.getName(), "", null);
		}
		log.debug("LDAP Agent: finished agent: {}", agent.getName());
	}
	
	/**
	 * The new password comes from the generator, keyed by a station name and user name that depend
	 * on the password target. Each user is changed on its own, and an LDAP failure is only logged.
	 */
	protected void changeUserPassword(LDAPConnectionExt conn, LdapAgent agent, StationUser user) {
		AgentConfig agentConfig= agent.getConfig();
		LDAPAgentConnectionProvider provider= agent.getProvider();
		
		String stationName= getStationPasswordStation(agentConfig, agent, provider);
		String stationUser= getStationPasswordUserName(agentConfig, user);
		String newPassword= passwordGeneratorService.getPasswordFor(stationName, stationUser, agentConfig);
		try {
			log.debug("LDAP Agent: changing password for user: '{}'", user.userDN );
			LDAPUtil.changeUserPassword(conn, user.userDN, newPassword, provider.getServerType());
		} catch (LDAPException e) {
			log.error("LDAP Agent: Failed to change user password for user '{}' - {}", user.userDN, LDAP.errorMessage(e));
		}
	}

	private String getStationPasswordStation(AgentConfig agentConfig, LdapAgent agent, LDAPAgentConnectionProvider provider) {
		// DOMAIN keys by the provider's default user domain in upper case, so "corp" becomes
		// "CORP"; USER and GROUP key by the agent name.
		return agentConfig.getLdapPasswordTarget() == PasswordTarget.DOMAIN ? provider.getDefaultUserDomain().toUpperCase(Locale.ENGLISH) : agent.getName();
	}

	private String getStationPasswordUserName(AgentConfig agentConfig, StationUser user) {
		// USER gives an empty user part, so the agent has one password. GROUP keys by each
		// member's DN. DOMAIN keys by the station's default user name, such as "admin", not by its
		// DN.
		switch (agentConfig.getLdapPasswordTarget()) {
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
	 * Picks how target users are found from the agent config's LDAP password target. An
	 * LDAPException from the GROUP or DOMAIN search reaches runLdapAgent.
	 */
	private List<StationUser> listAgentTargetUsers(LDAPConnectionExt conn, LdapAgent agent) throws LDAPException {
		AgentConfig agentConfig= agent.getConfig();
		LDAPAgentConnectionProvider provider= agent.getProvider();

		List<StationUser> result;
		switch (agentConfig.getLdapPasswordTarget()) {
			case USER:
				result= getAgentTargetUserUsers(agentConfig, provider);
				break;
			case GROUP:
				result= getAgentTargetGroupUsers(conn, agentConfig, provider);
				break;
			case DOMAIN:
				result= getAgentTargetDomainUsers(conn, agentConfig, provider);
				break;
			default:
				throw new IllegalStateException("Illegal Password target value: " + agentConfig.getLdapPasswordTarget());
		}
		return result;
	}

	private List<StationUser> getAgentTargetUserUsers(AgentConfig agentConfig, LDAPAgentConnectionProvider provider) {
		// Trimmed and lower-cased so it matches the lower-cased exclusion set; " CN=Adm,DC=x "
		// becomes "cn=adm,dc=x".
		String userDN= trimToEmpty(agentConfig.getLdapAdminUserName()).toLowerCase(Locale.ENGLISH);
		log.debug("LDAP Agent: changing password for USER, user = {}", userDN);
		Set<String> excludeUsers= loadExcludedUsers(provider);
		// An excluded admin DN gives an empty list, so its password is never changed.
		if (excludeUsers.contains(userDN)) {
			log.debug("LDAP: skipping excluded ldap user: {}", userDN);
			return Collections.emptyList();
		}
		return Collections.singletonList( new StationUser(userDN) );
	}

	private List<StationUser> getAgentTargetGroupUsers(LDAPConnectionExt conn, AgentConfig agentConfig, LDAPAgentConnectionProvider provider) throws LDAPException {
		// Lower-cased like the user DN; LDAPUtil.findUsers receives the exclusion set along with
		// the group DN.
		String groupDN= trimToEmpty(agentConfig.getLdapAdminGroupName()).toLowerCase(Locale.ENGLISH);
		log.debug("LDAP Agent: changing passwords for GROUP, group = {}", groupDN);
		Set<String> excludeUsers= loadExcludedUsers(provider);
		return LDAPUtil.findUsers(conn, provider, groupDN, excludeUsers).stream().map( StationUser::new ).collect(Collectors.toList());
	}

	private List<StationUser> getAgentTargetDomainUsers(LDAPConnectionExt conn, AgentConfig agentConfig, LDAPAgentConnectionProvider provider) throws LDAPException {
		// Only Windows stations registered under this agent config's name are considered.
		List<Station> registeredStations= stationService.list(agentConfig.getName(), AgentPlatform.WINDOWS);
		log.debug("LDAP Agent: changing passwords for DOMAIN (default users)");
		List<StationUser> result= new ArrayList<>(registeredStations.size());
		String defaulUserDomain= provider.getDefaultUserDomain();
		Set<String> excludeUsers= loadExcludedUsers(provider);
		for (Station station : registeredStations) {
			String stationDefaultUser= trimToEmpty(station.getDefaultUser());
			String stationDomain= trimToEmpty(station.getDefaultDomain());
			
			log.debug("LDAP Agent: checking station '{}', default user '{}', domain '{}'", station.getStationName(), 
					stationDefaultUser, stationDomain);

			// A station counts only if it has a default user and its default domain equals the
			// provider's default user domain, ignoring case. Station domain "CORP" with provider
			// domain "corp" is searched; "OTHER" is skipped.
			if (isNotEmpty(stationDefaultUser) && defaulUserDomain.equalsIgnoreCase(stationDomain)) {
				log.debug("LDAP Agent: searching for default user '{}' in domain '{}'", stationDefaultUser, stationDomain);
				String domainUser= LDAPUtil.findUser(conn, provider, stationDefaultUser, excludeUsers);
				if (isNotEmpty(domainUser)) {
					log.debug("LDAP Agent: found ldap user '{}'", domainUser);
					// The station's user name is kept beside the found DN because DOMAIN keys
					// passwords by name while the LDAP change uses the DN.
					result.add(new StationUser(stationDefaultUser, domainUser));
				} else {
					log.debug("LDAP Agent: user '{}' not found", stationDefaultUser);
				}
			}
		}
		return result;
	}

	/**
	 * Builds the DNs that must never get a generated password: this agent's manager DN, every sync
	 * connector's manager DN, and the DN of each SWB admin user that has one. All are lower-cased
	 * so they match lower-cased lookups. The set is rebuilt on each call, so role and connector
	 * changes take effect on the next run.
	 */
	private Set<String> loadExcludedUsers(LDAPAgentConnectionProvider provider) {
		Set<String> excludeUsers= new HashSet<>();
		excludeUsers.add(provider.getManagerDN().toLowerCase(Locale.ENGLISH));
		for (LDAPSyncConnector connector : ldapService.getConnectors()) {
			excludeUsers.add(connector.getManagerDN().toLowerCase(Locale.ENGLISH));
		}
		for (User user : userService.list((Integer) null, null, false)) {
			if (SwbRole.isSwbAdmin(user) && isNotBlank(user.getDn())) {
				excludeUsers.add(user.getDn().toLowerCase(Locale.ENGLISH));
			}
		}
		return excludeUsers;
	}

	
	/**
	 * Only logs; the callers decide to return false.
	 */
	private void handleInvalidPassword(char[] cfgPassword, GeneralSecurityException e) {
		// an empty password is the default one, its failure is logged only at debug level
		if (cfgPassword.length > 0) {
			log.info("Failed to decrypt secure config: {} (probably invalid password)", e.getMessage());
		} else {
			log.debug("Failed to decrypt secure config: {}", e.getMessage());
		}
	}
		
	
	/**
	 * The instance ID becomes the config name and map key, so a later section with the same ID
	 * replaces an earlier one. Any encrypted read may throw GeneralSecurityException, which goes
	 * up to initialize before the config is stored.
	 */
	private void initializeStationGroup(ConfigSection cs, char[] cfgPassword) throws GeneralSecurityException {
		AgentConfig agentConfig= new AgentConfig(cs.getInstanceID());
		agentConfig.setSeedBase( cs.get("seedBase",cfgPassword) );
		agentConfig.setPattern( cs.get("pattern",cfgPassword) );			
		agentConfig.initPatternChars( cs.get("patternChars1",cfgPassword), cs.get("patternChars2",cfgPassword), cs.get("patternChars3",cfgPassword) );
		initializeWindowsPlatform(cs, agentConfig, cfgPassword);
		initializeLinuxPlatform(cs, agentConfig, cfgPassword);
		initializeMacPlatform(cs, agentConfig, cfgPassword);
		initializeLdapPlatform(cs, agentConfig, cfgPassword);
		// Domain and user restriction lists are read without the password.
		initDomains(agentConfig, cs.getValues("configDomains"));
		initUsers(agentConfig, cs.getValues("configUsers"));
		stationConfigMap.put( agentConfig.getName(), agentConfig);
	}

	
	/**
	 * Values are parsed as enum IDs, and IDs whose domain no longer exists are dropped. A null
	 * list leaves the config's domain set unchanged.
	 */
	private void initDomains(AgentConfig agentConfig, List<String> domains) {
		if (domains != null) {
			Set<Integer> domainSet= new HashSet<>(domains.size());
			for (String domainVal : domains) {
				Integer domainId= EnumValueUtil.parseEnumId(domainVal);
				if (domainService.exists(domainId)) {
					domainSet.add(domainId);
				}
			}
			agentConfig.setDomains(domainSet);
		}
	}

	/**
	 * Same as initDomains but for user IDs. Unknown users are dropped, and a null list leaves the
	 * set unchanged.
	 */
	private void initUsers(AgentConfig agentConfig, List<String> users) {
		if (users != null) {
			Set<Integer> userSet= new HashSet<>(users.size());
			for (String userVal : users) {
				Integer userId= EnumValueUtil.parseEnumId(userVal);
				if (userService.exists(userId)) {
					userSet.add(userId);
				}
			}
			agentConfig.setUsers(userSet);
		}
	}

	
	/**
	 * The platform flag is added when set. The password target is honoured only in the enterprise
	 * edition, and a blank value keeps the config's default. An unknown name makes valueOf throw
	 * IllegalArgumentException, which initialize does not catch.
	 */
	private void initializeLdapPlatform(ConfigSection cs, AgentConfig agentConfig, char[] cfgPassword) throws GeneralSecurityException {
		if (cs.getBoolean("ldapPlatform")) {
			agentConfig.getPlatforms().add(AgentPlatform.LDAP);
		}
		agentConfig.setLdapAdminUserName(cs.get("ldapAdminUser", cfgPassword));
		agentConfig.setLdapAdminGroupName(cs.get("ldapAdminGroup", cfgPassword));
		if (licenseService.isEnterpriseEdition()) {
			String ldapTgt= cs.get("ldapPasswordTarget", cfgPassword);
			if (isNotBlank(ldapTgt)) {
				agentConfig.setLdapPasswordTarget(PasswordTarget.valueOf(ldapTgt));
			}
		}
	}


	/**
	 * Same pattern as the LDAP platform for the macOS admin user, group and password target.
	 */
	private void initializeMacPlatform(ConfigSection cs, AgentConfig stationConfig, char[] cfgPassword) throws GeneralSecurityException {
		if (cs.getBoolean("macPlatform")) {
			stationConfig.getPlatforms().add(AgentPlatform.MAC);
		}
		stationConfig.setMacAdminUserName(cs.get("macAdminUser",cfgPassword));
		stationConfig.setMacAdminGroupName(cs.get("macAdminGroup",cfgPassword));
		if (licenseService.isEnterpriseEdition()) {
			String mpt= cs.get("macPasswordTarget",cfgPassword);
			if (isNotBlank(mpt)) {
				stationConfig.setMacPasswordTarget(PasswordTarget.valueOf(mpt));
			}
		}
	}


	/**
	 * Same pattern as the LDAP platform for the Linux admin user, group and password target.
	 */
	private void initializeLinuxPlatform(ConfigSection cs, AgentConfig stationConfig, char[] cfgPassword) throws GeneralSecurityException {
		if (cs.getBoolean("linuxPlatform")) {
			stationConfig.getPlatforms().add(AgentPlatform.LINUX);
		}
		stationConfig.setLinuxAdminUserName(cs.get("linuxAdminUser",cfgPassword));
		stationConfig.setLinuxAdminGroupName(cs.get("linuxAdminGroup",cfgPassword));
		if (licenseService.isEnterpriseEdition()) {
			String lpt= cs.get("linuxPasswordTarget",cfgPassword);
			if (isNotBlank(lpt)) {
				stationConfig.setLinuxPasswordTarget(PasswordTarget.valueOf(lpt));
			}
		}
	}

	
	/**
	 * Besides the admin user, group and enterprise-only password target, Windows also carries the
	 * station-name method and two boolean options.
	 */
	private void initializeWindowsPlatform(ConfigSection cs, AgentConfig stationConfig, char[] cfgPassword) throws GeneralSecurityException {
		if (cs.getBoolean("windowsPlatform")) {
			stationConfig.getPlatforms().add(AgentPlatform.WINDOWS);
		}
		stationConfig.setAdminUserName(cs.get("adminUser",cfgPassword));
		stationConfig.setAdminGroupName(cs.get("adminGroup",cfgPassword));
		if (licenseService.isEnterpriseEdition()) {
			setPasswordTarget(cs, stationConfig, cfgPassword);
		}
		setStationNameMethod(cs, stationConfig, cfgPassword);
		setUpdateDefaultPassword(cs, stationConfig, cfgPassword);
		setOnlineConfig(cs, stationConfig, cfgPassword);
	}

	private void setOnlineConfig( ConfigSection cs, AgentConfig stationConfig, char[] cfgPassword ) throws GeneralSecurityException {
		// "true" in any case or "1" gives true, and any other non-blank value gives false. "TRUE"
		// is true, "yes" is false, and blank keeps the default.
		String ocf= cs.get("onlineConfig",cfgPassword);
		if (isNotBlank(ocf)) {
			stationConfig.setOnlineConfig( "true".equalsIgnoreCase(ocf) || "1".equals(ocf) );
		}
	}

	private void setUpdateDefaultPassword( ConfigSection cs, AgentConfig stationConfig, char[] cfgPassword ) throws GeneralSecurityException {
		// Same parsing as onlineConfig: "true" ignoring case or "1" is true, other non-blank
		// values are false.
		String udp= cs.get("updateDefaultPassword",cfgPassword);
		if (isNotBlank(udp)) {
			stationConfig.setUpdateDefaultPassword( "true".equalsIgnoreCase( udp ) || "1".equals( udp ) );
		}
	}

	private void setStationNameMethod(ConfigSection cs, AgentConfig stationConfig, char[] cfgPassword) throws GeneralSecurityException {
		// Blank keeps the default; an unknown name throws IllegalArgumentException from valueOf.
		String stm= cs.get("stationNameMethod",cfgPassword);
		if (isNotBlank(stm)) {
			stationConfig.setStationNameMethod(StationNameMethod.valueOf(stm));
		}
		
	}

	private void setPasswordTarget(ConfigSection cs, AgentConfig stationConfig, char[] cfgPassword) throws GeneralSecurityException {
		String pt= cs.get("passwordTarget",cfgPassword);
		if (isNotBlank(pt)) {
			stationConfig.setPasswordTarget(PasswordTarget.valueOf(pt));
		}
	}


	private void initializeLdapAgent(ConfigSection cs, char[] cfgPassword) throws GeneralSecurityException {
		String name= cs.getInstanceID();
		// "*" binds the agent to the first config in name order: with configs "b" and "a" it gets
		// "a". With no configs at all it ends up in the exception below.
		String configName= cs.get("configName", cfgPassword);
		AgentConfig agentConfig= "*".equals(configName) ? getAllAgentConfigs().stream().findFirst().orElse(null) : stationConfigMap.get(configName);
		if (agentConfig == null) {
			// This is an AppRuntimeException, not a GeneralSecurityException, so it propagates out
			// of initialize instead of returning false.
			throw new AppRuntimeException(Localized.msg("m:errors.missing.agent.config", configName), "Missing agent config " + configName);
		}
		LdapAgent ldapAgent= new LdapAgent(name,  agentConfig, new LDAPAgentConnectionProvider(cs));
		ldapAgents.add(ldapAgent);
	}

	private void initTicketsPassword(char[] cfgPassword) throws GeneralSecurityException {
		// If a tickets password is stored, the ticket service adopts it. Otherwise the service's
		// current password is encrypted into the config and saved, so later starts reuse it. A
		// save failure is only logged.
		String ticketsPassword= config.get("ticketsPass", cfgPassword); 
		if (ticketsPassword != null) {
			ticketService.setPassword(ticketsPassword);
		} else {
			try {
				config.set("ticketsPass", ticketService.getPassword(), cfgPassword);
				serverConfig.saveConfig();
			} catch (ConfigValueException e) {
				log.error( "Error setting ticketsPass: " + e.getMessage(), e );
			}
		}
	}

	private void initPasswordToken(char[] cfgPassword) throws GeneralSecurityException {
		try {
			// Read without the password only to test for emptiness. The token is written encrypted
			// once, and later checkPassword calls decrypt it back to the marker.
			if (isEmpty(config.get("passwordToken"))) {
				config.set("passwordToken", "SC_TOKEN", cfgPassword);
				serverConfig.saveConfig();
			}
		} catch (ConfigValueException e) {
			log.error( "Error setting passwordToken: " + e.getMessage(), e );
		}
	}

	@Override
	public void initializeConfig() throws ConfigValueException {
		if (!licenseService.isEnterpriseEdition()) {
			ConfigSection swbSection= config.getSection("swb");
			initializeSwbSection(swbSection);
			for(ConfigSection cs : config.getInstances("swb")) {
				initializeSwbSection(cs);
			}
			config.setModified(false);
		}
	}

	protected void initializeSwbSection(ConfigSection cs) throws ConfigValueException {
		// Password targets are hidden and read-only, while admin groups are only hidden; both are
		// disabled when hidden.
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
		String password= getSCPassword(request);
		return password != null ? initialize(password.toCharArray()) : false;
	}

	@Override
	public boolean initializeWithDefaultPassword() {
		return initialize("".toCharArray());
	}

	
	@Override
	public boolean checkSCPassword(Request request) {
		String password= getSCPassword(request);
		return password != null ? checkPassword(password.toCharArray()) : false;
	}

	@Override
	public boolean checkDefaultPassword() {
		return checkPassword("".toCharArray());
	}

	
	@Override
	public String getSCPassword(Request request) {
		String scPassword= null;
		try {
			scPassword= sessionSecurity.getSecureCookie(request, SC_PASSWORD_COOKIE);
		} catch (GeneralSecurityException e) {
			if (log.isDebugEnabled()) {
				log.debug("failed to get scp cookie value: "+e.getMessage());
			}
		}
		return scPassword;
	}

	@Override
	public void setSCPassword(Response response, String password) {
		try {
			sessionSecurity.setSecureCookie(response, SC_PASSWORD_COOKIE, password);
		} catch (GeneralSecurityException e) {
			log.error("Error setting secure-config cookie!", e);
		}
	}

	
	@Override
	public AgentConfig getAgentConfig(String configName) {
		if ("*".equals(configName)) {
			return getDefaultAgentConfig();
		}
	   	Set<String> permittedConfigs= getUserPermittedConfigs();
    	if (permittedConfigs != null) {
       		if (permittedConfigs.isEmpty() && log.isDebugEnabled()) {
       			log.warn("No Permitted agent config");
       		}
    		if (!permittedConfigs.contains(configName)) {
    			throw new AccessDeniedException(Localized.msg("m:errors.access.denied.agent.config", configName), "You do not have permissions to agent config " + configName);
    		}
    	}
		AgentConfig sc= stationConfigMap.get( configName );
		if (sc == null) {
			checkConfigsInitialization();
			throw new AppRuntimeException(Localized.msg("m:errors.missing.agent.config", configName), "Missing agent config " + configName);
		}
		return sc;
	}

	@Override
	public AgentConfig getDefaultAgentConfig() {
		checkConfigsInitialization();
		List<AgentConfig> permittedConfigs= getAgentConfigs();
		if (permittedConfigs.isEmpty()) {
			throw new AppRuntimeException("m:errors.no.permitted.agent.config", "No Permitted agent config");				
		}
		return permittedConfigs.get(0);
	}

	/**
	 * Separates a config with no "swb" sections from one that has not been decrypted yet.
	 */
	private void checkConfigsInitialization() {
		if (config.getInstances("swb").isEmpty()) {
			throw new AppRuntimeException("m:errors.missing.agent.configs", "Missing agent configs");
		}
		if (!isInitialized() || stationConfigMap.isEmpty()) {
			throw new AppRuntimeException("m:errors.encrypted.agent.configs", "Encrypted agent configs");
		}
	}

	@Override
	public List<AgentConfig> getAgentConfigs() {
		Set<String> domainPermittedConfigs= getPermittedConfigs();
		return stationConfigMap.values().stream().filter( ac -> isVisibleConfig(ac, domainPermittedConfigs) )
								.sorted(AGENT_CONFIG_CMP).collect(Collectors.toList());
	}

	@Override
	public List<String> getAgentConfigNames() {
		Set<String> domainPermittedConfigs= getPermittedConfigs();
		return stationConfigMap.values().stream().filter( ac -> isVisibleConfig(ac, domainPermittedConfigs) )
			.map( AgentConfig::getName )
			.sorted() 
			.collect(Collectors.toList());
	}
	
	
	/**
	 * Visible when there is no user context (null set), or the config has no domain or user
	 * restrictions and its name is assigned to the user's domain, or it lists the user's domain,
	 * or it lists the user's id. A config restricted to domain 3 is visible to users in domain 3
	 * even when its name is not assigned to that domain.
	 */
	private boolean isVisibleConfig( AgentConfig ac, Set<String> permittedConfigs ) {
		return ( permittedConfigs == null || 
				(ac.getDomains().isEmpty() && ac.getUsers().isEmpty() && permittedConfigs.contains( ac.getName() ) ) ||
				ac.getDomains().contains( UserContext.currentUser().getDomain() ) ||
				ac.getUsers().contains( UserContext.currentUser().getId() ));
	}

	@Override
	public List<AgentConfig> getAllAgentConfigs() {
		return stationConfigMap.values().stream().sorted(AGENT_CONFIG_CMP).collect(Collectors.toList());
	}

	@Override
	public Set<String> getPermittedConfigs() {
		User currentUser= UserContext.currentUser();
		if (currentUser != null) {
			return new HashSet<>(domainService.getAgentConfigs(currentUser.getDomain()));
		}
		return null;
	}

	@Override
	public Set<String> getUserPermittedConfigs() {
		Set<String> domainPermittedConfigs= getPermittedConfigs();
		if (domainPermittedConfigs != null) {
			return stationConfigMap.values().stream().filter( ac -> isVisibleConfig(ac, domainPermittedConfigs) )
				.map( AgentConfig::getName )
				.collect(Collectors.toSet());
		}
		return null;
	}
	
	
	@Override
	public Map<String, String> getConfigDomains() {
		Map<String, String> result= new HashMap<>();
		domainService.list().forEach( domain -> 
			domainService.getAgentConfigs( domain.getId() ).forEach( configName -> {
				result.put(configName, domain.getName());
			})
		);
		return result;
	}

	@Override
	public boolean isConfigExist( String configName ) {
		return stationConfigMap.keySet().contains(configName);
	}

	/**
	 * Orders configs by name with String.compareTo, so uppercase names sort before lowercase ones.
	 */
	private static final Comparator<AgentConfig> AGENT_CONFIG_CMP= new AgentConfigCmp();
	
	private static final class AgentConfigCmp implements Comparator<AgentConfig> {

		@Override
		public int compare( AgentConfig ac1, AgentConfig ac2 ) {
			return ac1.getName().compareTo( ac2.getName() );
		}
		
	}
	
	/**
	 * Pairs the name used to key the generated password with the DN whose password is changed.
	 * USER and GROUP use the DN for both, and DOMAIN keeps the station's account name separately.
	 */
	private static final class StationUser {
		final String userName; // user name
		final String userDN; // user fqn or DN
		
		StationUser( String userDN ) {
			this(userDN, userDN);
		}
		
		StationUser( String userName, String userDN ) {
			this.userName= userName;
			this.userDN= userDN;
		}
	}


}
