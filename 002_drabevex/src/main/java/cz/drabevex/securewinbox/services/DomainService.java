/*
 * Manages domain rows in the DOMAINS table and their side tables: key/value domain properties,
 * visible-domain links and agent configuration rights. It also derives per-domain policy values,
 * taking the domain property when one is set and otherwise the global configuration. At startup it
 * finds or creates the system domain and keeps its id in an atomic field that getSystemDomainId
 * and isSystemDomain read. A second atomic flag records whether at least two enabled, non-deleted
 * domains exist; it is recomputed after every single-row save and after some deletes.
 * ReadOnlyDomain reads go through a Spring cache keyed by domain id, and writes evict that key
 * once the surrounding transaction commits.
 */
package cz.drabevex.securewinbox.services;

import static cz.drabevex.securewinbox.db.schema.Tables.*;
import static org.jooq.impl.DSL.select;
import static org.jooq.impl.DSL.selectOne;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.crypto.PasswordRequirements;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.api.ResourceBundleProvider;
import cz.drabevex.securewinbox.beans.DomainProperties;
import cz.drabevex.securewinbox.config.enums.AllowCreateTagsFromRecord;
import cz.drabevex.securewinbox.config.enums.SecondFactorMode;
import cz.drabevex.securewinbox.config.enums.UserInviteMode;
import cz.drabevex.securewinbox.config.enums.WhiteEnvelopeMode;
import cz.drabevex.securewinbox.db.DbUtils;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.schema.tables.Domains;
import cz.drabevex.securewinbox.db.schema.tables.VisibleDomains;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Domain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.records.DomainsRecord;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.DomainInitializedUsersLimitException;
import cz.drabevex.securewinbox.ex.RecordNotFoundException;
import cz.drabevex.securewinbox.ldap.GroupUsertag;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.jooq.Condition;
import org.jooq.Configuration;
import org.jooq.Record2;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.CacheManager;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Class contains core operations with Domain record
 *
 */
public class DomainService extends ServiceBase implements ApplicationListener<ContextRefreshedEvent> {

    protected static final Logger log = LoggerFactory.getLogger(DomainService.class);

    /**
     * Startup lookup and creation of the system domain both use this exact name with eq.
     */
    public static final String SYSTEM_DOMAIN_NAME="System";
    /**
     * Cache that getReadOnly fills and evictFromCacheAfterCommit clears, keyed by Integer domain
     * id.
     */
    public static final String DOMAIN_CACHE_NAME = "domains";

    @Resource protected Config config;
    @Resource protected LicenseService licenseService;
    @Resource protected BoxService boxService;
    @Resource protected WhiteBoxService whiteBoxService;
    @Resource protected UserService userService;
    @Resource protected UsertagService usertagService;
    @Resource protected EventPublisher events;
    @Resource private ResourceBundleProvider bundleProvider;

    private final CacheManager cacheManager;
    /**
     * Starts true, but the constructor overwrites it at once with the value counted from the
     * database.
     */
    private final AtomicBoolean multipleDomains = new AtomicBoolean(true);
    /**
     * -1 means "not yet known"; getSystemDomainId queries the database while it holds -1, and
     * start stores the result here.
     */
    private final AtomicInteger systemDomainId = new AtomicInteger(-1);

    /**
     * Read from configuration on each context refresh; getSecondFactorMode returns it for domains
     * that set no mode of their own.
     */
    private SecondFactorMode globalSecondFactorMode;

    public DomainService(Configuration configuration, Configuration longTransactionConfiguration, CacheManager cacheManager) {
        super(configuration, longTransactionConfiguration);
        this.cacheManager = cacheManager;
        updateHasMultidomains();
    }

    @PostConstruct
    public void start() {
        // At this point the atomic id is still -1, so this always queries by name; null means no
        // system domain row exists yet.
        Integer foundId = getSystemDomainId();
        systemDomainId.set(foundId != null ? foundId : -1);
        if (systemDomainId.get()==-1) {
            // Creates the system domain with an empty description, not deleted, and the same
            // BOX_ACL value that newDomain uses; the returned generated id becomes the cached
            // system id.
            DomainsRecord res = db().insertInto(DOMAINS, DOMAINS.NAME, DOMAINS.DESCRIPTION, DOMAINS.DELETED, DOMAINS.BOX_ACL)
              .values(SYSTEM_DOMAIN_NAME, "", false, 1022)
              .returning(DOMAINS.ID).fetchOne();
            systemDomainId.set(res.getId());
        }
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        globalSecondFactorMode = config.getEnum("secondFactorMode", SecondFactorMode.class);
    }

    /**
     * Final, so subclasses cannot replace the lookup that isSystemDomain relies on. The query
     * result is not stored here; only start writes the atomic field.
     */
    public final Integer getSystemDomainId() {
        if (systemDomainId.get()!=-1) {
            return systemDomainId.get();
        }

        return db().select(DOMAINS.ID).from(DOMAINS)
                .where(DOMAINS.NAME.eq(SYSTEM_DOMAIN_NAME))
                .fetchOneInto(Integer.class);
    }

    /**
     * Builds an unsaved domain carrying form defaults; its id stays null, so save(Domain) takes
     * the insert path. Quorum and quorum target start equal, at 2.
     */
    public Domain newDomain() {
        Domain domain = new Domain();
        domain.setDeleted(false);
        domain.setEnabled(true);
        domain.setOfficerQuorum(2);
        domain.setOfficerQuorumTarget(2);
        domain.setOfficerWithKeyShareCount(3);
        // The domain form's defaults for the officer counts.
        domain.setMinimumOfficerCount(3);
        domain.setDesiredOfficerCount(5);
        domain.setBoxAcl(1022);
        domain.setPrivateBox(false);
        domain.setDomainProperties(new DomainProperties());
        return domain;
    }


    /**
     * Returns null for an invalid id or when no non-deleted row matches. Otherwise a second query
     * fills the domain properties from DOMAIN_PROPERTIES.
     */
    public Domain get(Integer domainId) {
        if (ValueUtil.isValidID(domainId)) {
            Domain domain = db()
                .selectFrom(DOMAINS)
                .where(DOMAINS.ID.eq(domainId), DOMAINS.DELETED.isFalse())
                .fetchOneInto(Domain.class);
            loadDomainProperties(domain);
            return domain;
        } else {
            return null;
        }
    }

    /**
     * Same as get(Integer) but also returns soft-deleted rows, which getDomainName needs in order
     * to label deleted domains.
     */
    public Domain getWithDeleted(Integer domainId) {
        if (ValueUtil.isValidID(domainId)) {
            Domain domain = db()
                .selectFrom(DOMAINS)
                .where(DOMAINS.ID.eq(domainId))
                .fetchOneInto(Domain.class);
            loadDomainProperties(domain);
            return domain;
        } else {
            return null;
        }
    }

    /**
     * Null ids skip the cache. On a miss, Spring's Cache.get(key, loader) calls get(domainId), so
     * the cached value is a full Domain with its properties loaded. Callers that chain
     * getDomainProperties() on the result need the domain to exist and not be deleted.
     */
    @Deprecated
    public ReadOnlyDomain getReadOnly(Integer domainId) {
        if (domainId!=null) {
            return cacheManager.getCache(DOMAIN_CACHE_NAME).get(domainId, () -> get(domainId));
        }
        return null;
    }

    private boolean changed(ReadOnlyDomain cached, Domain current) {
        String[] excludeFields = new String[]{"domainProperties"};
        return !EqualsBuilder.reflectionEquals(cached, current, excludeFields) ||
                                            !EqualsBuilder.reflectionEquals(cached.getDomainProperties(), current.getDomainProperties());
    }

    /**
     * Optional wrapper over getReadOnly; getAllowCreateTagsFromRecord uses it to fall back to
     * configuration when the domain is missing.
     */
    public Optional<ReadOnlyDomain> getReadOnlyOptional(Integer domainId) {
        return Optional.ofNullable(getReadOnly(domainId));
    }

    /**
     * Like get(Integer), but a missing domain raises RecordNotFoundException instead of returning
     * null. delete and the deletability check rely on that.
     */
    public Domain load(Integer domainId) {
        Domain domain = get(domainId);
        if (domain == null || ValueUtil.isTrue(domain.getDeleted())) {
            throw new RecordNotFoundException(domainId, "Domain");
        } else {
            return domain;
        }
    }

    /**
     * Name lookup among non-deleted rows using eq, whereas checkDuplicateName compares ignoring
     * case. Returns null when nothing matches.
     */
    public Domain get(String name) {
        Domain domain = db()
            .selectFrom(DOMAINS)
            .where(DOMAINS.DELETED.isFalse(), DOMAINS.NAME.eq(name))
            .fetchOneInto(Domain.class);
        loadDomainProperties(domain);
        return domain;
    }


    /**
     * A zero id is normalised to null so the record is inserted with a database-generated id.
     * Cache eviction is needed only on the update path, because an inserted id was not previously
     * stored.
     */
    protected void save(Domain domain) {
        if (ValueUtil.isZero(domain.getId())) {
            domain.setId(null);
        }

        DomainsRecord domainRecord = db().newRecord(DOMAINS);
        // from() copies the POJO's values into the record by matching field names.
        domainRecord.from(domain);

        if (domain.getId()==null) {
            domainRecord.insert();
        } else {
            domainRecord.update();
            evictFromCacheAfterCommit(domain.getId());
        }

        // Copies the generated id back so the caller can write the dependent rows (usertags,
        // properties, visible domains) that need it.
        domain.setId(domainRecord.getId());
        // Saving can change the enabled or deleted flags, so the multi-domain flag and the cached
        // enabled count are refreshed.
        updateHasMultidomains();
    }

    /**
     * Case-insensitive check among non-deleted domains. An existing domain is excluded from its
     * own match. Example: if "Sales" is stored with id 4, saving "sales" with id 4 passes, but
     * saving it with id 0 throws a validation error on field "name".
     */
    public void checkDuplicateName(Domain domain) throws AppValidationException {
        Condition cond = DOMAINS.NAME.equalIgnoreCase(domain.getName());
        if (ValueUtil.isNotZero(domain.getId())) {
            cond = cond.and(DOMAINS.ID.notEqual(domain.getId()));
        }
        if (db().fetchCount(selectOne().from(DOMAINS).where(DOMAINS.DELETED.isFalse(), cond)) > 0) {
            throw new AppValidationException("name", "m:domains.duplicate.name", "duplicate domain name");
        }
    }

    /**
     * Updates domains referencing {@code passwordPresetId} and sets null
     */
    public void updateDomainPassworsPresetToNull(int passwordPresetId) {
        // Ids are collected first so that exactly the updated rows can be evicted from the cache.
        // The class-wide saveLock keeps this from interleaving with a full domain save.
        synchronized(saveLock) {
            List<Integer> domainsToUpdate = db().select(DOMAINS.ID)
                    .from(DOMAINS)
                    .where(DOMAINS.PASSWORD_PRESET_ID.eq(passwordPresetId))
                    .fetchInto(Integer.class);

            if (!domainsToUpdate.isEmpty()) {
                db().update(DOMAINS)
                        .set(DOMAINS.PASSWORD_PRESET_ID, (Integer)null)
                        .where(DOMAINS.ID.in(domainsToUpdate))
                        .execute();

                // Eviction is deferred to commit when a transaction is active, so cached domains
                // keep the preset id until the null is committed.
                domainsToUpdate.forEach(dId -> evictFromCacheAfterCommit(dId));
            }
        }
    }

    /**
     * Updates domains referencing {@code complianceProfileId} and sets null
     */
    public void updateDomainComplianceProfileToNull(int complianceProfileId) {
        // Same collect, update and evict sequence as updateDomainPassworsPresetToNull, applied to
        // COMPLIANCE_PROFILE_ID under the same lock.
        synchronized(saveLock) {
            List<Integer> domainsToUpdate = db().select(DOMAINS.ID)
                    .from(DOMAINS)
                    .where(DOMAINS.COMPLIANCE_PROFILE_ID.eq(complianceProfileId))
                    .fetchInto(Integer.class);

            if (!domainsToUpdate.isEmpty()) {
                db().update(DOMAINS)
                        .set(DOMAINS.COMPLIANCE_PROFILE_ID, (Integer)null)
                        .where(DOMAINS.ID.in(domainsToUpdate))
                        .execute();

                domainsToUpdate.forEach(dId -> evictFromCacheAfterCommit(dId));
            }
        }
    }

    /**
     * Non-deleted domains ordered by name. The rows are mapped straight to Domain, so
     * domainProperties is not loaded on these objects.
     */
    public List<Domain> list() {
        return db().selectFrom(DOMAINS)
            .where(DOMAINS.DELETED.isFalse()).orderBy(DOMAINS.NAME)
            .fetchInto(Domain.class);
    }

    /**
     * Every exists variant goes through exists(Condition), which adds the not-deleted filter.
     */
    public boolean exists(Integer id) {
        return exists(DOMAINS.ID.eq(id));
    }

    public boolean exists(String name) {
        Condition cond = DOMAINS.NAME.eq(name);
        return exists(cond);
    }

    public boolean exists(Condition cond) {
        // limit(1) makes the count stop at the first match, so the result is 0 or 1.
        return db().fetchCount(selectOne().from(DOMAINS).where(DOMAINS.DELETED.isFalse(), cond).limit(1)) > 0;
    }

    /**
     * Returns the ids of non-deleted domains converted to strings, ordered by domain name.
     */
    public String[] listDomains() {
        return db().select().from(DOMAINS).where(DOMAINS.DELETED.isFalse()).orderBy(DOMAINS.NAME)
                .fetchArray(DOMAINS.ID, String.class);
    }

    /**
     * An invalid id is rejected before any transaction is opened. The rest runs in one
     * transaction, so a failed check leaves the row untouched.
     */
    public Domain delete(Integer domainId) throws AppException {
        if (ValueUtil.isNotValidID(domainId)) {
            throw new IllegalArgumentException("Parameter domainId must be valid object id");
        }
        return transaction(new Transaction.ThrowingCall<Domain>() {

            @Override
            public Domain call() throws AppException {
                // load throws RecordNotFoundException if the domain is missing or already deleted.
                final Domain domain = load(domainId);
                checkDomainCanBeDeleted(domain);
                // Soft delete: the row stays and is marked deleted and disabled. A referential
                // integrity failure reported by the database becomes a localized "not empty"
                // error; any other data error propagates unchanged.
                try {
                    db().update(DOMAINS)
                        .set(DOMAINS.DELETED, true)
                        .set(DOMAINS.ENABLED, false)
                        .where(DOMAINS.ID.eq(domain.getId())).execute();
                } catch (DataAccessException e) {
                    if (DbUtils.isReferenceIntegrityError(e)) {
                        throw new AppException(
                                Localized.msg("m:domains.not.empty", domain.getName()),
                                "Domain is in use", e);
                    } else {
                        throw e;
                    }
                }

                // The domain's usertags are removed and its white box keys reset, and its cache
                // entry is evicted once the transaction commits.
                usertagService.deleteAllUsertagsFromDomain(domainId);
                evictFromCacheAfterCommit(domain.getId());
                whiteBoxService.resetWhiteBoxKeys(domain.getId());

                // Only an enabled domain counts toward the multi-domain flag, and a false flag
                // cannot become true by deleting. So the recount runs only when deleting an
                // enabled domain while the flag is true. Example: with 2 enabled domains, deleting
                // one flips the flag to false.
                if (ValueUtil.isTrue(domain.getEnabled()) && hasMultipleDomains()) {
                    updateHasMultidomains();
                }

                return domain;
            }
        });
    }

    /**
     * When a transaction is active, eviction is registered to run on commit. Without one, the
     * entry is evicted at once.
     */
    protected void evictFromCacheAfterCommit(final Integer domainId) {
        Transaction<?> tx = Transaction.getCurrent();
        if (tx!=null) {
            tx.onCommit(noArg -> cacheManager.getCache(DOMAIN_CACHE_NAME).evict(domainId));
        } else {
            cacheManager.getCache(DOMAIN_CACHE_NAME).evict(domainId);
        }
    }

    /**
     * Runs the emptiness check first, then the LDAP connector check; the first failure's
     * AppException is what the caller sees.
     */
    protected void checkDomainCanBeDeleted(Domain domain) throws AppException {
        checkDomainIsEmpty(domain);
        checkDomainNotInLdapConnector(domain);
    }

    /**
     * Runs the same checks as delete inside a transaction but changes nothing; it either returns
     * or throws.
     */
    public void checkDomainCanBeDeleted(final Integer domainId) throws AppException {
        transaction(new Transaction.ThrowingCall<Domain>() {

            @Override
            public Domain call() throws AppException {
                final Domain domain = load(domainId);
                checkDomainCanBeDeleted(domain);
                return domain;
            }
        });
    }

    /**
     * Counts non-deleted users of the domain in two queries, split by enabled flag, so the message
     * can report both numbers. Example: 2 enabled and 1 disabled user produce the "contain users"
     * message with 2 and 1.
     */
    public void checkDomainIsEmpty(Domain domain) throws AppException {
        Condition userInDomainCond = USERS.DOMAIN.equal(domain.getId()).and(USERS.DELETED.notEqual(Boolean.TRUE));
        Condition enabledUserCond = userInDomainCond.and(USERS.ENABLED.equal(Boolean.TRUE));
        Condition disabledUserCond = userInDomainCond.and(USERS.ENABLED.notEqual(Boolean.TRUE));
        int enabledUsers = db()
            .fetchCount(select().from(USERS).where(enabledUserCond));
        int disabledUsers = db()
            .fetchCount(select().from(USERS).where(disabledUserCond));
        if (enabledUsers > 0 || disabledUsers > 0) {
            throw new AppException(
                Localized.msg("m:domains.contain.users", domain.getName(),
                    enabledUsers, disabledUsers),
                "Domain contains user(s)");
        }
    }

    public void checkDomainNotInLdapConnector(Domain domain) throws AppException {
        // Blocks deletion when any "ldap" configuration instance has its "domain" value equal to
        // this domain's id as a string.
        if (config.hasInstanceWith("ldap", "domain", domain.getId().toString())) {
            throw new AppException(
                Localized.msg("m:domains.delete.inuse", domain.getName()),
                "Domain is in use");
        }
    }

    /**
     * Tries the cache first, which only holds non-deleted domains. If that misses, it reads the
     * row including deleted ones and appends the localized deleted label. Example: a deleted
     * "Sales" yields "Sales " followed by that label. Returns null when no row exists at all.
     */
    public String getDomainName(Integer domainId) {
        ReadOnlyDomain dom = getReadOnly(domainId);
        if (dom != null) {
            return dom.getName();
        }
        // Get deleted domain
        Domain loadedDomain = getWithDeleted(domainId);
        if (loadedDomain!=null) {
             StringBuilder sb = new StringBuilder(loadedDomain.getName());
            if (ValueUtil.isTrue(loadedDomain.getDeleted())) {
                sb.append(" "+ Localized._T(bundleProvider.getBundle(), "m:domains.deleted.label"));
            }
            return sb.toString();
        }
        return null;
    }

    public Integer getDomainId(String domainName) {
        // "*", null and empty names all map to the system domain id.
        if ("*".equals(domainName) || !ValueUtil.isNotEmpty(domainName)) {
            return getSystemDomainId();
        } else {
            Domain domain = get(domainName);
            if (domain!=null) {
                return domain.getId();
            } else {
                // Domain may be deleted
                return getSystemDomainId();
            }
        }
    }

    /**
     * Strict variant of getDomainId, name should exactly refer to non-deleted domain
     */
    public Integer getDomainIdStrict(String name) {
        // Returns null when no non-deleted domain has exactly this name; there is no fallback.
        return db().select(DOMAINS.ID)
                .from(DOMAINS)
                .where(DOMAINS.DELETED.isFalse(), DOMAINS.NAME.eq(name))
                .fetchOneInto(Integer.class);
    }

    /**
     * Reads the cached flag without a database query.
     */
    public boolean hasMultipleDomains() {
        return multipleDomains.get();
    }

    public void save(final Domain domain, final Set<String> visibleDomains, final Set<String> agentConfigs, final Set<String> usertags) throws AppException {
        // Everything up to the end of the callback runs in one transaction. The event below is
        // sent only after the transaction call returns, so an exception skips it.
        transaction(new Transaction.ThrowingTask() {

            @Override
            public void run() throws AppException {
                // saveLock is static, so domain saves are serialised across every instance and
                // against the preset and profile nulling methods.
                synchronized(DomainService.saveLock) {
                    // All validations run before any write: system domain restrictions, name
                    // uniqueness, and whether renaming is blocked by LDAP usertags.
                    checkSystemDomainEditDenied(domain);
                    checkDuplicateName(domain);
                    checkUsertagOfDomainNotInLdapConnector(domain);

                    final Domain origDomain;
                    // The license check applies only when creating a domain. For an existing
                    // domain, the stored row is read before save overwrites it, so
                    // updateOfficerQuorum can compare against the old quorum.
                    if (ValueUtil.isZero(domain.getId())) {
                        licenseService.checkFreeDomainLicense();
                        origDomain = null;
                    } else {
                        origDomain = get(domain.getId());
                    }

                    // Must come before the dependent writes, because a new domain gets its id
                    // here.
                    save(domain);

                    // A null usertags set is turned into an empty set before saveDomainUsertags is
                    // called.
                    final Set<Integer> usertagIds = resolveUserTagIds(domain, usertags);
                    usertagService.saveDomainUsertags(domain.getId(), usertagIds);

                    // saveDomainProperties takes saveLock again; Java monitors are reentrant, so
                    // the same thread does not block.
                    saveDomainProperties(domain.getDomainProperties(), domain.getId());
                    // A null visibleDomains or agentConfigs set leaves the stored rows of that
                    // kind untouched.
                    if (visibleDomains!=null) {
                        saveVisibleDomains(domain.getId(), visibleDomains);
                    }
                    if (agentConfigs!=null) {
                        // saveAgentConfigs removes elements from the passed set, so afterwards the
                        // caller's set holds only the newly added names.
                        saveAgentConfigs(domain.getId(), agentConfigs);
                    }
                    updateOfficerQuorum(domain, origDomain);
                    userService.updateWhiteBoxesStatus(domain);
                }
            }
        });
        events.send("domain.saved", domain.getId(), Integer.class);

    }

    /**
     * Checks whether domain name changed, if so, check that it is not used in LDAP connector usertag
     * @throws AppException
     */
    protected void checkUsertagOfDomainNotInLdapConnector(Domain dmn) throws AppException {
        // Only existing domains can be renamed. The stored name is read and compared with the
        // incoming one, and the connector scan runs only when they differ.
        if (dmn.getId() != null) {
            String origName =
                db().select(DOMAINS.NAME).from(DOMAINS)
                        .where(DOMAINS.ID.eq(dmn.getId())).fetchOneInto(String.class);
            if (!dmn.getName().equals(origName)) {
                // Each "ldap" configuration instance is checked through both its plain
                // connectorUsertags list and the usertag of each GroupUsertag object. Either list
                // may be absent.
                for (ConfigSection cs : config.getInstances("ldap")) {
                    List<String> connectorUsertags = cs.getValues("connectorUsertags");
                    if (connectorUsertags != null) {
                        for (String cu : connectorUsertags) {
                            checkTagDomainNotUsed(origName, cu);
                        }
                    }
                    // check groupUsertags
                    List<GroupUsertag> groupUsertags = cs.getObjects("groupUsertags", GroupUsertag.class);
                    if (groupUsertags != null) {
                        for (GroupUsertag gu : groupUsertags) {
                            checkTagDomainNotUsed(origName, gu.getUsertag());
                        }
                    }
                }
            }
        }
    }

    /**
     * A usertag is tied to a domain when it starts with the domain name followed by a backslash.
     * Example: with old name "Sales", the tag "Sales\Managers" blocks the rename, while
     * "SalesTeam" does not.
     */
    private void checkTagDomainNotUsed(String origName, String usertag) throws AppException {
        if (usertag.startsWith(origName+ "\\")) {
            throw new AppException(Localized.msg("m:domains.rename.inuse"), "Domain is in use");
        }
    }

    /**
     * A null set yields an empty set, so saveDomainUsertags is always called with a non-null set.
     */
    protected Set<Integer> resolveUserTagIds(Domain domain, Set<String> usertags) {
        if (usertags!=null) {
            return usertagService.readUsertagIds(domain.getId(), usertags);
        } else {
            return Collections.EMPTY_SET;
        }
    }

    /**
     * Applies only to the system domain. The stored enabled flag and name must match the incoming
     * values; every other field may change. Example: renaming the system domain to "Root" throws
     * AppValidationException, while changing its description passes.
     */
    protected void checkSystemDomainEditDenied(Domain domain) throws AppException {
        if (isSystemDomain(domain.getId())) {
            Domain prev = get(domain.getId());
            if (prev==null) {
                log.warn("Failed to retrieve {} domain record!", SYSTEM_DOMAIN_NAME);
                throw new RecordNotFoundException(domain.getId(), "Domain");
            }
            if (!prev.getEnabled().equals(domain.getEnabled()) || !prev.getName().equals(domain.getName())) {
                throw new AppValidationException("m:domains.system.editfailed", "System domain name and availability cannot be changed");
            }
        }
    }

    /**
     * Names are resolved to ids of non-deleted domains, so unknown or deleted names are dropped. A
     * diff then keeps the unchanged links. Example: requested ids {2,3} with stored {3,4} delete
     * link 4, insert link 2 and keep 3.
     */
    protected void saveVisibleDomains(Integer domainId, Collection<String> visibleDomains) {
        Set<Integer> visible = getNotDeletedDomainsIds(visibleDomains);
        Set<Integer> origVisible = new HashSet<>(visible);
        // When the callback does not run, nothing is deleted and every requested id is inserted.
        getVisibleDomainSet(domainId).ifExplicitSet(existingDomains -> {
            // visible loses the ids already stored, leaving only the ones to insert.
            // existingDomains loses every requested id, using the untouched copy origVisible,
            // leaving only the ones to delete.
            visible.removeAll(existingDomains);
            existingDomains.removeAll(origVisible);
            db().delete(VISIBLE_DOMAINS).where(VISIBLE_DOMAINS.DOMAIN_ID.eq(domainId).and(VISIBLE_DOMAINS.VISIBLE_DOMAIN_ID.in(existingDomains))).execute();
        });
        for (Integer vd : visible) {
            db().insertInto(VISIBLE_DOMAINS, VISIBLE_DOMAINS.DOMAIN_ID, VISIBLE_DOMAINS.VISIBLE_DOMAIN_ID)
            .values(domainId, vd).execute();
        }
    }

    /**
     * A null collection gives an empty set, which makes saveVisibleDomains remove all explicit
     * links.
     */
    private Set<Integer> getNotDeletedDomainsIds(Collection<String> domains) {
        if (domains!=null) {
            return new HashSet<Integer>(db()
                    .select(DOMAINS.ID)
                    .from(DOMAINS)
                    .where(DOMAINS.DELETED.isFalse(), DOMAINS.NAME.in(domains))
                    .fetchInto(Integer.class));
        } else {
            return new HashSet<Integer>();
        }
    }

    /**
     * Update quorum value:
     * - origDomain == null - it means, that this is new domain and quorum value remains unchanged
     * - officerQuorumTarget == origDomain.officerQuorum - quorum remains unchanged
     * - officers are not initialized - officerQuorum will be changed to target value
     * - officers are initialized - officerQuorum will remains unchagned and it will be changed
     * after officers complete initialization
     */
    protected void updateOfficerQuorum(Domain domain, Domain origDomain) {
        // Compares the incoming target with the stored quorum, not the stored target. Example:
        // stored quorum 2, new target 3. With 5 active white users, the quorum is reset to the
        // stored 2; with 0 users it becomes 3. The row is then written again through save(Domain),
        // which also evicts the cache.
        if (origDomain!=null && ValueUtil.isNotEqual(domain.getOfficerQuorumTarget(), origDomain.getOfficerQuorum())) {
            log.debug("WHITEBOX: updating Security Officer Quorum for domain: {}", domain);

            int whiteUserCount = userService.countActiveWhiteUsers(domain.getId());
            if (whiteUserCount>0) {
                log.debug("WHITEBOX: quorum for domain {} will be updated to {} after Security Officers are initialized", domain, domain.getOfficerQuorumTarget());
                domain.setOfficerQuorum(origDomain.getOfficerQuorum());
            } else {
                log.debug("WHITEBOX: updating Security Officer Quorum for domain {} to {}", domain, domain.getOfficerQuorumTarget());
                domain.setOfficerQuorum(domain.getOfficerQuorumTarget());
            }
            save(domain);
        }
    }

    /**
     * Joins the links to domain names without a deleted filter and without ordering. For the
     * system domain with no link rows it returns an empty list, whereas getVisibleDomainSet
     * reports all domains.
     */
    public List<String> getVisibleDomainNames(Integer domainId) {
        Domains d = DOMAINS.as("d");
        VisibleDomains vd = VISIBLE_DOMAINS.as("vd");
        return db().select(d.NAME)
            .from(d).join(vd).on(d.ID.eq(vd.VISIBLE_DOMAIN_ID))
            .where(vd.DOMAIN_ID.eq(domainId))
            .fetchInto(String.class);
    }

    public Set<Integer> manageableDomainSet(User currentUser) {
        // An explicit set is returned as is; otherwise every non-deleted domain id is queried.
        return getManageableDomainSet(currentUser.getDomain()).getExplicitSetOr(() -> allDomainIds());
    }

    public Set<Integer> visibleDomainSet(User currentUser) {
        return getVisibleDomainSet(currentUser.getDomain()).getExplicitSetOr(() -> allDomainIds());
    }

    private Set<Integer> allDomainIds() {
        return new HashSet<Integer>(db()
                .selectFrom(DOMAINS).where(DOMAINS.DELETED.isFalse())
                .fetch(DOMAINS.ID)
                );
    }

    /**
     * Only the system domain turns an empty link table into ALL_DOMAINS. Any other domain with no
     * rows gets a DomainSet built from an empty list.
     */
    public DomainSet getVisibleDomainSet(Integer domainId) {
        VisibleDomains vd = VISIBLE_DOMAINS.as("vd");
        List<Integer> visible = db()
                .select(vd.VISIBLE_DOMAIN_ID)
                .from(vd)
                .where(vd.DOMAIN_ID.eq(domainId))
                .fetchInto(Integer.class);
        if (visible.isEmpty() && isSystemDomain(domainId)) {
            return DomainSet.ALL_DOMAINS;
        } else {
            return new DomainSet(visible, domainId);
        }
    }

    public DomainSet getManageableDomainSet(Integer currentDomainId) {
        // The system domain manages all domains. Other domains manage their visible set when
        // "allowVisibleDomainMgmt" is on, otherwise only themselves.
        if (isSystemDomain(currentDomainId)) {
            return DomainSet.ALL_DOMAINS;
        } else {
            if (config.getBoolean("allowVisibleDomainMgmt")) {
                return getVisibleDomainSet(currentDomainId);
            } else {
                return new DomainSet(Collections.singleton(currentDomainId));
            }
        }
    }

    /**
     * Inserts the right only when this domain does not already hold it. Unlike saveAgentConfigs,
     * it does not check whether another domain uses the name.
     */
    public void addAgentConfig(Integer domainId, String configName) {
        transaction(new Transaction.Task() {
            @Override
            public void run() {
                Set<String> existingConfigs = new HashSet<String>(getAgentConfigs(domainId));
                if (!existingConfigs.contains(configName)) {
                    log.debug("adding config {} to domain {}", configName, domainId);
                    db().insertInto(AGENT_CONFIG_RIGHTS, AGENT_CONFIG_RIGHTS.DOMAIN_ID, AGENT_CONFIG_RIGHTS.CONFIG_NAME)
                    .values(domainId, configName).execute();
                }
            }
        });
    }

    /**
     * Deleting a name the domain does not hold affects no rows and raises nothing.
     */
    public void deleteAgentConfig(Integer domainId, String configName) {
        transaction(new Transaction.Task() {
            @Override
            public void run() {
                log.debug("removing config {} from domain {}", configName, domainId);
                db().deleteFrom(AGENT_CONFIG_RIGHTS)
                .where(AGENT_CONFIG_RIGHTS.DOMAIN_ID.eq(domainId), AGENT_CONFIG_RIGHTS.CONFIG_NAME.eq(configName)).execute();
            }
        });
    }

    /**
     * Diffs the requested names against the stored ones. Example: stored {a,b} and requested {b,c}
     * delete a, then, if no non-deleted domain already holds c, insert c; b stays as it is.
     */
    protected void saveAgentConfigs(Integer domainId, Collection<String> agentConfigs) throws AppValidationException {
        Set<String> existingConfigs = new HashSet<>(getAgentConfigs(domainId));
        Set<String> origConfigs = new HashSet<>(agentConfigs);
        // agentConfigs keeps only the additions and existingConfigs only the removals; origConfigs
        // preserves the requested names for the second removeAll.
        agentConfigs.removeAll(existingConfigs);
        existingConfigs.removeAll(origConfigs);
        db().delete(AGENT_CONFIG_RIGHTS).where(AGENT_CONFIG_RIGHTS.DOMAIN_ID.eq(domainId).and(AGENT_CONFIG_RIGHTS.CONFIG_NAME.in(existingConfigs))).execute();
        // find a newly added config already assigned to a non-deleted domain, with that domain's name
        Record2<String, String> duplicate = db().fetchOne(db().select(AGENT_CONFIG_RIGHTS.CONFIG_NAME, DOMAINS.NAME)
                .from(AGENT_CONFIG_RIGHTS.join(DOMAINS).on(AGENT_CONFIG_RIGHTS.DOMAIN_ID.eq(DOMAINS.ID)))
                .where(AGENT_CONFIG_RIGHTS.CONFIG_NAME.in(agentConfigs).and(DOMAINS.DELETED.isFalse()))
                .limit(1));
        if (duplicate!=null) {
            throw new AppValidationException("agentConfigs",
                    Localized.msg("m:domains.agentConfig.alreadyUsed", duplicate.value1(), duplicate.value2()),
                    "Agent configuration '"+duplicate.value1()+"' is already used in domain '"+duplicate.value2()+"'.");
        }
        for (String configName : agentConfigs) {
            db().insertInto(AGENT_CONFIG_RIGHTS, AGENT_CONFIG_RIGHTS.DOMAIN_ID, AGENT_CONFIG_RIGHTS.CONFIG_NAME)
                .values(domainId, configName).execute();
        }
    }

    /**
     * Config names held by the domain, in database order; empty when there are none.
     */
    public List<String> getAgentConfigs(Integer domainId) {
        return db().select(AGENT_CONFIG_RIGHTS.CONFIG_NAME)
                .from(AGENT_CONFIG_RIGHTS)
                .where(AGENT_CONFIG_RIGHTS.DOMAIN_ID.eq(domainId))
                .fetchInto(String.class);
    }

    public List<Domain> listConfigDomains(String configName) {
        // Non-deleted domains holding the given config right, ordered by name, without domain
        // properties loaded.
        return db().selectFrom(DOMAINS)
            .where(DOMAINS.DELETED.isFalse(),
                DSL.exists(
                    select(AGENT_CONFIG_RIGHTS.CONFIG_NAME)
                    .from(AGENT_CONFIG_RIGHTS)
                    .where(
                        AGENT_CONFIG_RIGHTS.DOMAIN_ID.eq(DOMAINS.ID),
                        AGENT_CONFIG_RIGHTS.CONFIG_NAME.eq(configName)
                    )
                )
            )
            .orderBy(DOMAINS.NAME)
            .fetchInto(Domain.class);
    }

    public boolean isSystemDomain(Integer domainId) {
        // A null id is never the system domain; compareTo compares values, not Integer references.
        return domainId!=null && domainId.compareTo(getSystemDomainId())==0;
    }

    /**
     * Queries the database on every call; getEnabledDomainsCount caches this result.
     */
    public int countEnabledDomains() {
        return db()
            .selectCount()
            .from(DOMAINS)
            .where(DOMAINS.DELETED.isFalse(), DOMAINS.ENABLED.isTrue())
            .fetchOne(0, int.class);
    }

    /**
     * Cached count and its stale flag, both read and written only under countLock.
     */
    private boolean enabledDomainsNeedsUpdate = true;
    private int enabledDomains = 0;

    public void invalidateEnabledDomainsCount() {
        synchronized(countLock) {
            enabledDomainsNeedsUpdate = true;
        }
    }
    /**
     * Recounts only after an invalidation, then serves the stored value until the next
     * invalidation.
     */
    public int getEnabledDomainsCount() {
        synchronized(countLock) {
            if (enabledDomainsNeedsUpdate) {
                enabledDomains = countEnabledDomains();
                enabledDomainsNeedsUpdate = false;
            }
            return enabledDomains;
        }
    }

    public void updateHasMultidomains() {
        // limit(2) caps the count at 2, so the result is true exactly when at least two enabled,
        // non-deleted domains exist. Example: 3 such domains count as 2, giving true; 1 gives
        // false.
        multipleDomains.set(db().fetchCount(selectOne().from(DOMAINS)
            .where(DOMAINS.DELETED.isFalse(),DOMAINS.ENABLED.isTrue()).limit(2))>1
        );
        // The same changes can alter the enabled count, so its cache is marked stale too.
        invalidateEnabledDomainsCount();
    }

    private void checkInitializedUsersLimit(Integer domainId, int addedUsers) throws DomainInitializedUsersLimitException {
        // A null limit means no limit. Otherwise the current count plus the new users must not
        // exceed it. Example: limit 10 with 9 users allows adding 1 (10) and rejects adding 2
        // (11). The domain must exist, since getReadOnly's result is dereferenced.
        Integer limit = getReadOnly(domainId).getDomainProperties().getInitializedUsersLimit();
        if (limit != null && (userService.getUsersWithAccessCodeCount(domainId.intValue()) + addedUsers > limit)) {
            throw new DomainInitializedUsersLimitException();
        }
    }

    public void checkInitializedUsersLimit(Integer domainId) throws DomainInitializedUsersLimitException {
        // Checks room for exactly one more user.
        checkInitializedUsersLimit(domainId, 1);
    }

    public void checkInitializedUsersLimit(Integer domainId, int addedUsers, String domainName) throws DomainInitializedUsersLimitException {
        try {
            checkInitializedUsersLimit(domainId, addedUsers);
        } catch (DomainInitializedUsersLimitException e) {
            // Replaces the exception with one whose localized message names the target domain; the
            // original exception is not attached.
            throw new DomainInitializedUsersLimitException(Localized.msg("m:err.initializedUsersLimitReached.cannotMove", domainName));
        }
    }

    public UserInviteMode getUserInviteMode(int domainId) {
        // Reads properties straight from the database rather than the cache, and falls back to the
        // global "userInviteMode" when the domain sets none.
        final UserInviteMode domainSettings = loadDomainProperties(domainId).getUserInviteMode();
        if (domainSettings != null) {
            return domainSettings;
        }
        return config.getEnum("userInviteMode", UserInviteMode.class);
    }

    public SecondFactorMode getSecondFactorMode(User currentUser) {
        // Uses the cached domain of the user's domain. A mode set on the domain wins over the
        // global mode.
        DomainProperties domainProperties = getReadOnly(currentUser.getDomain()).getDomainProperties();
        SecondFactorMode domainMode = domainProperties.getSecondFactorMode();
        return domainMode == null ? globalSecondFactorMode : domainMode;
    }

    public PasswordRequirements getAccessCodeRequirements(final ReadOnlyDomain domain){
        final DomainProperties properties = domain.getDomainProperties();
        // When the override flag is set, each domain value is used and a missing one becomes 0.
        // Otherwise the six global access code settings are used. Both paths pass arguments in the
        // order length, upper, lower, digits, special, entropy.
        if(ValueUtil.isTrue(properties.getOverrideAccesscodeRequirements())){
            return new PasswordRequirements(
                            ValueUtil.toInt(properties.getSafeAccesscodeMinLen(), 0),
                            ValueUtil.toInt(properties.getSafeAccesscodeMinUpper(), 0),
                            ValueUtil.toInt(properties.getSafeAccesscodeMinLower(), 0),
                            ValueUtil.toInt(properties.getSafeAccesscodeMinDigits(), 0),
                            ValueUtil.toInt(properties.getSafeAccesscodeMinSpecial(), 0),
                            ValueUtil.toInt(properties.getSafeAccesscodeMinEntropy(), 0));
        }else{ //... global configuration
            return new PasswordRequirements(
                            config.getInt("safeAccessCodeMinLen"),
                            config.getInt("safeAccessCodeMinUpper"),
                            config.getInt("safeAccessCodeMinLower"),
                            config.getInt("safeAccessCodeMinDigits"),
                            config.getInt("safeAccessCodeMinSpecial"),
                            config.getInt("safeAccessCodeMinEntropy"));
        }
    }

    private int configLoginPasswordPolicyValue(String key) {
        // With "loginPasswordPolicy" off, every global login requirement becomes 0.
        if (config.getBoolean("loginPasswordPolicy")) {
            return config.getInt(key);
        } else {
            return 0;
        }
    }

    public PasswordRequirements getLoginPasswordRequirements(final ReadOnlyDomain domain){
        final DomainProperties properties = domain.getDomainProperties();
        // Same override rule as access codes, but the global path goes through the
        // loginPasswordPolicy switch.
        if(ValueUtil.isTrue(properties.getOverrideLoginPasswordRequirements())){
            return new PasswordRequirements(
                            ValueUtil.toInt(properties.getLoginPasswordMinLen(), 0),
                            ValueUtil.toInt(properties.getLoginPasswordMinUpper(), 0),
                            ValueUtil.toInt(properties.getLoginPasswordMinLower(), 0),
                            ValueUtil.toInt(properties.getLoginPasswordMinDigits(), 0),
                            ValueUtil.toInt(properties.getLoginPasswordMinSpecial(), 0),
                            ValueUtil.toInt(properties.getLoginPasswordMinEntropy(), 0));
        }else{ //... global configuration
            return new PasswordRequirements(
                            configLoginPasswordPolicyValue("loginPasswordMinLen"),
                            configLoginPasswordPolicyValue("loginPasswordMinUpper"),
                            configLoginPasswordPolicyValue("loginPasswordMinLower"),
                            configLoginPasswordPolicyValue("loginPasswordMinDigits"),
                            configLoginPasswordPolicyValue("loginPasswordMinSpecial"),
                            configLoginPasswordPolicyValue("loginPasswordMinEntropy"));
        }
    }

    public boolean isPrivateKeyBackupMandatory(Integer domainId) {
        // True only when the effective mode, with the domain's setting taking priority over
        // configuration, is MANDATORY_WITH_KEY_BACKUP.
        return getWhiteEnvelopeMode(domainId) == WhiteEnvelopeMode.MANDATORY_WITH_KEY_BACKUP;
    }

    public boolean isWhiteEnvelopeMandatory(Integer domainId) {
        WhiteEnvelopeMode whiteEnvelopeMode = getWhiteEnvelopeMode(domainId);
        // Both mandatory modes count, so MANDATORY_WITH_KEY_BACKUP implies a mandatory envelope.
        return whiteEnvelopeMode == WhiteEnvelopeMode.MANDATORY || whiteEnvelopeMode == WhiteEnvelopeMode.MANDATORY_WITH_KEY_BACKUP;
    }

    public boolean canUsersResetAccessCode(Integer domainId) {
        // Reset is allowed unless the effective mode is MANDATORY_WITH_KEY_BACKUP. In that case, a
        // domain that sets its own mode decides through its canResetAccessCode property, where
        // null means false. Otherwise the global "canResetAccessCode" decides, defaulting to true.
        WhiteEnvelopeMode domainWhiteEnvelopeMode = getDomainWhiteEnvelopeMode(domainId);
        if (domainWhiteEnvelopeMode != null) {
            return domainWhiteEnvelopeMode != WhiteEnvelopeMode.MANDATORY_WITH_KEY_BACKUP ||
                   BooleanUtils.isTrue(getReadOnly(domainId).getDomainProperties().getCanResetAccessCode());
        } else {
            return getConfigWhiteEnvelopeMode() != WhiteEnvelopeMode.MANDATORY_WITH_KEY_BACKUP ||
                config.getBoolean("canResetAccessCode", true);
        }
    }

    private WhiteEnvelopeMode getWhiteEnvelopeMode(Integer domainId) {
        WhiteEnvelopeMode domainWhiteEnvelopeMode = getDomainWhiteEnvelopeMode(domainId);
        // The domain's own mode wins; configuration is consulted only when the domain sets none.
        return domainWhiteEnvelopeMode != null ? domainWhiteEnvelopeMode : getConfigWhiteEnvelopeMode();
    }

    private WhiteEnvelopeMode getConfigWhiteEnvelopeMode() {
        // OPTIONAL is passed as the default when "whiteEnvelopeMode" is not configured.
        return config.getEnum("whiteEnvelopeMode", WhiteEnvelopeMode.OPTIONAL);
    }

    private WhiteEnvelopeMode getDomainWhiteEnvelopeMode(Integer domainId) {
        // Reads through the cache; the domain must exist, or the chained calls hit a null.
        return getReadOnly(domainId).getDomainProperties().getWhiteEnvelopeMode();
    }

    public AllowCreateTagsFromRecord getAllowCreateTagsFromRecord(Integer domainId) {
        // Both a missing domain and an unset property fall back to configuration, with
        // BY_SAFEBOX_MANAGER as the configured default.
        return getReadOnlyOptional(domainId).map(ReadOnlyDomain::getDomainProperties)
            .map(DomainProperties::getAllowCreateTagsFromRecord)
            .orElse(config.getEnum("allowCreateTagsFromRecord", AllowCreateTagsFromRecord.BY_SAFEBOX_MANAGER));
    }

    private void loadDomainProperties(Domain domain) {
        // Null-safe, so the getters can pass a fetchOne result straight in.
        if (domain != null) {
            domain.setDomainProperties(loadDomainProperties(domain.getId().intValue()));
        }
    }

    private DomainProperties loadDomainProperties(int domainId) {
        // Wraps the raw property map in DomainProperties.
        return new DomainProperties(doLoadDomainProperties(domainId));
    }

    protected Map<String, String> doLoadDomainProperties(int domainId) {
        // One row per property, mapped from property name to value.
        return db()
            .select(DOMAIN_PROPERTIES.PROPERTY, DOMAIN_PROPERTIES.VALUE)
            .from(DOMAIN_PROPERTIES)
            .where(DOMAIN_PROPERTIES.DOMAIN_ID.eq(domainId))
            .fetchMap(DOMAIN_PROPERTIES.PROPERTY, DOMAIN_PROPERTIES.VALUE);
    }

    protected void saveDomainProperties(final DomainProperties dp, final int domainId) throws AppException {
        // Takes saveLock and a transaction so that the stored map read here cannot change before
        // the writes. Only keys present in dp.properties are touched; stored keys missing from it
        // stay as they are.
        synchronized(saveLock) {
            transaction(new Transaction.ThrowingTask() {
                @Override
                public void run() throws AppException {
                    Map<String, String> orig = doLoadDomainProperties(domainId);
                    dp.properties.entrySet().forEach(entry -> doSaveDomainProperty(entry.getKey(), entry.getValue(), orig, domainId));
                }
            });
        }
    }

    protected void doSaveDomainProperty(String key, String value, Map<String, String> orig, int domainId) {
        // A non-null value with nothing stored inserts a row. Two non-null values may update it. A
        // null value with a stored one deletes the row. Two nulls do nothing.
        String origVal = orig.get(key);
        if (value!=null && origVal==null) {
            doInsertDomainProperty(key, value, domainId);
        } else if (value!=null && origVal!=null && value!=origVal) {
            doUpdateDomainProperty(key, value, domainId);
        } else if (value==null && origVal!=null) {
            doDeleteDomainProperty(key, domainId);
        }
    }

    private void doDeleteDomainProperty(String property, Integer domainId) {
        // Removes the row for this domain and property name.
        db().delete(DOMAIN_PROPERTIES).where(domainPropertyCond(domainId, property)).execute();
    }

    private void doInsertDomainProperty(String property, String value, Integer domainId) {
        // Inserts a new row for a property that has no stored value yet.
        db().insertInto(DOMAIN_PROPERTIES).set(DOMAIN_PROPERTIES.DOMAIN_ID, domainId).set(DOMAIN_PROPERTIES.PROPERTY, property).set(DOMAIN_PROPERTIES.VALUE, value).execute();
    }

    /**
     * Overwrites only the value column of the existing row.
     */
    private void doUpdateDomainProperty(String property, String value, Integer domainId) {
        db().update(DOMAIN_PROPERTIES).set(DOMAIN_PROPERTIES.VALUE, value).where(domainPropertyCond(domainId, property)).execute();
    }

    private Condition domainPropertyCond(Integer domainId, String property) {
        // Selects the single row for a domain and property name.
        return DOMAIN_PROPERTIES.DOMAIN_ID.eq(domainId).and(DOMAIN_PROPERTIES.PROPERTY.eq(property));
    }

    /**
     * Static, so the lock is shared by every instance and subclass. Full saves, property saves and
     * the preset and profile nulling methods all hold it.
     */
    protected static final Object saveLock = new Object();
    /**
     * Guards the enabled-domain count cache. Being static, it serialises that cache across all
     * instances.
     */
    protected static final Object countLock = new Object();
}
