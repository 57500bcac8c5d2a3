package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.crypto.RandomKeyGenerator;
import cz.drabevex.libs.util.TimeZoneList;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEventSAB;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.beans.AgentConfig;
import cz.drabevex.securewinbox.config.enums.AgentPlatform;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Station;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.passwords.AdminPasswordGeneratorService;
import cz.drabevex.securewinbox.services.AuditService;
import cz.drabevex.securewinbox.services.StationService;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.TimeZone;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Station registration and initial configuration service.
 * <p>
 * A registration request carries a nonce and a digest computed by the agent with the seedBase
 * of the agent configuration. The request is accepted only if the digest matches the one computed
 * here, an invalid digest is audited.
 * <br>For online configuration the digest is computed from the configuration name and a station
 * may be registered only once, otherwise the digest is computed from the station name.
 */
@Component
@Scope("prototype")
public class RegisterStationResource extends APIResourceBase {
	private static final Logger log = LoggerFactory.getLogger(RegisterStationResource.class);

	@Resource
	private SecureConfig secureConfig;
	@Resource
	private StationService stationService;
	@Resource
	private AuditService auditService;
	@Resource
	private AdminPasswordGeneratorService passwordGenerator;

	@Get
	public Representation register() throws AppException {
		// Absent onlineConfig means the station-name registration path.
		boolean onlineConfig = ResourceUtil.boolParam(getReference(), "onlineConfig", false);
		final String configName = ResourceUtil.stringParam(getReference(), "configName");
		final AgentPlatform platform = ResourceUtil.enumParam(getReference(), "platform", AgentPlatform.class);
		final String stationName = ResourceUtil.stringParam(getReference(), "stationName");
		final String nonce = ResourceUtil.stringParam(getReference(), "nonce");
		final String digest = ResourceUtil.stringParam(getReference(), "digest");
		String clientAddress = getRequest().getClientInfo().getUpstreamAddress();
		//
		String expectedDigest;
		// Both branches need this configuration's seedBase, so it is looked up before branching.
		AgentConfig sc = secureConfig.getAgentConfig(configName);
		if (onlineConfig) {
			log.debug("REGISTER STATION: online configuration of {}/{} in config '{}' and platform '{}'. nonce='{}', digest='{}'",
					clientAddress, stationName, configName, platform, nonce, digest);
			// In online mode the digest covers the configuration name, not the station name.
			expectedDigest = passwordGenerator.getDigestFor(configName, nonce, sc.getSeedBase());
		}
		else {
			log.debug("REGISTER STATION: registering {}/{} in config '{}' and platform '{}'. nonce='{}', digest='{}'",
					clientAddress, stationName, configName, platform, nonce, digest);
			// TODO use a common item instead of seedBase
			log.trace("REGISTER STATION: using seedBase of config '{}'", configName);
			// Offline registration binds the digest to the station name instead.
			expectedDigest = passwordGenerator.getDigestFor(stationName, nonce, sc.getSeedBase());
		}
		//
		if (!expectedDigest.equalsIgnoreCase(digest.trim())) {
			// TODO audit at least 2 unsuccessful attempts with one IP or nonce in 1 minute and ban
			auditService.audit(AuditEventSAB.INVALID_REGISTRATION_DIGEST, sc, configName, clientAddress, stationName);
			// The comparison ignores case and whitespace around the supplied digest. Every
			// mismatch is audited before rejecting.
			throw new AppValidationException("Invalid registration digest");
		}
		if (onlineConfig) {
			Station station = stationService.getByStationName(configName, platform, stationName);
			// This duplicate check runs after the digest is verified, so only a verified request
			// naming an already registered station is audited and rejected.
			if (station != null) {
				auditService.audit(AuditEventSAB.STATION_ALREADY_CONFIGURED, sc, configName, clientAddress, stationName);
				String err = String.format("Registration denied. Station name '%s' with configuration '%s' already registered",
						stationName, configName);
				throw new AppValidationException(err);
			}
		}
		//
		Station station = registerStation(sc, platform, clientAddress, stationName);
		// result = hashed station name, hashed domain, config nonce and config digest; or the station id
		String result;
		if (onlineConfig) {
			String stationSeedBase = passwordGenerator.getDigestFor(stationName, sc.getSeedBase());
			// A missing default domain becomes "", so a domain seed is still produced and the
			// result always has four fields.
			String domainName = ValueUtil.trimToEmpty(station.getDefaultDomain());
			String domainSeedBase = passwordGenerator.getDigestFor(domainName, sc.getSeedBase());
			//
			// TODO use shorter configNonce
			String configNonce = new RandomKeyGenerator().createKeyString(16);
			// The digest input is configNonce, then stationSeedBase, then domainSeedBase, in that
			// order; reordering them changes configDigest.
			String configDigest = passwordGenerator.getDigestFor(configName, configNonce + stationSeedBase + domainSeedBase, sc.getSeedBase());
			// TODO we should encrypt hash. Now we are putting it in plain
			result = stationSeedBase + "," + domainSeedBase + "," + configNonce + "," + configDigest;
		}
		else {
			// Offline registration answers only with the numeric station id.
			result = Long.toString(station.getId());
		}
		return new StringRepresentation(result);
	}

	/**
	 * Registers the station or updates an existing registration. defaultUser and defaultDomain are
	 * optional and default to ""; the client IP is stored on the station.
	 */
	private Station registerStation(AgentConfig sc, AgentPlatform platform, String clientAddress, String stationName) {
		String timezone = resolveTimeZone();

		String defaultUser = ResourceUtil.stringParam(getReference(), "defaultUser", "");
		String defaultDomain = ResourceUtil.stringParam(getReference(), "defaultDomain", "");
		if (ValueUtil.isNotEmpty(defaultUser)) {
			log.debug("REGISTER STATION: received default user '{}' with default domain '{}'", defaultUser, defaultDomain);
		}

		Station station = stationService.register(sc, platform, stationName, "", timezone, st -> {
			st.setDefaultUser(defaultUser);
			st.setDefaultDomain(defaultDomain);
			st.setStationIp(clientAddress);
		});
		// Equal lastAccess and registered timestamps are taken to mean a new record. Only a new
		// record is audited as STATION_REGISTERED; an update is just logged.
		if (station.getLastAccess().equals(station.getRegistered())) {
			log.debug("REGISTER STATION: station {}/{} successfully registered", clientAddress, stationName);
			auditService.audit(AuditEventSAB.STATION_REGISTERED, sc, sc.getName(), clientAddress, stationName);
		} else {
			log.debug("REGISTER STATION: station {}/{} registration successfully updated", clientAddress, stationName);
		}
		return station;
	}

	/**
	 * Returns the Java ID of a timezone known to TimeZoneList, or null for a blank or unknown
	 * value so the default is used.
	 */
	private String resolveTimeZone() {
		String timezone = ResourceUtil.stringParam(getReference(), "timezone", null);
		if (ValueUtil.isNotBlank(timezone)) {
			TimeZoneList tzList = TimeZoneList.getInstance();
			// TimeZone.getTimeZone maps an unrecognised ID to GMT rather than null. Acceptance is
			// therefore decided by tzList.get.
			TimeZone javaTimeZone = TimeZone.getTimeZone(timezone);
			javaTimeZone = tzList.get(javaTimeZone);
			if (javaTimeZone == null) {
				// illegal value passed
				log.trace("REGISTER STATION: received invalid TimeZone ID '{}' -> using default", timezone);
				timezone = null;
			} else {
				// known timezone, use its java ID
				log.trace("REGISTER STATION: received TimeZone ID '{}' -> using java timezone {}", timezone, javaTimeZone.getID());
				timezone = javaTimeZone.getID();
			}
		} else {
			timezone = null;
		}
		return timezone;
	}
}
