/*
 * Answers license questions for the rest of the server by wrapping a LicenseServer built for a
 * fixed list of quantity keys, with a trial when no licenses are installed and the installation
 * date lies within the last 21 days. start needs the Spring context: it builds a LicensingMonitor,
 * resolves the installation date from files under the base path, refreshes once, then refreshes
 * every 10 minutes on one background thread until stop. The check methods compare counts from
 * UserService and DomainService with the remaining license quantities, lift limits during the
 * trial, and either return a flag or throw LicenseException with a localized message.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.app.AdminNotificationService;
import cz.drabevex.libs.app.Application;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.app.TemplateService;
import cz.drabevex.libs.license.LicenseServer;
import cz.drabevex.libs.license.LicensingMonitor;
import cz.drabevex.libs.registration.Reginfo;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.securewinbox.api.ServerLifeCycle;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.LicenseException;
import cz.drabevex.securewinbox.utils.DbConfigUtil;
import cz.drabevex.securewinbox.utils.LicenseUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class LicenseService implements ServerLifeCycle {

    /**
     * Quantity names registered with the LicenseServer; each getLicenseRemaining call below uses
     * one of them.
     */
    private static final String[] LICENSE_QUANTITIES = {
        "stations", "users", "users-margin", "domains", "enterpriseEdition",
        "users-cbtclient", "users-filemanager", "users-utilizationreport", "safeboxes", "safeboxgroups", "records"
    };

    /**
     * Length of the trial counted back from now; see isTrial and trialDaysRemaining.
     */
    private static final int TRIAL_DAYS = 21;

    protected static final Logger log = LoggerFactory.getLogger(LicenseService.class);

    private final Path basePath;
    private final Path dbPath;
    private final String licensePath;
    private final LicenseServer licenseServer;

    @Resource
    private BoxService boxService;
    @Resource
    private DomainService domainService;
    @Resource
    private UserService userService;
    @Autowired
    private TemplateService templateService;
    @Autowired
    private ApplicationContext appContext;

    private ScheduledExecutorService executor;

    /**
     * licenses is the license store path given to LicenseServer; db is resolved under base, so
     * base b and db d give b/d.
     */
    public LicenseService(String licenses, String base, String db) {
        this.basePath = Paths.get(base);
        this.dbPath = basePath.resolve(db);
        this.licensePath = licenses;
        this.licenseServer = new LicenseServer(LICENSE_QUANTITIES, "swb", licensePath);
        this.licenseServer.setKey("LICENSE_KEY_PLACEHOLDER");
        this.licenseServer.setAppMaintenanceDate(LicenseUtil.getMaintenanceDate());
        this.licenseServer.setDefaultMaintenanceEndDate(LicenseUtil.getDefaultMaintenanceEndDate());
    }

    /**
     * Created in start; getLicenseCustomer and formatLicenseCount dereference it, so they need
     * start to have run.
     */
    private LicensingMonitor licensingMonitor = null;

    /**
     * Stays null when the marker file is absent, which makes isTrial false and trialDaysRemaining
     * 0.
     */
    private Date installationDate;

    public void start() {
        Application app = appContext.getBean(Application.class);
        AdminNotificationService notificationService = appContext.getBean(AdminNotificationService.class);
        this.licensingMonitor = new LicensingMonitor(app, licenseServer, templateService, notificationService, false);
        // The installation date is resolved before the first refresh, so trial answers are ready
        // once start returns.
        this.installationDate = resolveInstallationDate();
        this.licensingMonitor.refresh();
        this.executor = Executors.newSingleThreadScheduledExecutor();
        // First scheduled refresh after one minute, then every ten minutes on a single thread.
        executor.scheduleAtFixedRate(new LicenseRefreshTask(licensingMonitor), 1, 10, TimeUnit.MINUTES);
    }

    public boolean isRunning() {
        // Running means the executor exists; stop sets it back to null.
        return executor != null;
    }

    public int getPhase() {
        return Integer.MIN_VALUE + 10;
    }

    @Override
    public void stop() {
        // shutdownNow interrupts a running refresh; the wait is bounded to 5 seconds, and an
        // interrupted wait restores the thread's interrupt flag.
        if (executor != null) {
            try {
                executor.shutdownNow();
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    log.error("Executor did not terminate");
                }
            } catch (InterruptedException ie) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            executor = null;
        }
    }

    public boolean checkLicenses() {
        // Refreshes the license server before answering, so a newly installed license counts at
        // once.
        licenseServer.refresh();
        return hasUserLicenses();
    }

    public boolean hasSafeboxUsers() {
        return boxService.hasAnySafeboxKeys();
    }

    public boolean hasStationLicenses() {
        // Any non-zero remaining count allows stations; the trial allows them regardless.
        return isTrial() || licenseServer.getLicenseRemaining("stations") != 0;
    }

    public boolean hasUserLicenses() {
        return isTrial() || licenseServer.getLicenseRemaining("users") != 0;
    }

    public Collection<Reginfo> getLicenses() {
        return licenseServer.getLicenses();
    }

    public String getLicenseCustomer() {
        // Falls back from company name to customer name, then to the fixed "Unregistered Trial".
        String licenseCustomer = licensingMonitor.getCompanyName();
        if (licenseCustomer == null || licenseCustomer.isEmpty()) {
            licenseCustomer = licensingMonitor.getCustomerName();
            if (licenseCustomer == null || licenseCustomer.isEmpty()) {
                licenseCustomer = "Unregistered Trial";
            }
        }
        return licenseCustomer;
    }

    public String formatLicenseCount(String licenseKey) {
        if (isTrial()) {
            return "trial";
        } else {
            // Integer.MAX_VALUE is shown as "unlimited"; 25 is shown as "25".
            int licenseCount = licensingMonitor.getStatus(licenseKey).quantity;
            if (licenseCount == Integer.MAX_VALUE) {
                return "unlimited";
            } else {
                return Integer.toString(licenseCount);
            }
        }
    }

    public boolean isEnterpriseEdition() {
        return isTrial() || licenseServer.getLicenseRemaining("enterpriseEdition") != 0;
    }

    public boolean isTrial() {
        // Any installed license ends the trial; otherwise an install 10 days ago is after the
        // threshold (trial), one 30 days ago is not.
        if (licenseServer.getLicenses().isEmpty()) {
            Calendar trialThreshold = getTrialThresholdDate();
            return installationDate != null && installationDate.after(trialThreshold.getTime());
        }
        return false;
    }

    private Calendar getTrialThresholdDate() {
        Calendar trialThreshold = Calendar.getInstance();
        trialThreshold.add(Calendar.DATE, -TRIAL_DAYS);
        return trialThreshold;
    }

    // whole days between the two times, rounded up
    long dayDiff(long time1, long time2) {
        // A 1 ms gap gives (1 + 86399999) / 86400000 = 1; exactly one day gives 1; zero gives 0.
        return (time1 + 86399999L - time2) / 86400000L;
    }

    public int trialDaysRemaining() {
        if (licenseServer.getLicenses().isEmpty()) {
            Calendar trialThreshold = getTrialThresholdDate();
            if (installationDate != null) {
                // With an installation 5 days ago the threshold is 21 days ago, giving 16
                // remaining days.
                return (int) dayDiff(installationDate.getTime(), trialThreshold.getTimeInMillis());
            }
            return 0;
        }
        return 0;
    }

    public boolean hasEnoughUserLicenses() {
        // The margin widens the limit: 50 licensed users with margin 5 accept 55 users (55 - 5 =
        // 50 <= 50) and reject 56.
        int usersMargin = getLicensedUsersMargin();
        int initializedUsers = userService.getUsersWithAccessCodeCount();
        int maxUsers = getLicensedUsers();
        if (isTrial()) {
            maxUsers = Integer.MAX_VALUE;
        }
        return initializedUsers - usersMargin <= maxUsers;
    }

    public boolean hasEnoughDomainLicenses() {
        int domains = domainService.countEnabledDomains();
        int maxDomains = getLicensedDomains();
        if (isTrial()) {
            maxDomains = Integer.MAX_VALUE;
        }
        return domains <= maxDomains;
    }

    /**
     * Throws LicenseException if all user licenses are used
     */
    public void checkFreeUserLicense() throws LicenseException {
        // Strictly less than, because one more user will be added: with 50 licensed and margin 5,
        // 54 users pass (49 < 50) and 55 throw.
        int usersMargin = getLicensedUsersMargin();
        int initializedUsers = userService.getUsersWithAccessCodeCount();
        int maxUsers = getLicensedUsers();
        if (isTrial()) {
            maxUsers = Integer.MAX_VALUE;
        }
        boolean hasFreeUserLicenses = initializedUsers - usersMargin < maxUsers;
        if (!hasFreeUserLicenses) {
            throw new LicenseException(Localized.msg("m:license.users.exceeded",
                    new Object[]{maxUsers, initializedUsers}));
        }
    }

    /**
     * Throws LicenseException if all domain licenses are used
     */
    public void checkFreeDomainLicense() throws LicenseException {
        // As getLicensedDomains never returns below 1, one enabled domain is always allowed
        // without a domains license; a second one then throws.
        int domains = domainService.countEnabledDomains();
        int maxDomains = getLicensedDomains();
        if (isTrial()) {
            maxDomains = Integer.MAX_VALUE;
        }
        boolean hasFreeDomainLicenses = domains < maxDomains;
        if (!hasFreeDomainLicenses) {
            throw new LicenseException(Localized.msg("m:license.domains.exceeded",
                    new Object[]{maxDomains, domains}));
        }
    }

    public boolean areSafeboxesAccessible() {
        // Safeboxes stay usable without user licenses as long as any safebox key exists.
        return hasUserLicenses() || hasSafeboxUsers();
    }

    public String getLicensePath() {
        return licensePath;
    }

    public boolean hasLicense() {
        return !licenseServer.getLicenses().isEmpty();
    }

    public int getLicensedUsers() {
        return licenseServer.getLicenseRemaining("users");
    }

    public int getLicensedUsersMargin() {
        return licenseServer.getLicenseRemaining("users-margin");
    }

    public int getLicensedDomains() {
        // At least one domain is always licensed, even when the license grants none.
        return Math.max(licenseServer.getLicenseRemaining("domains"), 1);
    }

    public int getLicensedStations() {
        return licenseServer.getLicenseRemaining("stations");
    }

    public int getLicensedUsersFeatureCbtClient() {
        return licenseServer.getLicenseRemaining("users-cbtclient");
    }

    public int getLicensedUsersFeatureFileManager() {
        return licenseServer.getLicenseRemaining("users-filemanager");
    }

    public int getLicensedSafeboxes() {
        return licenseServer.getLicenseRemaining("safeboxes");
    }

    public int getLicensedSafeboxGroups() {
        return licenseServer.getLicenseRemaining("safeboxgroups");
    }

    public int getLicensedRecords() {
        return licenseServer.getLicenseRemaining("records");
    }

    /**
     * Throws LicenseException when no station (LDAP agent) license is left; with log set, the
     * refusal is also logged here.
     */
    public void checkEnoughStationLicense(boolean log) throws LicenseException {
        if (!hasStationLicenses()) {
            if (log) {
                LicenseService.log.warn("no station licenses");
            }
            throw new LicenseException(Localized.msg("m:license.stations.exceeded",
                    new Object[]{getLicensedStations()}));
        }
    }

    /**
     * Throws LicenseException when a feature newly switched on for the user (not on in origUser,
     * or origUser null for a new user) has no free license left.
     */
    public void checkFreeUsersFeatures(User user, User origUser) throws LicenseException {
        // Only features being switched on are counted; with 10 licenses and 10 users already
        // holding the feature, enabling it for one more user throws.
        if (isTrial()) {
            return;
        }
        if (featureAdded(user.getFeatureCbtClient(), origUser == null ? null : origUser.getFeatureCbtClient())
                && userService.countWithFeatureCbtCLient() >= getLicensedUsersFeatureCbtClient()) {
            throw new LicenseException(Localized.msg("m:license.features.exceeded",
                    new Object[]{"cbtClient", getLicensedUsersFeatureCbtClient()}));
        }
        if (featureAdded(user.getFeatureFileManager(), origUser == null ? null : origUser.getFeatureFileManager())
                && userService.countWithFeatureFileManager() >= getLicensedUsersFeatureFileManager()) {
            throw new LicenseException(Localized.msg("m:license.features.exceeded",
                    new Object[]{"fileManager", getLicensedUsersFeatureFileManager()}));
        }
    }

    private static boolean featureAdded(Boolean now, Boolean before) {
        // Null counts as off: TRUE after null or FALSE is an addition, TRUE after TRUE is not.
        return Boolean.TRUE.equals(now) && !Boolean.TRUE.equals(before);
    }

    /**
     * External applications are an enterprise feature: assigning any to a user needs it.
     */
    public void checkFreeUserFeatureExtApps(User user, Set<String> extApplications) throws LicenseException {
        if (extApplications != null && !extApplications.isEmpty() && !isEnterpriseEdition()) {
            throw new LicenseException(Localized.msg("m:license.enterprise.required", new Object[]{user.getUsername()}));
        }
    }

    /**
     * The compliance report is an enterprise feature.
     */
    public void checkHasComplianceReport() throws LicenseException {
        if (!isEnterpriseEdition()) {
            throw new LicenseException(Localized.msg("m:license.enterprise.required", new Object[]{"complianceReport"}));
        }
    }

    public int getRemainingUserLicenses() {
        if (isTrial()) {
            return Integer.MAX_VALUE;
        }
        // long keeps the licensed count plus margin from overflowing for unlimited licenses.
        long remaining = (long) getLicensedUsers() + getLicensedUsersMargin() - userService.getUsersWithAccessCodeCount();
        // Clamped to 0..Integer.MAX_VALUE: 50 licensed plus margin 5 with 60 users gives -5,
        // returned as 0.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, remaining));
    }

    public boolean hasEnoughUserFeatureUtilizationReportLicenses() {
        // Equality passes here because this checks the current count, not room for one more.
        return isTrial() || userService.countWithFeatureUtilizationReport()
                <= licenseServer.getLicenseRemaining("users-utilizationreport");
    }

    public void logUsersLicenses() {
        log.info("users with access code: {}, licensed users: {} (+{} margin), trial: {}",
                userService.getUsersWithAccessCodeCount(), getLicensedUsers(), getLicensedUsersMargin(), isTrial());
    }

    /**
     * Adds errors to msg instead of throwing: trial or missing license when none is installed,
     * otherwise users above licensed plus margin and enabled domains above the licensed count.
     */
    public void checkLicenses(Messages msg) {
        // Check licenses
        boolean noLicense = !hasLicense();
        if (noLicense) {
            if (isTrial()) {
                msg.addError("license.trial", "m:license.trial");
            }
            else {
                msg.addError("license.missing", "m:license.missing");
            }
        }
        else {
            long usersMargin = getLicensedUsersMargin();
            long maxUsers = getLicensedUsers();
            long maxDomains = getLicensedDomains();

            long safeBoxUsers = userService.getUsersWithAccessCodeCount();
            long domains = domainService.countEnabledDomains();

            if (safeBoxUsers > (maxUsers + usersMargin)) {
                msg.addError("license.exceeded", Localized.msg("m:license.users.exceededadm",
                        new Object[]{maxUsers, safeBoxUsers}));
            }
            if (domains > maxDomains) {
                msg.addError("license.domexceeded", Localized.msg("m:license.domains.exceededadm",
                        new Object[]{maxDomains, domains}));
            }
        }
    }

    private Date resolveInstallationDate() {
        // No marker file means no known installation date; otherwise DbConfigUtil is given both
        // the marker file and the database file in the db directory.
        Date ret;
        Path dateFile = basePath.resolve("data.swb.cdb");
        if (Files.exists(dateFile)) {
            Path dbFile = dbPath.resolve("data.mv.db");
            ret = DbConfigUtil.resolveInstallationDate(dateFile, dbFile);
        }
        else {
            ret = null;
        }
        return ret;
    }

    public Date getInstallationDate() {
        return installationDate;
    }

    /**
     * Catches every Exception because a task that throws would stop the scheduled executor from
     * running it again.
     */
    private static class LicenseRefreshTask implements Runnable {

        private final LicensingMonitor monitor;

        LicenseRefreshTask(LicensingMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void run() {
            try {
                monitor.refresh();
            } catch (Exception e) {
                log.error("error refreshing licenses", e);
            }
        }
    }

}
