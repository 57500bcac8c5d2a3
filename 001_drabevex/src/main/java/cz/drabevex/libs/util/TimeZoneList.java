package cz.drabevex.libs.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The time zones offered for choice: the JDK's region zones ("Europe/Prague"), each with its
 * display name. Plain abbreviations and offsets ("GMT", "CET", "Etc/GMT+1") are not in the list; "UTC" is.
 */
public final class TimeZoneList {

	private static final TimeZoneList INSTANCE = new TimeZoneList();

	private final Map<String, TimeZoneWithDisplayNames> zones = new LinkedHashMap<>();

	private TimeZoneList() {
		for (String id : TimeZone.getAvailableIDs()) {
			int slash = id.indexOf('/');
			if (!"UTC".equals(id) && (slash <= 0 || id.startsWith("Etc/") || id.startsWith("SystemV/"))) continue;
			zones.put(id, new TimeZoneWithDisplayNames(TimeZone.getTimeZone(id)));
		}
	}

	public static TimeZoneList getInstance() {
		return INSTANCE;
	}

	public List<TimeZoneWithDisplayNames> getTimeZones() {
		return Collections.unmodifiableList(new ArrayList<>(zones.values()));
	}

	/**
	 * The listed zone with the same ID, or null when the zone is not in the list.
	 */
	public TimeZone get(TimeZone timeZone) {
		TimeZoneWithDisplayNames tz = timeZone == null ? null : zones.get(timeZone.getID());
		return tz == null ? null : tz.getTimeZone();
	}

	public static class TimeZoneWithDisplayNames {
		private final TimeZone timeZone;

		TimeZoneWithDisplayNames(TimeZone timeZone) {
			this.timeZone = timeZone;
		}

		public TimeZone getTimeZone() {
			return timeZone;
		}

		public String getId() {
			return timeZone.getID();
		}

		public String getDisplayName() {
			return timeZone.getDisplayName(Locale.ENGLISH);
		}
	}
}
