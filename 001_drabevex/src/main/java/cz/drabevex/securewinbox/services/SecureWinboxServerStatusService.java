/*
 * Fills a `Messages` object with diagnostics. A null or `server` target checks admin
 * notifications, SMTP settings, licenses and the admin access code; every target is then passed on
 * to the LDAP status service.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.StatusService;

import javax.annotation.Resource;

public class SecureWinboxServerStatusService implements StatusService {

    @Resource(name = "ldapService")
    private StatusService ldapStatusService;
    
    @Resource
    private UserService userService;
    
    @Resource
    private Config config;
        
    @Resource
    private LicenseService licenseService;
    
    @Resource
    private SecureWinboxAdminNotificationService adminNotifications;

    @Override
    public void diagnose(String target, Messages msg) {
        if (target == null || "server".equals(target)) {
            diagnoseApp(msg);
        }
        ldapStatusService.diagnose(target, msg);
    }
    
    private void diagnoseApp(Messages msg) {
        adminNotifications.diagnose(msg);
        
        // A missing `userAuthDeviceRegistration` key counts as off, so the SMTP warning appears
        // only when registration is on and the host is blank.
        boolean twoFactorAuth = config.getOptionalBoolean("userAuthDeviceRegistration", false);
        String smtpHost = config.get("smtpHost");
        if (twoFactorAuth && ValueUtil.isBlank(smtpHost)) {
            msg.addWarning("mailServer", "m:userAuth.missing.smtpHost");
        }
        
        licenseService.checkLicenses(msg);
        
        // The error is added only when user licenses exist and no admin access code is set.
        if (licenseService.hasUserLicenses() && !userService.isAdminAccessCodeSet()) {
            
            msg.addError("adminAccessCode", "m:login.disabled.adminaccesscode");
        }        
    }
}
