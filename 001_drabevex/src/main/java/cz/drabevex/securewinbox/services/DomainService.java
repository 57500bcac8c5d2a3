package cz.drabevex.securewinbox.services;

import static cz.drabevex.libs.util.ValueUtil.*;
import static cz.drabevex.securewinbox.db.schema.Tables.*;
import static org.jooq.impl.DSL.*;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.api.ResourceBundleProvider;
import cz.drabevex.securewinbox.db.DbUtils;
import cz.drabevex.securewinbox.db.Transaction.Task;
import cz.drabevex.securewinbox.db.Transaction.ThrowingCall;
import cz.drabevex.securewinbox.db.Transaction.ThrowingTask;
import cz.drabevex.securewinbox.db.schema.tables.Domains;
import cz.drabevex.securewinbox.db.schema.tables.VisibleDomains;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.records.DomainsRecord;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.RecordNotFoundException;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.jooq.Condition;
import org.jooq.Configuration;
import org.jooq.Record2;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.CacheManager;

/**
 * Domain management backend.
 * <p>
 * Domains are ordered by their name.
 */
public class DomainService extends ServiceBase {
    protected static final Logger log = LoggerFactory.getLogger(DomainService.class);

    public static final String SYSTEM_DOMAIN_NAME = "System";
    public static final String DOMAIN_CACHE_NAME = "domains";

    // external services
    @Resource protected Config config;
    @Resource protected LicenseService licenseService;
    @Resource protected BoxService boxService;
    @Resource protected UserService userService;
    @Resource private ResourceBundleProvider bundleProvider;

    // cache manager - used to cache domains
    private final CacheManager cacheManager;

    // does the installation have more than one (enabled) domain?
    private final AtomicBoolean multipleDomains = new AtomicBoolean(true);

    // ID of the system domain - initialized by start()
    private final AtomicInteger systemDomainId = new AtomicInteger(-1);

    public DomainService(Configuration configuration, CacheManager cacheManager) {
        super(configuration);
        this.cacheManager = cacheManager;
        // Runs at construction, before the @Resource fields are injected, so it relies only on the
        // database configuration.
        updateHasMultidomains();
    }

    /**
     * Retrieve the system domain ID. Create the domain, if necessary
     */
    @PostConstruct
    public void start() {
        // While the field is still -1 this queries by name, including deleted rows.
        Integer existingId = getSystemDomainId();
        systemDomainId.set(existingId != null ? existingId : -1);
        if (systemDomainId.get() == -1) {
            // No domain named "System" exists, so one is created with the same box ACL value that
            // newDomain uses.
            DomainsRecord res = db()
                    .insertInto(DOMAINS, 
                            DOMAINS.NAME, DOMAINS.DESCRIPTION,
                            DOMAINS.DELETED, DOMAINS.BOX_ACL)
                    .values(SYSTEM_DOMAIN_NAME, "", false, 0b1111111110)
                    .returning(DOMAINS.ID)
                    .fetchOne();
            // Once the field is set, getSystemDomainId and isSystemDomain stop querying the
            // database.
            systemDomainId.set(res.getId());
        }
    }

    /**
     * Retrieve id of the system domain.
     * <p>
     * System domain is a domain with name "System".
     * <p>
     * System domain cannot change its name nor be disabled.
     * 
     * @return ID of the "System" domain; or <code>NULL</code> if the domain does
     *         not exist
     */
    public final Integer getSystemDomainId() {
        if (systemDomainId.get() != -1) {
            return systemDomainId.get();
        }
        return db().select(DOMAINS.ID)
                .from(DOMAINS)
                .where(DOMAINS.NAME.eq(SYSTEM_DOMAIN_NAME))
                .fetchOneInto(Integer.class);
    }

    /**
     * Instantiates a new object of type <code>Domain</code> setting default
     * for the non-null columns.
     * 
     * @return New object of type <code>Domain</code>
     */
    public Domain newDomain() {
        Domain domain = new Domain();
        // These defaults fill the columns that must not be null. The box ACL value is the same one
        // start() uses for the system domain.
        domain.setDeleted(false);
        domain.setEnabled(true);
        domain.setWhiteboxAdminThreshold(2);
        domain.setStagingWhiteboxThreshold(2);
        domain.setWhiteboxAdminCount(3);
        domain.setBoxAcl(0b1111111110);
        domain.setPrivateBox(false);
        return domain;
    }

    /**
     * Load domain object from the database
     * 
     * @param domainId
     *            ID of the domain to retrieve
     * @return Domain object or <code>null</code> if the domain record does not
     *         exist or the domain id is invalid
     */
    public Domain get(Integer domainId) {
        if (isValidID(domainId)) {
            return db().selectFrom(DOMAINS)
                    .where(DOMAINS.ID.eq(domainId), 
                            DOMAINS.DELETED.isFalse())
                    .fetchOneInto(Domain.class);
        }
        return null;
    }

    /**
     * Load domain object from the database. Deleted domains are also loaded.
     *
     * @param domainId ID of the domain
     * @return Domain object or <code>null</code> if the domain record does not
     *         exist or the domain id is invalid
     */
    public Domain getWithDeleted(Integer domainId) {
        if (isValidID(domainId)) {
            return db().selectFrom(DOMAINS)
                    .where(DOMAINS.ID.eq(domainId))
                    .fetchOneInto(Domain.class);
        }
        return null;
    }

    /**
     * Get ReadOnlyDomain object cached by ID
     * 
     * @param domainId Id of the domain to retrieve
     * @return Domain data restricted to readonly properties (name etc.)
     */
    public ReadOnlyDomain getReadOnly(Integer domainId) {
        if (domainId != null) {
            // Missing IDs are passed to get(), which returns null for invalid, unknown or deleted
            // domains.
            return cacheManager.getCache(DOMAIN_CACHE_NAME)
                    .get(domainId, () -> get(domainId));
        }
        return null;
    }

    /**
     * Load domain object from the database.
     * <p>
     * Unlike <code>get</code> does not accept invalid domain IDs. Deleted
     * domains are not loaded.
     *
     * @param domainId ID of the domain to load
     * @return Domain object
     * @throws RecordNotFoundException When domain object has not been found
     */
    public Domain load(Integer domainId) {
        // get() already skips deleted domains, so a null here covers both missing and deleted IDs.
        Domain domain = get(domainId);
        if (domain == null || isTrue(domain.getDeleted())) {
            throw new RecordNotFoundException(domainId, "Domain");
        }

        return domain;
    }
    
    /**
     * Retrieve domain by name
     * 
     * @param name
     *            name of the domain to retrieve
     * @return matching non-deleted domain or <code>null</code> if it does not
     *         exist
     */
    public Domain get(String name) {
        // The name must match exactly, letter case included.
        return db().selectFrom(DOMAINS)
                .where(DOMAINS.DELETED.isFalse(), 
                        DOMAINS.NAME.eq(name))
                .fetchOneInto(Domain.class);
    }

    /**
     * Save domain to the database. Supports both insert and update.
     * 
     * @param domain
     *            domain object to save
     */
    protected void save(Domain domain) {
        // Zero and null both mean a new record. The ID is cleared so the insert lets the database
        // assign it.
        if (isZero(domain.getId())) {
            // zero ID marks a new domain
            domain.setId(null);
        }

        DomainsRecord domainRecord = db().newRecord(DOMAINS);
        domainRecord.from(domain);
        if (domain.getId()==null) { 
            domainRecord.insert();
        } else {
            domainRecord.update();
            // Only updates evict, because the cache is keyed by ID and a fresh insert has no prior
            // entry.
            cacheManager.getCache(DOMAIN_CACHE_NAME).evict(domain.getId());
        }
        // After insert the record carries the generated ID, which is copied back so callers can
        // use domain.getId().
        domain.setId(domainRecord.getId()); // read back the id if needed
        
        // Every save may enable, disable or add a domain, so the cached flag is recomputed each
        // time.
        updateHasMultidomains();
    }
    
    /**
     * Checks if the domain name is duplicate. The name is unique if there is
     * no other non-deleted domain with the same name (ignoring case)
     * 
     * @param domain
     *            checked domain object
     * @throws AppValidationException
     *             on the <code>name</code> field when the name is duplicate
     */
    public void checkDuplicateName(Domain domain)
            throws AppValidationException {
        // domain name must be unique (case-insensitive)
        Condition cond = DOMAINS.NAME.equalIgnoreCase(domain.getName());
        // When updating, the domain's own row is excluded so that keeping its current name passes.
        if (isNotZero(domain.getId())) {
            cond = cond.and(DOMAINS.ID.notEqual(domain.getId()));
        }
        if (db().fetchCount(selectOne()
                .from(DOMAINS)
                .where(DOMAINS.DELETED.isFalse(), cond)) > 0) {
            throw new AppValidationException("name", "m:domains.duplicate.name",
                    "duplicate domain name");
        }
    }

    /**
     * Domain listing. Returns all non-deleted domains ordered by name
     * 
     * @return the list of domains
     */
	public List<Domain> list() {
		return db().selectFrom(DOMAINS)
                .where(DOMAINS.DELETED.isFalse())
				.orderBy(DOMAINS.NAME)
                .fetchInto(Domain.class);
	}

    /**
     * Check if a non-deleted domain with the given ID exists
     *
     * @param id checked domain id
     * @return <code>true</code> if the domain exists, <code>false</code> if the
     *         domain's record does not exist
     */
    public boolean exists(Integer id) {
        return exists(DOMAINS.ID.eq(id));
    }

    /**
     * Check if a non-deleted domain with the given name exists
     *
     * @param name name of a checked domain
     * @return <code>true</code> if the domain exists, <code>false</code> if the
     *         domain's record does not exist
     */
    public boolean exists(String name) {
        Condition cond = DOMAINS.NAME.eq(name);
        return exists(cond);
    }

    /**
     * Test if a domain with the matching condition exists
     * 
     * @param cond
     *            condition to test
     * @return <code>true</code> if a matching domain exists
     */
    public boolean exists(Condition cond) {
        // With limit(1) the counted subquery yields 0 or 1, so the database stops at the first
        // match.
        return db().fetchCount(selectOne()
                .from(DOMAINS)
                .where(DOMAINS.DELETED.isFalse(), cond)
                .limit(1)) > 0;
    }

    /**
     * Return an array of domain IDs
     * 
     * @return domain IDs ordered by the name of the domain  
     */
    public String[] listDomains() {
        // IDs are returned as strings, in domain name order.
        return db().select()
                .from(DOMAINS)
                .where(DOMAINS.DELETED.isFalse())
                .orderBy(DOMAINS.NAME)
                .fetchArray(DOMAINS.ID, String.class);
    }
    
    /**
     * Domain deletion method.
     * <p>
     * Domain can be deleted only if it does not contain:
     * <ul>
     * <li> any enabled or disabled user.
     * <li> any other objects - any object which relies on domain`s foreign key
     * will make a deletion to fail.
     * </ul>
     * The domain also must not be used by an LDAP connector.
     * 
     * @param domainId
     *            ID of the domain to delete
     * @return Domain object of the deleted domain
     * @throws AppException
     *             if the domain is not empty or is in use
     */
    public Domain delete(Integer domainId) throws AppException {
        if (isNotValidID(domainId)) {
            throw new java.lang.IllegalArgumentException("Parameter domainId must be valid object id");
        }

        return transaction(new ThrowingCall<Domain>() {
            @Override
            public Domain call() throws AppException {
                Domain domain = load(domainId);
                // Both checks run inside the transaction before the soft delete. The record is
                // only flagged deleted and disabled, never removed.
                checkDomainIsEmpty(domain);
                checkDomainNotInLdapConnector(domain);

                // domain deletion
                try {
                    db().update(DOMAINS)
                        .set(DOMAINS.DELETED, true)
                        .set(DOMAINS.ENABLED, false)
                        .where(DOMAINS.ID.eq(domain.getId()))
                        .execute();
                } catch(DataAccessException e) {
                    // A referential-integrity failure is reported as a domain-in-use error; any
                    // other database error propagates unchanged.
                    if (DbUtils.isReferenceIntegrityError(e)) {
                        throw new AppException(Localized.msg("m:domains.not.empty", domain.getName()), "Domain is in use", e);
                    }
                    // unknown error, rethrow
                    throw e;
                }
                // The cache holds only non-deleted domains, so the entry must go. Later lookups by
                // this ID then fall through to getWithDeleted.
                cacheManager.getCache(DOMAIN_CACHE_NAME).evict(domain.getId());

                // White box keys are reset only after the domain has been flagged deleted.
                boxService.resetWhiteBoxKeys(domain.getId());

                // refresh the multiple domains flag
                if (isTrue(domain.getEnabled()) && hasMultipleDomains()) {
                    updateHasMultidomains();
                }

                return domain;
            };
        });
    }

    /**
     * Checks if the domain's users records do not exist (or they have
     * deleted:=true), so there is no user in the domain.
     * 
     * @param domain
     *            checked domain object
     * @throws AppException
     *             On failed domain checking
     */
    public void checkDomainIsEmpty(Domain domain) throws AppException {
        // Users whose deleted flag is true are ignored. Enabled and disabled users are counted
        // separately so the message can report both numbers.
        Condition userInDomainCond = USERS.DOMAIN.equal(domain.getId()).and(
                USERS.DELETED.notEqual(Boolean.TRUE));
        Condition enabledUserCond = userInDomainCond.and(USERS.ENABLED
                .equal(Boolean.TRUE));
        Condition disabledUserCond = userInDomainCond.and(USERS.ENABLED
                .notEqual(Boolean.TRUE));

        int enabledUsers = db().fetchCount(
                select().from(USERS).where(enabledUserCond));
        int disabledUsers = db().fetchCount(
                select().from(USERS).where(disabledUserCond));
        if (enabledUsers > 0 || disabledUsers > 0) {
            throw new AppException(
                    Localized.msg("m:domains.contain.users",
                            domain.getName(), enabledUsers, disabledUsers),
                    "Domain contains user(s)");
        }
    }

    /**
     * Check if there is no connector associated with this domain.
     * 
     * @param domain
     *            checked domain object
     * @throws AppException
     *             On failed domain checking
     */
    public void checkDomainNotInLdapConnector(Domain domain) throws AppException {
        // The domain ID is compared as a string against the "domain" setting of LDAP instances.
        if (config.hasInstanceWith("ldap", "domain", domain.getId().toString())) { 
            throw new AppException(Localized.msg("m:domains.delete.inuse", domain.getName()),
                    "Domain is in use");
        }
    }

    /**
     * Domain name retrieval
     * 
     * @param domainId
     *            requested domain ID
     * @return name of the requested domain or <code>null</code> when no matching
     *         domain exists; the name is suffixed by the localized deleted label
     *         when the domain has been deleted
     */
    public String getDomainName(Integer domainId) {
        ReadOnlyDomain dom = getReadOnly(domainId);
        if (dom != null) {
            return dom.getName();
        }
        // domain does not exist (ro) or has been deleted
        Domain loadedDomain = getWithDeleted(domainId);
        if (loadedDomain!=null) {
            StringBuilder sb = new StringBuilder(loadedDomain.getName());

            if (isTrue(loadedDomain.getDeleted())) {
                sb.append(" " + Localized._T(bundleProvider.getBundle(), "m:domains.deleted.label"));
            }
            return sb.toString();
        }
        
        return null;
    }

    /**
     * Convert domain name to domain id
     *
     * @param domainName
     *            domain name; empty input or the "*" characters means that
     *            the domain is system-related
     * @return ID of the domain; the ID of the "System" domain when the argument
     *         is invalid or the domain with the given name does not exist
     */
    public Integer getDomainId(String domainName) {
        // Null, empty and "*" all map to the system domain. An unknown or deleted name does too,
        // so a null result comes only from a missing system domain.
        if (!"*".equals(domainName) && isNotEmpty(domainName)) {
            Domain domain = get(domainName);
            if (domain != null) {
                return domain.getId();
            }
        }
        return getSystemDomainId();
    }

    /**
     * Check if the database contains more than one enabled domain
     * <p>
     * The method does not re-read database to make the method faster
     * 
     * @return the cached flag
     */
	public boolean hasMultipleDomains() {
		return multipleDomains.get();
	}

    /**
     * Save domain to the database. Supports both insert and update.
     * <p>
     * Saves the visison map to the database.
     * 
     * @param domain
     *            domain object to save
     * @param visibleDomains
     *            domain names that are visible from the current domain; does
     *            nothing when the set is not provided
     * @param agentConfigs
     *            list of agent configuration names associated with the domain;
     *            does nothing when the list is not provided
     * @throws AppException
     *             thrown in a case of duplicate or invalid input or when the
     *             system domain name or availability is changed
     */
    public void save(final Domain domain, final Set<String> visibleDomains, final Set<String> agentConfigs)
            throws AppException {

        transaction(new ThrowingTask() {
            @Override
            public void run() throws AppException {
                // Validation runs before anything is written. Duplicate names are checked
                // case-insensitively.
                checkSystemDomainEditDenied(domain);
                checkDuplicateName(domain);

                // The original must be read before save(domain) overwrites the record, because
                // updateWhiteboxAdminThreshold compares against the stored thresholds.
                Domain origDomain;
                if (isZero(domain.getId())) { // new domain
                    // The license check applies only to new domains; updates never consume a
                    // license.
                    licenseService.checkFreeDomainLicense();
                    origDomain = null;
                } else {
                    origDomain  = get(domain.getId());
                }

                // The domain is saved first so that a new domain has an ID before the visibility
                // and agent configuration rows reference it.
                save(domain);
                if (visibleDomains != null) {
                    saveVisibleDomains(domain.getId(), visibleDomains);
                }
                // assign agent configurations
                if (agentConfigs != null) {
                    saveAgentConfigs(domain.getId(), agentConfigs);
                }
                updateWhiteboxAdminThreshold(domain, origDomain);
            }
        });
    }

    /**
     * Check if the domain is a system domain and its name and status
     * have not been changed.
     * <p>
     * System domain's name and availability cannot be changed.
     *
     * @param domain
     *            checked domain object
     * @throws RecordNotFoundException
     *            on failed domain checking - the domain has not been found
     */
    protected void checkSystemDomainEditDenied(Domain domain) throws AppException {
        if(isSystemDomain(domain.getId())) {
            Domain prev = get(domain.getId());
            if(prev==null) {
                log.warn("Failed to retrieve {} domain record!", SYSTEM_DOMAIN_NAME);
                throw new RecordNotFoundException(domain.getId(), "Domain");
            }
            // Both comparisons are exact, so even a change in letter case of the system domain
            // name is rejected.
            if(!prev.getEnabled().equals(domain.getEnabled()) ||
               !prev.getName().equals(domain.getName())) {
                throw new AppValidationException("m:domains.system.editfailed",
                        "System domain name and availability cannot be changed");
            }
        }
    }

    /**
     * Saves the visison map for a domain
     *
     * @param domainId Id of the domain to be processed
     * @param visibleDomains collection of domains that should be visible from
     *                       the domain identified by domainId
     */
    protected void saveVisibleDomains(Integer domainId, Collection<String> visibleDomains) {
        
        // For the system domain with no stored rows this is null, meaning every domain is visible.
        // Nothing is deleted then, and all requested IDs are inserted, so after the first row is
        // stored the system domain is restricted to its list. Otherwise the set always contains
        // domainId itself.
        Set<Integer> existingdomains = getVisibleDomainSet(domainId);
        Set<Integer> visible = getVisibleDomainsIds(visibleDomains);
        Set<Integer> origVisible = new HashSet<Integer>(visible);
        if (existingdomains!=null) {
            // remove non-changing from both sets
            visible.removeAll(existingdomains);
            existingdomains.removeAll(origVisible);
    
            db()
                .delete(VISIBLE_DOMAINS)
                .where(
                        VISIBLE_DOMAINS.DOMAIN_ID.eq(domainId).and(
                                VISIBLE_DOMAINS.VISIBLE_DOMAIN_ID.in(existingdomains)))
                .execute();
        }
        for (Integer vd : visible) {
            db()
                .insertInto(VISIBLE_DOMAINS,
                        VISIBLE_DOMAINS.DOMAIN_ID,
                        VISIBLE_DOMAINS.VISIBLE_DOMAIN_ID)
                .values(domainId, vd)
                .execute();
        }
    }

    /**
     * Update White admin quorum
     *
     * Update staging quorum size if there are no White admins yet
     *
     * @param domain modified domain object
     * @param origDomain domain object before the modification
     */
    protected void updateWhiteboxAdminThreshold(Domain domain, Domain origDomain) {
        // Runs only when an existing domain is updated and its staging threshold differs from the
        // threshold stored before the save. Example: stored threshold 2, staging set to 3. With no
        // active white users the threshold becomes 3; with one or more it stays 2 and the staging
        // value 3 is kept.
        if(origDomain!=null && isNotEqual(domain.getStagingWhiteboxThreshold(), origDomain.getWhiteboxAdminThreshold())) {
            log.debug("WHITEBOX: setting staging white boxes threshold for domain: {}", domain);
            int whiteUserCount = userService.countActiveWhiteUsers(domain.getId());
            if(whiteUserCount>0) {
                domain.setWhiteboxAdminThreshold(origDomain.getWhiteboxAdminThreshold());
            } else {
                domain.setWhiteboxAdminThreshold(domain.getStagingWhiteboxThreshold());
            }
            // This is a second save of the same record, which evicts the cache entry again and
            // refreshes the multiple-domains flag.
            save(domain);
            userService.initWhiteAdmins(domain);
        }
    }

    /**
     * Retrieve IDs of the domains named in a collection
     *
     * @param domains collection of domain names
     * @return Set of domain IDs that match the domain names; Returns an empty
     * Set when the collection is <code>null</code>
     */
    private Set<Integer> getVisibleDomainsIds(Collection<String> domains) {
        if(domains!=null) {
            return new HashSet<Integer>(
                    db().select(DOMAINS.ID)
                        .from(DOMAINS)
                        .where(
                                DOMAINS.DELETED.isFalse(),
                                DOMAINS.NAME.in(domains))
                        .fetchInto(Integer.class));
        }
        return new HashSet<Integer>();
    }

    /**
     * Get names of the domains visible from the domain with given ID
     *
     * @param domainId ID of the domain whose domain map is retrieved
     * @return domain map
     */
    public List<String> getVisibleDomainNames(Integer domainId) {
        Domains d = DOMAINS.as("d");
        VisibleDomains vd = VISIBLE_DOMAINS.as("vd");

        // Visibility rows are returned as stored. Deleted domains are not filtered out, and
        // domainId itself appears only if it has its own row.
        return db().select(d.NAME)
            .from(d)
                .join(vd)
                    .on(d.ID.eq(vd.VISIBLE_DOMAIN_ID))
            .where(vd.DOMAIN_ID.eq(domainId))
            .fetchInto(String.class);
    }

    /**
     * Return set of domain IDs which are visible from the current user's
     * domain.
     *
     * @param currentUser current user
     * @return set of domain IDs permitted for the current user
     */
    public Set<Integer> permittedDomainSet(User currentUser) {
        Integer currentDomainId = userService.getUserDomainId(currentUser);
        Set<Integer> domains = getVisibleDomainSet(currentDomainId);
        if(domains!=null) {
            return domains;
        }
        // System: add all non-deleted domains
        return new HashSet<Integer>(db()
                .selectFrom(DOMAINS)
                .where(DOMAINS.DELETED.isFalse())
                .fetch(DOMAINS.ID));
    }

    /**
     * Retrieve all domains which are visible from a domain
     *
     * @param domainId the domain
     * @return set of visible domains including the domain itself; Returns
     * <code>null</code> for the System domain without explicitly visible domains.
     */
    public Set<Integer> getVisibleDomainSet(Integer domainId) {
        VisibleDomains vd = VISIBLE_DOMAINS.as("vd");
        List<Integer> visible = db().select(vd.VISIBLE_DOMAIN_ID)
            .from(vd)
            .where(vd.DOMAIN_ID.eq(domainId))
            .fetchInto(Integer.class);

        // Null is reserved for the system domain without rows, and callers read it as "all
        // domains". Stored rows are not filtered by the deleted flag.
        if (visible.isEmpty() && isSystemDomain(domainId)) {
            return null;
        }

        Set<Integer> domains = new HashSet<Integer>(visible);
        domains.add(domainId);
        return domains;
    }

    /**
     * Add new Agent configuration to the domain
     *
     * @param domainId ID of the domain
     * @param configName name of the configuration to add
     */
    public void addAgentConfig(final Integer domainId, final String configName) {
        transaction(new Task() {
            @Override
            public void run() {
                // The check covers only this domain's configurations. Adding a name that is
                // already present does nothing.
                Set<String> existingConfigs = new HashSet<>(getAgentConfigs(domainId));
                if(!existingConfigs.contains(configName)) {
                    log.debug("adding config {} to domain {}", configName, domainId);
                    db()
                        .insertInto(AGENT_CONFIG_RIGHTS,
                                AGENT_CONFIG_RIGHTS.DOMAIN_ID, AGENT_CONFIG_RIGHTS.CONFIG_NAME)
                            .values(domainId, configName)
                        .execute();
                }
            }
        });
    }

    /**
     * Unregister Agent configuration in the domain
     *
     * @param domainId Given domain
     * @param configName Remove the configuration from this domain
     */
    public void deleteAgentConfig(final Integer domainId, final String configName) {
        transaction(new Task() {
            @Override
            public void run() {
                log.debug("removing config {} from domain {}", configName, domainId);
                db()
                    .deleteFrom(AGENT_CONFIG_RIGHTS)
                    .where(AGENT_CONFIG_RIGHTS.DOMAIN_ID.eq(domainId),
                           AGENT_CONFIG_RIGHTS.CONFIG_NAME.eq(configName))
                    .execute();
            }
        });
    }

    /**
     * Assign new configurations to the domain
     *
     * Removes configurations that are not in the set
     *
     * @param domainId given domain
     * @param agentConfigs agent configurations to be assigned to the domain
     * @throws AppValidationException validation error - at least one of the agent configs
     * is already assigned to another domain
     */
    protected void saveAgentConfigs(final Integer domainId, final Collection<String> agentConfigs)
            throws AppValidationException
    {
        Set<String> existingConfigs = new HashSet<>(getAgentConfigs(domainId));
        Set<String> origConfigs = new HashSet<>(agentConfigs);

        // remove non-changing from both sets
        agentConfigs.removeAll(existingConfigs);
        existingConfigs.removeAll(origConfigs);

        // delete removed configs
        db()
            .delete(AGENT_CONFIG_RIGHTS)
            .where(
                AGENT_CONFIG_RIGHTS.DOMAIN_ID.eq(domainId).and(
                    AGENT_CONFIG_RIGHTS.CONFIG_NAME.in(existingConfigs)))
            .execute();

        // check for duplicates
        Record2<String, String> duplicate = db()
            .fetchOne(db()
                    .select(AGENT_CONFIG_RIGHTS.CONFIG_NAME, DOMAINS.NAME)
                    .from(AGENT_CONFIG_RIGHTS
                        .join(DOMAINS)
                            .on(AGENT_CONFIG_RIGHTS.DOMAIN_ID.eq(DOMAINS.ID)))
                    .where(AGENT_CONFIG_RIGHTS.CONFIG_NAME.in(agentConfigs)
                        .and(DOMAINS.DELETED.isFalse()))
                    .limit(1));
        if(duplicate!=null) {
            throw new AppValidationException("agentConfigs",
                    Localized.msg("m:domains.agentConfig.alreadyUsed", duplicate.value1(), duplicate.value2()),
                    "Agent configuration '"+duplicate.value1()+"' is already used in domain '"+duplicate.value2()+"'.");
        }

        // assign new configs
        for(String configName: agentConfigs) {
            db()
                .insertInto(AGENT_CONFIG_RIGHTS,
                    AGENT_CONFIG_RIGHTS.DOMAIN_ID, AGENT_CONFIG_RIGHTS.CONFIG_NAME)
                .values(domainId, configName)
                .execute();
        }
    }

    /**
     * Retrieve the list of agent configurations for the domain
     *
     * @param domainId ID of the domain
     * @return list of configuration names or empty list
     */
    public List<String> getAgentConfigs(Integer domainId) {
        return db()
            .select(AGENT_CONFIG_RIGHTS.CONFIG_NAME)
            .from(AGENT_CONFIG_RIGHTS)
            .where(AGENT_CONFIG_RIGHTS.DOMAIN_ID.eq(domainId))
            .fetchInto(String.class);
    }

    /**
     * Retrieve the list of agent configurations for the domain
     *
     * The list includes also agent configurations which are assigned to the
     * other visible domains
     *
     * @param domainId ID of the domain
     * @return set of configuration names or empty set
     */
    public Set<String> getVisibleAgentConfigs(Integer domainId) {
        Set<Integer> visibleDomains = getVisibleDomainSet(domainId);
        if(visibleDomains!=null) {
            return new HashSet<>(
                db()
                    .select(AGENT_CONFIG_RIGHTS.CONFIG_NAME)
                    .from(AGENT_CONFIG_RIGHTS)
                    .where(AGENT_CONFIG_RIGHTS.DOMAIN_ID.in(visibleDomains))
                    .fetchInto(String.class));
        }
        // System: configurations of the domain itself
        return new HashSet<String>(getAgentConfigs(domainId));
    }

    /**
     * Get all domains assigned to the configuration
     *
     * @param configName name of the agent configuration
     *
     * @return Sorted list of domains with given configName
     */
    public List<Domain> listConfigDomains(String configName) {
        return db()
            .selectFrom(DOMAINS)
            .where(DOMAINS.DELETED.isFalse(),
                    DSL.exists(select(AGENT_CONFIG_RIGHTS.CONFIG_NAME)
                            .from(AGENT_CONFIG_RIGHTS)
                            .where(AGENT_CONFIG_RIGHTS.DOMAIN_ID.eq(DOMAINS.ID),
                                    AGENT_CONFIG_RIGHTS.CONFIG_NAME.eq(configName))))
            .orderBy(DOMAINS.NAME)
            .fetchInto(Domain.class);
    }

    /**
     * Check if the passed domain ID matches the "System" domain. The test
     * compares the ID with the system domain ID.
     *
     * @param domainId checked domain ID
     * @return <code>true</code> when the passed domain ID is the system domain ID
     */
    public boolean isSystemDomain(Integer domainId) {
        // A null ID is never the system domain. Before start() has run, this may query the
        // database.
        return domainId!=null &&
                 (domainId.compareTo(getSystemDomainId()) == 0);
    }

    /**
     * Count enabled domains
     *
     * @return the number of enabled (non-deleted) domains
     */
    public int countEnabledDomains() {
        return db()
            .selectCount()
            .from(DOMAINS)
            .where(DOMAINS.DELETED.isFalse(), DOMAINS.ENABLED.isTrue())
            .fetchOne(0, int.class);
    }

    /**
     * Update the cached flag telling whether the database contains more than
     * one enabled (non-deleted) domain.
     */
    public void updateHasMultidomains() {
        // limit(2) stops counting at two rows, since only "more than one" matters.
        multipleDomains.set(
                db().fetchCount( selectOne()
                    .from(DOMAINS)
                    .where(DOMAINS.DELETED.isFalse(),
                            DOMAINS.ENABLED.isTrue())
                    .limit(2) ) > 1
        );
    }
}
