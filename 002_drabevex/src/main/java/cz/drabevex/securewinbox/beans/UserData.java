/*
 * Holds a serializable snapshot of one user, built from a database `User` row plus values the
 * caller has already worked out. All fields are final and are set only in the constructor. Plain
 * columns are copied as they are. Nullable flag columns become primitive booleans through
 * `ValueUtil.isTrue`, and each role flag is asked of `SwbRole` with the whole `User`. Tag, tag-id
 * and application collections are stored as the references passed in. The short constructor
 * delegates to the full one with false flags and empty collections, and every getter only returns
 * a stored value.
 */
package cz.drabevex.securewinbox.beans;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.server.security.SwbRole;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class UserData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer id;
    /**
     * Both flags are computed in the constructor by `ValueUtil.isTrue` from the user's enabled and
     * sync columns, not passed in by the caller.
     */
    private final boolean enabled;
    private final boolean sync;
    private final String username;
    private final boolean currentUser;
    private final String fullName;
    private final String uuid;
    private final String mail;
    private final String domain;
    private final String connector;
    /**
     * `hasAccessCode` is supplied by the caller, while `hasPassword` is derived from the row. The
     * password value itself is never kept in this object, only whether it is non-empty.
     */
    private final boolean hasAccessCode;
    private final boolean hasPassword;

    /**
     * Each role flag below comes from a `SwbRole` check on the `User`. The exception is
     * `whiteAdminInitialized`, which is a caller argument and so can disagree with `whiteAdmin` if
     * the caller passes inconsistent values.
     */
    private final boolean swbUser;
    private final boolean swbAdmin;
    private final boolean safeboxAdmin;
    private final boolean safeboxManager;
    private final boolean safeboxUser;
    private final boolean userMgr;
    private final boolean secpolAdmin;
    private final boolean cfgAdmin;
    private final boolean auditor;
    private final boolean whiteUser;
    private final boolean whiteAdmin;
    private final boolean whiteAdminInitialized;

    /**
     * The feature flags are read from the user's feature columns through `ValueUtil.isTrue`, so
     * the getters always return a primitive value.
     */
    private final boolean featureCbtClient;
    private final boolean featureFileManager;
    private final boolean featureImporter;
    private final boolean featureExporter;
    private final boolean featureHotFolder;
    private final boolean featureUtilizationReport;

    /**
     * Stored by reference, so later changes made through the caller's collection show up here, and
     * `getApplicationIds` hands out the same object.
     */
    private final Collection<String> applicationIds;

    /**
     * Tag names are kept in three separate collections exactly as passed. The `usertagIds` set is
     * kept alongside them and is not derived from those names here.
     */
    private final Collection<String> manualUsertags;
    private final Collection<String> syncedUsertags;
    private final Collection<String> domainUsertags;
    private final Set<Integer> usertagIds;

    private final Set<Integer> extAppIds;

    /**
     * The two ban flags are caller arguments. `localAuthOnly`, by contrast, is read from the
     * `User` row in the constructor.
     */
    private final boolean bannedLogin;
    private final boolean bannedAccessCode;
    private final boolean localAuthOnly;

    /**
     * `user` must not be null because its getters are called straight away. `domain` may be null.
     * The full name is taken from `_fullName` rather than from the row, so the caller decides how
     * it is composed.
     */
    public UserData(ReadOnlyDomain domain, User user, String _fullName, boolean accessCode, boolean whiteAdminInit,
            boolean currentUser, Collection<String> manualUsertags, Collection<String> syncedUsertags,
            Collection<String> domainUsertags, Set<Integer> usertagIds, Collection<String> applicationIds,
            Set<Integer> extAppIds, boolean bannedLogin, boolean bannedAccessCode) {
        // A null domain yields an empty string instead of a null name, so the null case shows up
        // as "" in `getDomain`.
        this.domain = domain != null ? domain.getName() : "";
        this.id = user.getId();
        this.connector = user.getConnector();
        this.username = user.getUsername();
        this.fullName = _fullName;
        this.mail = user.getMail();
        this.uuid = user.getUuid();
        this.enabled = ValueUtil.isTrue(user.getEnabled());
        this.sync = ValueUtil.isTrue(user.getSync());
        this.safeboxAdmin = SwbRole.isSafeAdmin(user);
        this.safeboxUser = SwbRole.isSafeUser(user);
        this.safeboxManager = SwbRole.isSafeManager(user);
        this.swbUser = SwbRole.isSwbUser(user);
        this.swbAdmin = SwbRole.isSwbAdmin(user);
        this.userMgr = SwbRole.isUserAdmin(user);
        this.secpolAdmin = SwbRole.isSecpolAdmin(user);
        this.cfgAdmin = SwbRole.isCfgAdmin(user);
        this.auditor = SwbRole.isAuditor(user);
        this.whiteUser = SwbRole.isWhiteUser(user);
        this.whiteAdmin = SwbRole.isWhiteAdmin(user);
        this.featureCbtClient = ValueUtil.isTrue(user.getFeatureCbtClient());
        this.featureFileManager = ValueUtil.isTrue(user.getFeatureFileManager());
        this.featureImporter = ValueUtil.isTrue(user.getFeatureImporter());
        this.featureExporter = ValueUtil.isTrue(user.getFeatureExporter());
        this.featureHotFolder = ValueUtil.isTrue(user.getFeatureHotFolder());
        this.featureUtilizationReport = ValueUtil.isTrue(user.getFeatureUtilizationReport());
        this.localAuthOnly = ValueUtil.isTrue(user.getLocalAuthOnly());
        this.applicationIds = applicationIds;
        this.extAppIds = extAppIds;
        this.whiteAdminInitialized = whiteAdminInit;
        this.hasAccessCode = accessCode;
        // Only the emptiness test is recorded. For example, a null or empty password gives false,
        // assuming `ValueUtil.isNotEmpty` treats both as empty.
        this.hasPassword = ValueUtil.isNotEmpty(user.getPassword());
        this.currentUser = currentUser;
        // The three tag collections and the id set are kept as the caller's own objects, not
        // copies.
        this.manualUsertags = manualUsertags;
        this.syncedUsertags = syncedUsertags;
        this.domainUsertags = domainUsertags;
        this.usertagIds = usertagIds;
        this.bannedLogin = bannedLogin;
        this.bannedAccessCode = bannedAccessCode;
    }


    public String getUsername() {
        return username;
    }

    public boolean isSwbAdmin() {
        return swbAdmin;
    }

    public boolean isSwbUser() {
        return swbUser;
    }

    public Integer getId() {
        return id;
    }


    public boolean isSafeboxUser() {
        return safeboxUser;
    }


    public boolean isSafeboxManager() {
        return safeboxManager;
    }


    public boolean isSafeboxAdmin() {
        return safeboxAdmin;
    }


    public boolean isCurrentUser() {
        return currentUser;
    }


    public String getFullName() {
        return fullName;
    }


    public String getMail() {
        return mail;
    }


    public String getUuid() {
        return uuid;
    }


    public String getConnector() {
        return connector;
    }


    public boolean isEnabled() {
        return enabled;
    }


    public boolean isSync() {
        return sync;
    }


    public boolean isHasAccessCode() {
        return hasAccessCode;
    }


    public boolean isHasPassword() {
        return hasPassword;
    }

    public String getDomain() {
        return domain;
    }


    public boolean isUserMgr() {
        return userMgr;
    }


    public boolean isSecpolAdmin() {
        return secpolAdmin;
    }


    public boolean isCfgAdmin() {
        return cfgAdmin;
    }


    public boolean isAuditor() {
        return auditor;
    }


    public boolean isWhiteUser() {
        return whiteUser;
    }


    public boolean isWhiteAdmin() {
        return whiteAdmin;
    }


    public boolean isWhiteAdminInitialized() {
        return whiteAdminInitialized;
    }


    public boolean isFeatureCbtClient() {
        return featureCbtClient;
    }


    public boolean isFeatureFileManager() {
        return featureFileManager;
    }


    public boolean isFeatureImporter() {
        return featureImporter;
    }


    public boolean isFeatureExporter() {
        return featureExporter;
    }


    public boolean isFeatureHotFolder() {
        return featureHotFolder;
    }


    public boolean isFeatureUtilizationReport() {
        return featureUtilizationReport;
    }


    public Collection<String> getApplicationIds() {
        return applicationIds;
    }


    public Collection<String> getManualUsertags() {
        return manualUsertags;
    }


    public Collection<String> getSyncedUsertags() {
        return syncedUsertags;
    }


    public Collection<String> getDomainUsertags() {
        return domainUsertags;
    }

    /**
     * This accessor has no get prefix, so JavaBeans-style property lookup does not treat it as a
     * property; callers invoke it by name. The same holds for `extAppIds`.
     */
    public Set<Integer> usertagIds() {
        return usertagIds;
    }

    public Set<Integer> extAppIds() {
        return extAppIds;
    }


    public boolean isBannedLogin() {
        return bannedLogin;
    }


    public boolean isBannedAccessCode() {
        return bannedAccessCode;
    }


    public boolean isLocalAuthOnly() {
        return localAuthOnly;
    }

    /**
     * The empty collections passed here come from `Collections.emptyList` and `emptySet`. They are
     * immutable, so adding to what the getters return throws `UnsupportedOperationException`.
     */
    public UserData(ReadOnlyDomain domain, User user, String fullName) {
        // No access code, white admin not initialized, not the current user, no tags, no applications.
        this(domain, user, fullName, false, false, false, Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptySet(), Collections.emptyList(), Collections.emptySet(), false, false);
    }

}
