/*
 * Computes one station's administrator password for a password page. provide reads the config
 * name, platform, station name, user name and password date from the request URL, then writes an
 * audit entry. It fetches the permitted agent config by name and asks the password service for the
 * password for that date, station, user and platform. An invalid parameter leaves blank station,
 * date and password values in the model.
 */
package cz.drabevex.securewinbox.freemarker;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.logging.AuditEventSAB;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.beans.AgentConfig;
import cz.drabevex.securewinbox.config.enums.AgentPlatform;
import cz.drabevex.securewinbox.ex.InvalidParamException;
import cz.drabevex.securewinbox.passwords.AdminPasswordGeneratorService;
import cz.drabevex.securewinbox.services.AuditService;
import cz.drabevex.securewinbox.utils.DateUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import freemarker.template.SimpleHash;

import java.util.Calendar;

import javax.annotation.Resource;

import org.restlet.Request;
import org.restlet.Response;

public class PasswordModelProvider implements FreemarkerModelProvider {
	
	@Resource
	private AdminPasswordGeneratorService passwordService;
	
	@Resource
	private SecureConfig secureConfig;
	
	@Resource
	private AuditService auditService;
	
	@SuppressWarnings("deprecation")
	@Override
	public void provide(Request request, Response response, SimpleHash model) {
		try {
			String configName = ResourceUtil.stringParam(request.getResourceRef(), "configName");
			AgentPlatform platform = ResourceUtil.enumParam(request.getResourceRef(), "platform", AgentPlatform.class);
			String stationName = ResourceUtil.stringParam(request.getResourceRef(), "stationName");
			model.put("stationName", stationName);
			String userName = ResourceUtil.stringParam(request.getResourceRef(), "userName", "");
			model.put("passwordUser", userName);
			// The date is parsed with the shared date formatter and defaults to
			// DateUtil.calendar(); when formattedDate is absent, it defaults to the printed form
			// of that date.
			Calendar date = ResourceUtil.calendarParam(request.getResourceRef(), "passwordDate", DateUtil.dateFormatter(), DateUtil.calendar());
			String formattedDate = ResourceUtil.stringParam(request.getResourceRef(), "formattedDate", DateUtil.printDate(date));
			model.put("passwordDate", formattedDate);
			// The audit entry is written before the permitted config is fetched and the password
			// is generated, so it is recorded even when those later steps do not complete.
			auditService.audit(AuditEventSAB.GET_STATION_PASSWORD, (AgentConfig) null, stationName, userName, configName);
			AgentConfig sc = secureConfig.getPermittedAgentConfig(configName);
			String password = passwordService.getPasswordFor(date, stationName, userName, sc, platform);
			model.put("adminPassword", password);
		} catch (InvalidParamException e) {
			model.put("stationName", "");
			model.put("passwordDate", "");
			model.put("adminPassword", "");
		}
	}
}
