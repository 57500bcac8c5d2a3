package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEventSAB;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.beans.AgentConfig;
import cz.drabevex.securewinbox.config.enums.AgentPlatform;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Station;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.ex.InvalidJSONException;
import cz.drabevex.securewinbox.ex.RecordNotFoundException;
import cz.drabevex.securewinbox.services.AuditService;
import cz.drabevex.securewinbox.services.StationService;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 
 * REST resource >base API< for station based tools. This API
 * is used for:
 * <ul>
 * <li>registering new station</li>
 * <li>retrieving list of stations and details for station</li>
 * <li>delete stations</li>
 * </ul>
 * 
 */
@Component
@Scope("prototype")
public class StationsResource extends APIResourceBase {
	
	@Resource
	private StationService stationService;
	@Resource
	private SecureConfig secureConfig;
	@Resource
	private AuditService auditService;

	
	/**
	 * <pre>
	 * GET /api/stations
	 * GET /api/stations/{configName}
	 * GET /api/stations/{configName}/{platform}
	 * GET /api/stations/{stationId}
	 * 
	 * GET /api/station
	 * GET /api/station/{stationId}
	 * </pre>
	 * 
	 * Function return info about station, list of stations, or list of stations
	 * for config specified.
	 * 
	 * @throws InvalidAttributeException
	 */
	@Get
	public Representation station() throws InvalidAttributeException {
			
		// stationId is optional here; it comes back null when the URL has no station segment.
		Integer id = ResourceUtil.idAttr(getRequest(), "stationId", null);
		
		// Only a valid ID selects a single station. Any other value falls through to the list
		// branch.
		if (ValueUtil.isValidID(id)) {
			stationResult(id);
		} else {
			String configName = ResourceUtil.stringAttr(getRequest(), "configName", null);
			AgentPlatform platform = ResourceUtil.optionalEnumAttr(getRequest(), "platform", AgentPlatform.class);
			// A blank configName is passed on and turned into "*" by stationList. A missing
			// platform stays null.
			stationList(configName, platform);
		}
		
		return jsonResult();
	}
	
	/**
	 * Check station exists
	 * 
	 * <pre>
	 * OPTIONS /api/stations/{configName}/{platform}/{stationName}
	 * </pre>
	 * 
	 * @throws InvalidAttributeException
	 */
	@Options
	public Representation check() throws InvalidAttributeException {
		
		String configName = ResourceUtil.stringAttr(getRequest(), "configName");
		// Existence is checked before permission, so an unknown config answers not-found rather
		// than access denied.
		checkConfigExist(configName);
		checkConfigPermitted(configName);

		AgentPlatform platform = ResourceUtil.enumAttr(getRequest(), "platform", AgentPlatform.class);
		String stationName = ResourceUtil.stringAttr(getRequest(), "stationName");
		
		Station station = stationService.getByStationName(configName, platform, stationName);
		
		putResult("station", station);
		// The station may be null. The reply then holds a null "station" and "exists" set to
		// false.
		putResult("exists", station != null);
		
		return jsonResult();
	}

	/**
	 * <pre>
	 * PUT  /api/stations
	 * POST /api/stations
	 * </pre>
	 * 
	 * Register new station for an existing config.
	 * 
	 * Json input parameters:
	 * <ul>
	 * <li>configName (string) - name of config</li>
	 * <li>platform (enum) - platform where Agent is running</li>
	 * <li>stationName (string) - name of station</li>
	 * <li>userName (string, optional) - name of local user</li>
	 * <li>timezone (string, optional) - timezone name, e.g: Europe/Prague</li>
	 * </ul>
	 * 
	 *  
	 * 
	 * @param entity json data
	 * @return representation
	 * @throws AppException
	 * @throws ConfigValueException
	 */
	@Put @Post
	public Representation register(Representation entity) throws AppException, ConfigValueException {
	
		Map<String, Object> data = ResourceUtil.parseJSON(entity);
		
		String configName = ResourceUtil.stringAttr(data, "configName");
		// A blank configName is rejected here, before the existence and permission lookups run on
		// it.
		if (ValueUtil.isBlank(configName))
			throw new ConfigValueMissingException("configName");
		
		checkConfigExist(configName);
		checkConfigPermitted(configName);
		
		AgentPlatform platform = ResourceUtil.enumAttr(data, "platform", AgentPlatform.class);
		String stationName = ResourceUtil.stringAttr(data, "stationName");
		if (ValueUtil.isBlank(stationName))
			throw new ConfigValueMissingException("stationName");
		
		String userName = ResourceUtil.stringAttr(data, "userName", "");
		// userName defaults to an empty string, while a blank timezone is sent on as null.
		String timezone = ValueUtil.trimToNull(ResourceUtil.stringAttr(data, "timezone", null));
		AgentConfig sc = secureConfig.getAgentConfig(configName);
		stationService.register(sc, platform, stationName, userName, timezone);
				
		messages.addSuccess("m:stations.saved");
		
		// The reply lists every station of the config, with no platform filter.
		stationList(configName, null);
		
		return jsonResult();
	}
	
	/**
	 * <pre>
	 * DELETE /api/station/{configName}/{platform}/{stationID}
	 * DELETE /api/stations
	 * 
	 * Json settings for selection delete:
	 * - stations (collection&lt;Integer&gt;) Id's of stations to be deleted
	 * </pre>
	 * 
	 * Delete station or multiple station selected in json entity.
	 * 
	 * @param entity JSON data
	 * @return representation
	 * 
	 * @throws InvalidAttributeException 
	 * @throws InvalidJSONException 
	 */
	
	@Delete
	public Representation deleteStation(Representation entity) throws InvalidAttributeException, InvalidJSONException {

		Integer id = ResourceUtil.idAttr(getRequest(), "stationId", null);

		if (id != null) {
			// Delete only specific station if ID is present
			checkStationPermited(stationService.get(id));
			deleteStation(id);
			messages.addSuccess("m:stations.deleted");
		}
		else {
			// Delete stations from list
			Map<String, Object> data = ResourceUtil.parseJSON(entity);
			// Each ID is looked up and checked on its own. The first missing or forbidden ID stops
			// the loop, and the IDs before it stay deleted.
			List<Integer> stations = ResourceUtil.listOfIntsAttr(data, "stations");
			stations.forEach(this::deleteStation);
			messages.addSuccess("m:stations.selection.deleted");
		}

		// For refreshing list in UI list will be returned too
		String configName = ResourceUtil.stringAttr(getRequest(), "configName", null);
		AgentPlatform platform = ResourceUtil.optionalEnumAttr(getRequest(), "platform", AgentPlatform.class);
		stationList(configName, platform);
			
		return jsonResult();
	}
	
	/**
	 * Delete selected station
	 * 
	 * @param id ID of deleted station
	 */
	private void deleteStation(Integer id) {
		
		Station s = stationService.get(id);
		// A missing station throws before the permission check, so a null station never reaches
		// the delete.
		if (s == null)
			throw new RecordNotFoundException(id, "Station");

		checkStationPermited(s);
		
		stationService.delete(id);
		// The name and config for the audit come from the record read before deletion.
		auditService.audit(AuditEventSAB.DELETE_STATION, (AgentConfig) null, s.getStationName(), s.getConfigName());
	}
	
	private void stationResult(Integer id) {
		Station station = stationService.get(id);
		if (station == null)
			throw new RecordNotFoundException(id, "Station");

		checkStationPermited(station);
		putResult("station", station);
	}
	
	private void stationList(String configName, AgentPlatform platform) {
		String cfgName;
		// Blank or "*" lists across all configs and skips the existence and permission checks.
		if (ValueUtil.isBlank(configName) || configName.equals("*")) {
			cfgName = "*";
		} else {
			cfgName = configName;
			checkConfigExist(cfgName);
			checkConfigPermitted(cfgName);
		}
		List<Station> stations = stationService.list(cfgName, platform);
		putResult("stations", stations);
	}
	
	/**
	 * Checks if user has access rights to specified configName
	 * 
	 * @param configName name of secure config
	 * @throws AccessDeniedException if is not allowed
	 */
	private void checkConfigPermitted(String configName) {
		Set<String> permittedConfigs = secureConfig.getUserPermittedConfigs();
		// A null permitted set denies every config.
		if (permittedConfigs == null || !permittedConfigs.contains(configName)) {
			throw new AccessDeniedException();
		}
	}
	/**
	 * Checks if user has access rights to specified station (has rights on its configName)
	 * 
	 * @throws AccessDeniedException if is not allowed
	 */
	private void checkStationPermited(Station station) {
		// A null station passes silently, so callers must handle missing records themselves.
		if (station != null) 
			checkConfigPermitted(station.getConfigName());
	}

	/**
	 * Checks if config exists
	 * 
	 * @throws RecordNotFoundException if config does not exist
	 */
	private void checkConfigExist(String configName) {
		if (!secureConfig.isConfigExist(configName)) {
			throw new RecordNotFoundException(configName, "AgentConfig");
		}
	}
}
