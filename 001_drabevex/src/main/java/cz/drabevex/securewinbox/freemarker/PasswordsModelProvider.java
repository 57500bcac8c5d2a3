/*
 * Supplies the lists for a password lookup form: every known time zone ordered by raw UTC offset,
 * the server's own zone, the agent config names and all agent platforms. The sorted zone list is
 * built once in a static initializer and shared by all requests.
 */
package cz.drabevex.securewinbox.freemarker;

import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.libs.util.TimeZoneList;
import cz.drabevex.libs.util.TimeZoneList.TimeZoneWithDisplayNames;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.config.enums.AgentPlatform;

import freemarker.template.SimpleHash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.restlet.Request;
import org.restlet.Response;
import org.springframework.beans.factory.annotation.Autowired;

public class PasswordsModelProvider implements FreemarkerModelProvider {
	
	/** List of time zones. */
	private final static List<TimeZoneWithDisplayNames> timeZones;
	
	static {
		String[] tzids = TimeZone.getAvailableIDs();
		timeZones = new ArrayList<>(tzids.length);
		TimeZoneList tzList = TimeZoneList.getInstance();
		for (TimeZoneWithDisplayNames tzd : tzList.getTimeZones()) {
			timeZones.add(tzd);
		}
		// Collections.sort is stable, so zones with equal offsets keep the order in which
		// TimeZoneList returned them.
		Collections.sort(timeZones, new TimeZoneOrder());
	}
	
	static class TimeZoneOrder implements Comparator<TimeZoneWithDisplayNames> {
		@Override
		public int compare(TimeZoneWithDisplayNames tz1, TimeZoneWithDisplayNames tz2) {
			// Compares raw offsets in milliseconds and ignores daylight saving; for example,
			// -18000000 against 3600000 gives a negative result, so the first zone sorts earlier.
			return tz1.getTimeZone().getRawOffset() - tz2.getTimeZone().getRawOffset();
		}
	}
	
	@Autowired
	private SecureConfig secureConfig;
	
	@Override
	public void provide(Request request, Response response, SimpleHash model) {
		model.put("timeZoneList", timeZones);
		// Looks up the display-name entry that matches the JVM's default zone.
		model.put("serverTimeZone", TimeZoneList.getInstance().get(TimeZone.getDefault()));
		model.put("configNames", secureConfig.getAgentConfigNames());
		model.put("platforms", AgentPlatform.values());
	}
}
