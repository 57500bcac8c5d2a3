/*
 * Serves computed station admin passwords over REST. GET generates the password for a station and
 * user and returns it. POST generates the same password, stores it together with the station IP
 * and launcher type through SecureLauncherService, and returns the storage ID plus a launcher
 * link. Both go through getPassword, which reads the config name, platform and password date from
 * the query, writes an audit event, resolves the permitted agent config, and then asks the
 * generator service.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.util.Base64;
import cz.drabevex.logging.AuditEventSAB;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.beans.AgentConfig;
import cz.drabevex.securewinbox.config.enums.AgentPlatform;
import cz.drabevex.securewinbox.db.types.LauncherType;
import cz.drabevex.securewinbox.ex.InvalidParamException;
import cz.drabevex.securewinbox.passwords.AdminPasswordGeneratorService;
import cz.drabevex.securewinbox.services.AuditService;
import cz.drabevex.securewinbox.services.SecureLauncherService;
import cz.drabevex.securewinbox.utils.DateUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class StationPasswordResource extends APIResourceBase {

    @Resource
    private Config config;

    @Resource
    private SecureConfig secureConfig;
    
    @Resource
    private AdminPasswordGeneratorService passwordService;

    @Resource
    private AuditService auditService;

    @Resource
    private SecureLauncherService secureLauncherService;

    @Get
    public Representation getPassword() throws InvalidParamException {
        String stationName = ResourceUtil.stringParam(getReference(), "stationName");
        String userName = ResourceUtil.stringParam(getReference(), "userName");
        String password = getPassword(stationName, userName);
        putResult("password", password);
        return jsonResult();
    }

    @Post
    public Representation storePassword() throws InvalidParamException {
        String stationName = ResourceUtil.stringParam(getReference(), "stationName");
        String userName = ResourceUtil.stringParam(getReference(), "userName");
        String stationIp = ResourceUtil.stringParam(getReference(), "stationIp");
        LauncherType launcher = ResourceUtil.enumParam(getReference(), "launcher", LauncherType.class);
        String password = getPassword(stationName, userName);

        String storageID = secureLauncherService.storeStation(launcher, stationName, stationIp, userName, password);
        putResult("storageID", storageID);

        String apiPath = "/public/api/storedRecords/{storageID}".replace("{storageID}", storageID);
        String link = ResourceUtil.createAppLink(config, apiPath);
        putResult("name", stationName);
        putResult("link", "sab://connect/" + launcher.code() + "/" + Base64.encodeBytes(link.getBytes(StandardCharsets.UTF_8)));

        return jsonResult();
    }

    private String getPassword(String stationName, String userName) throws InvalidParamException {
        // configName defaults to "*" when absent and is passed as-is to getPermittedAgentConfig.
        String configName = ResourceUtil.stringParam(getReference(), "configName", "*");
        AgentPlatform platform = ResourceUtil.enumParam(getReference(), "platform", AgentPlatform.class);
        Calendar date =  ResourceUtil.calendarParam(getReference(), "passwordDate", DateUtil.dateFormatter(), DateUtil.calendar());

        // The audit call runs before the permitted config is resolved, so a request is recorded
        // even if that lookup throws; the agent config argument is passed as null.
        auditService.audit(AuditEventSAB.GET_STATION_PASSWORD, (AgentConfig) null, stationName, userName, configName);

        AgentConfig sc = secureConfig.getPermittedAgentConfig(configName);

        return passwordService.getPasswordFor(date, stationName, userName, sc, platform);
    }

}
