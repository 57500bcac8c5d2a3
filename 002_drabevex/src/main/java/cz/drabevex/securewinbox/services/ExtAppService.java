package cz.drabevex.securewinbox.services;

import cz.drabevex.securewinbox.beans.ExtAppLicense;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.schema.Tables;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.ExtApp;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.schema.tables.records.ExtAppsRecord;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.LicenseException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jooq.Configuration;
import org.jooq.Record1;

/**
 * Service for managing client applications integrated with SecureWinboxServer.
 */
public class ExtAppService extends ServiceBase {

    public ExtAppService(Configuration configuration, Configuration longTransactionConfiguration) {
        super(configuration, longTransactionConfiguration);
    }

    /**
     * Returns the record for application, creating and persisting it if it does not exist yet.
     */
    private ExtApp initAndGet(String applicationId, String name) {
        // The lock is static, so lookup and insert or update run one at a time across all
        // instances in this JVM. Without it, two callers could both find no record and both
        // insert.
        synchronized (lock) {
            ExtApp loadedApp = getByApplicationId(applicationId);
            if (loadedApp != null) {

                // update name
                if (!StringUtils.equals(loadedApp.getName(), name)) {
                    // This also changes the returned object, so callers see the new name.
                    loadedApp.setName(name);

                    // A fresh record is filled from the loaded object, including its ID, so
                    // update() targets that row by primary key.
                    ExtAppsRecord updatedRecord = db().newRecord(Tables.EXT_APPS);
                    updatedRecord.from(loadedApp);
                    updatedRecord.update();
                }

                return loadedApp;
            }
            else {

                ExtApp newExtApp = new ExtApp();
                newExtApp.setApplicationId(applicationId);
                newExtApp.setName(name);

                ExtAppsRecord newRecord = db().newRecord(Tables.EXT_APPS);
                newRecord.from(newExtApp);
                newRecord.insert();

                // The generated ID is read back from the record after insert, so the returned
                // object carries it.
                newExtApp.setId(newRecord.getId());
                return newExtApp;
            }
        }
    }

    public List<ExtApp> list() {
        return db().selectFrom(Tables.EXT_APPS).fetchInto(ExtApp.class);
    }

    /**
     * Returns a list of ext apps, except the ones that are in given collection.
     *
     * @param excludedExtAppIds ext app IDs to exclude
     * @return ext apps
     */
    public List<ExtApp> list(Collection<Integer> excludedExtAppIds) {
        return db().selectFrom(Tables.EXT_APPS)
                .where(Tables.EXT_APPS.ID.notIn(excludedExtAppIds)).fetchInto(ExtApp.class);
    }

    /**
     * Returns the IDs of specified applications.
     *
     * @param applicationIds application IDs to check
     * @return associated IDs
     */
    public Collection<Integer> extAppIds(Collection<String> applicationIds) {
        return db().select(Tables.EXT_APPS.ID).from(Tables.EXT_APPS)
                .where(Tables.EXT_APPS.APPLICATION_ID.in(applicationIds))
                .fetchInto(Integer.class);
    }

    /**
     * Returns external application by applicationId.
     *
     * @param applicationId applicationId to load from
     * @return loaded application entity
     */
    public ExtApp getByApplicationId(String applicationId) {
        // Returns null when no row matches. More than one matching row makes fetchOne throw.
        return db().selectFrom(Tables.EXT_APPS).where(Tables.EXT_APPS.APPLICATION_ID.eq(applicationId))
                .fetchOneInto(ExtApp.class);
    }

    /**
     * Loads ext app by its application id.
     * Throws exception if application with specific app ID was not found.
     */
    public ExtApp loadByApplicationId(String applicationId) throws AppException {
        ExtApp loaded = getByApplicationId(applicationId);
        if (loaded != null) {
            return loaded;
        } else {
            throw new AppException("applicationId \"" + applicationId + "\" does not exist");
        }
    }

    /**
     * Creates the license of an ext app. If extApp does not exist, creates new record, otherwise updates existing
     * record's name.
     */
    public ExtAppLicense extAppLicense(String applicationId, String name, int users, String usersStr,
            int safeboxes, String safeboxesStr, int safeboxGroups, String safeboxGroupsStr, String clientKey) {

        // This persists or renames the app as a side effect, even though the method only builds a
        // license.
        ExtApp extApp = initAndGet(applicationId, name);
        return new ExtAppLicense(extApp, users, usersStr, safeboxes, safeboxesStr, safeboxGroups, safeboxGroupsStr, clientKey);
    }

    /**
     * Returns ext app by its DB ID.
     *
     * @param id ext app ID
     * @return external application or NULL
     */
    public ExtApp get(int id) {
        return db().selectFrom(Tables.EXT_APPS)
                .where(Tables.EXT_APPS.ID.eq(id))
                .fetchOneInto(ExtApp.class);
    }

    /**
     * Returns an external application that the box belongs to.
     * If the box does not belong to any ext application, NULL is returned.
     *
     * @param box box to check
     * @return applications ext application or NULL
     */
    public ExtApp getByBox(Box box) {
        // Returns null when the box has no ext app ID, and also when that ID matches no row.
        return box.getExtAppId() != null ? get(box.getExtAppId()) : null;
    }

    /**
     * Returns external applications assigned to specified user.
     *
     * @param user user whose applications are returned
     * @return associated external applications
     */
    public List<ExtApp> getByUser(User user) {
        int userId = user.getId();
        return db().select(Tables.EXT_APPS.fields())
                .from(Tables.EXT_APPS)
                .join(Tables.USER_EXT_APPS).on(Tables.USER_EXT_APPS.EXT_APP_ID.eq(Tables.EXT_APPS.ID))
                .where(Tables.USER_EXT_APPS.USER_ID.eq(userId))
                .fetchInto(ExtApp.class);
    }

    /**
     * Returns applicationsIds of extApps for specified user.
     *
     * @param user user to check extApp
     * @return applicationsIds linked to user
     */
    public List<String> getApplicationIdsByUser(User user) {
        int userId = user.getId();
        return db().select(Tables.EXT_APPS.APPLICATION_ID)
                .from(Tables.EXT_APPS)
                .join(Tables.USER_EXT_APPS).on(Tables.USER_EXT_APPS.EXT_APP_ID.eq(Tables.EXT_APPS.ID))
                .where(Tables.USER_EXT_APPS.USER_ID.eq(userId))
                .fetchInto(String.class);
    }

    /**
     * Check if extApp is assigned to user.
     *
     * @param user   user to have extApps
     * @param extApp extApp to check
     * @return return true if user has extApp assigned
     */
    public boolean hasUserExtAppAssigned(User user, ExtApp extApp) {
        return db().selectFrom(Tables.USER_EXT_APPS)
                .where(Tables.USER_EXT_APPS.USER_ID.eq(user.getId())
                        .and(Tables.USER_EXT_APPS.EXT_APP_ID.eq(extApp.getId())))
                .fetchAny() != null;
    }

    /**
     * Returns count of non-deleted users with specified ext app.
     *
     * @param extAppId ext app to find out users
     * @return extApp's users
     */
    public int countExtAppUsers(int extAppId) {
        // Users whose DELETED is NULL are not counted, since comparing NULL with true is not true
        // in SQL.
        return db().selectCount()
                .from(Tables.USERS)
                .innerJoin(Tables.USER_EXT_APPS).on(Tables.USERS.ID.eq(Tables.USER_EXT_APPS.USER_ID))
                .where(Tables.USER_EXT_APPS.EXT_APP_ID.eq(extAppId))
                .and(Tables.USERS.DELETED.notEqual(true))
                .limit(1)
                .fetchOne().value1();
    }

    /**
     * Links extApps to user. Must be done in one transaction:
     * delete users ext apps, add ext apps to user.
     *
     * @param user      user to have extApps
     * @param extAppIds extApps to link user with
     */
    public void updateUserExtApps(User user, Collection<Integer> extAppIds) throws AppException {
        // The delete and the inserts run in one transaction, so a failed insert does not leave the
        // user with links removed.
        transaction(new Transaction.ThrowingTask() {
            @Override
            public void run() throws AppException {

                // guard against concurrent ext app updates
                synchronized (lock) {

                    // delete users applications
                    db().deleteFrom(Tables.USER_EXT_APPS)
                            .where(Tables.USER_EXT_APPS.USER_ID.eq(user.getId())).execute();

                    // link user to application
                    int userId = user.getId();
                    // Inserts one row per ID. An empty collection leaves the user with no ext
                    // apps.
                    extAppIds.forEach(id -> {
                        db().insertInto(Tables.USER_EXT_APPS)
                                .set(Tables.USER_EXT_APPS.USER_ID, userId)
                                .set(Tables.USER_EXT_APPS.EXT_APP_ID, id).execute();
                    });
                }
            }
        });
    }

    /**
     * Returns {@link ExtApp}'s textual identification. It is the related {@link ExtApp}'s name or applicationId.
     *
     * @param extApp External application to be identified.
     * @return external application name or ID
     */
    public static String displayName(ExtApp extApp) {
        // Falls back to applicationId when the name is null, empty or whitespace only.
        return StringUtils.isNotBlank(extApp.getName()) ? extApp.getName() : extApp.getApplicationId();
    }

    /**
     * Returns the name of the external application that SafeBox belongs to.
     * If the safeBox does not belong to any ext application, null is returned.
     *
     * @param box SafeBox to check
     * @return ext app name
     */
    public String nameByBox(Box box) {
        ExtApp extApp = getByBox(box);
        if (extApp != null) {
            return displayName(extApp);
        }
        return null;
    }

    /**
     * Validates authorization of an external application.
     *
     * @param extAppLicense license of the application containing its client key
     * @param signature     application's signature
     * @throws AppException if the license has no client key or the signature is not valid
     */
    public void validateApplicationSignature(ExtAppLicense extAppLicense, String signature) throws AppException {
        String extAppClientKey = extAppLicense.getClientKey();
        // Blank covers null, empty and whitespace-only keys.
        if (StringUtils.isBlank(extAppClientKey)) {
            throw new LicenseException("Your license does not contain clientKey");
        }

        LocalDate today = LocalDate.now();

        // A signature is accepted for today, yesterday or tomorrow, which allows for clock and
        // time zone differences around midnight. LocalDate.now() uses the system default time
        // zone.
        if (!appSignatureValid(signature, extAppClientKey, today) &&
                !appSignatureValid(signature, extAppClientKey, today.minusDays(1)) &&
                !appSignatureValid(signature, extAppClientKey, today.plusDays(1))) {
            throw new AppValidationException("applicationSignature is not valid");
        }
    }

    /**
     * Validates API signature for a given date.
     *
     * @param signature       application's signature
     * @param extAppClientKey client key of the application
     * @param date            a date of the check key
     * @return true if the signature for given date is valid, false otherwise.
     */
    private boolean appSignatureValid(String signature, String extAppClientKey, LocalDate date) {
        // The ISO date text, yyyy-MM-dd, is appended to the key with no separator.
        String sourceToHash = extAppClientKey + date.toString();
        // Produces lowercase hex of 40 characters. The comparison below is byte-exact, so an
        // uppercase signature is rejected.
        String generatedSha1 = DigestUtils.shaHex(sourceToHash);

        if (signature == null) {
            return false;
        }
        // MessageDigest.isEqual does not stop at the first differing byte, so timing does not
        // reveal how much of the signature matched.
        return MessageDigest.isEqual(generatedSha1.getBytes(StandardCharsets.UTF_8),
                signature.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Shared by all instances. It guards both ext app creation and the replacement of user links.
     */
    protected static final Object lock = new Object();

}
