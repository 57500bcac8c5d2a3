package cz.drabevex.securewinbox.services;

import static cz.drabevex.securewinbox.db.schema.Tables.STATIONS;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.beans.AgentConfig;
import cz.drabevex.securewinbox.config.enums.AgentPlatform;
import cz.drabevex.securewinbox.db.DbUtils.Conditions;
import cz.drabevex.securewinbox.db.Transaction.Call;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Station;
import cz.drabevex.securewinbox.db.schema.tables.records.StationsRecord;
import cz.drabevex.securewinbox.utils.DateUtil;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Resource;

import org.jooq.Configuration;

public class StationService extends ServiceBase {

	@Resource
	private SecureConfig secureConfig;

	
	public StationService(Configuration configuration) {
		super(configuration);
	}

	
	public Station get(final Integer id) {
		return db()
			.selectFrom(STATIONS)
			.where(STATIONS.ID.eq(id))
			.fetchOneInto(Station.class);
	}
	
	
	public Station register(
		final AgentConfig agentConfig,
		final AgentPlatform platform,
		final String stationName,
		String stationUserName,
		String timezone
	) {
		// A no-op callback, so registration saves the station without extra changes.
		return register(agentConfig, platform, stationName, stationUserName, timezone, station -> {});
	}
	
	public Station register(
		final AgentConfig agentConfig,
		final AgentPlatform platform,
		final String stationName,
		final String stationUserName,
		final String timezone,
		final Consumer<Station> cb
	) {
		final String configName = agentConfig.getName();
		final String userName = agentConfig.getAdminUserName(platform, stationUserName);
		
		// The lookup and the save run in one transaction, so the existing-or-new decision and the
		// write use the same connection.
		return transaction(new Call<Station>() {
			@Override
			public Station call() {
				// A station is identified by config name, platform and station name. For a known
				// station only the timezone and the callback's changes are applied, and its user
				// name stays as first registered.
				Station station = getByStationName(configName, platform, stationName);
				if(station == null) {
					station = new Station();
					station.setConfigName(configName);
					station.setPlatform(platform);
					station.setStationName(stationName);
					station.setUserName(userName);
				}
				station.setTimezone(timezone);
				// The callback runs before saving, so its changes are persisted. It may receive a
				// station without an id.
				cb.accept(station);
				save(station);
				return station;
			}
		});
	}
	
	public void save(Station station) {
		StationsRecord stationRecord = db().newRecord(STATIONS);
		// A zero id marks a station not yet stored. The registration time is set only then, while
		// the last access time is refreshed on every save.
		if(ValueUtil.isZero(station.getId())) {
			station.setRegistered(DateUtil.timestamp());
		}
		station.setLastAccess(DateUtil.timestamp());
		stationRecord.from(station);
		if(ValueUtil.isZero(station.getId())) {
			stationRecord.insert();
		}
		else {
			stationRecord.update();
		}
		// The id is copied back so that after an insert the caller's object carries the generated
		// key.
		station.setId(stationRecord.getId());
	}
	
	public void delete(final Integer id) {
		db()
			.delete(STATIONS)
			.where(STATIONS.ID.eq(id))
			.execute();
	}
	
	
	/**
	 * Get the list of existing stations for a given agent and platform Id
	 * @param configName the agent's name, can be empty, then no restriction is done on it
	 * @param platform the platform Id, can be null, then no restriction is done on it
	 * @return the list of existing stations
	 */
	public List<Station> list(String configName, AgentPlatform platform) {
		Conditions cond = Conditions.get();
		// "*" is not matched literally; it limits the list to the agent config names known to
		// secureConfig.
		if("*".equals(configName)) {
			cond.and(STATIONS.CONFIG_NAME.in(secureConfig.getAgentConfigNames()));
		}
		else if(ValueUtil.isNotBlank(configName)) {
			cond.and(STATIONS.CONFIG_NAME.eq(configName));
		}
		if(platform != null) {
			cond.and(STATIONS.PLATFORM.eq(platform));
		}
		return db()
			.selectFrom(STATIONS)
			.where(cond.build()).fetchInto(Station.class);
	}
	
	/**
	 * Get existing station
	 * @param configName the agent name
	 * @param platform the platform ID
	 * @param stationName the station name
	 * @return the Station instance, if the station is known
	 */
	public Station getByStationName(String configName, AgentPlatform platform, String stationName) {
		Conditions cond = Conditions.get();
		cond.and(STATIONS.CONFIG_NAME.eq(configName));
		cond.and(STATIONS.PLATFORM.eq(platform));
		cond.and(STATIONS.STATION_NAME.eq(stationName));
		return db()
			.selectFrom(STATIONS)
			.where(cond.build()).fetchOneInto(Station.class);
	}
	
}
