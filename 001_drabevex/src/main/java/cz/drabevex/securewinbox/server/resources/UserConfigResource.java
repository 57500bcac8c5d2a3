/*
 * Answers a JSON GET with a settings object for the current user, built from their locale, the
 * license edition and configuration values, including HTTP and HTTPS base URIs and access-code
 * strength minimums.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.securewinbox.beans.UserConfig;
import cz.drabevex.securewinbox.services.LicenseService;

import javax.annotation.Resource;

import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance on each lookup instead of sharing one.
 */
@Component
@Scope("prototype")
public class UserConfigResource extends APIResourceBase {
	@Resource
	private Config config;
  @Resource
  private LicenseService licenseService;

	@Get("json")
	public UserConfig getConfig() {
		UserConfig uc = new UserConfig();
		uc.setLang(userService.getUserLocale(currentUser()));
		uc.setStationPasswordTarget(config.get("passwordTarget"));
		uc.setEnterpriseEdition(licenseService.isEnterpriseEdition());
		
		String webAddress = config.get("webAddress");
		int httpPort = config.getInt("webPort");
		int httpsPort = config.getInt("httpsPort");
		String appPath = config.get("appPath");
		uc.setHttpUri("http://" + webAddress + ":" + httpPort + appPath);
		uc.setHttpsUri("https://" + webAddress + ":" + httpsPort + appPath);
		// Always reported as false, whatever the configuration holds.
		uc.setCanSaveAccessCode(false);
		uc.setAccessCodeTimeout(config.getInt("accessCodeTimeout"));
		uc.setAccessCodeMinLen(config.getInt("safeAccessCodeMinLen"));
		uc.setAccessCodeMinUppercase(config.getInt("safeAccessCodeMinUpper"));
		uc.setAccessCodeMinLowercase(config.getInt("safeAccessCodeMinLower"));
		uc.setAccessCodeMinDigits(config.getInt("safeAccessCodeMinDigits"));
		return uc;
	}

}
