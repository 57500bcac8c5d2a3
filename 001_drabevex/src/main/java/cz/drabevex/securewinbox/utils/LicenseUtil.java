/*
 * Derives maintenance dates from an embedded build timestamp string, returned as Calendar objects
 * in the system default time zone.
 */
package cz.drabevex.securewinbox.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class LicenseUtil {
	
	public static Calendar getMaintenanceDate() {
		Calendar dt = Calendar.getInstance();
		try {
			// parse(String) reads only the leading date part and ignores the trailing time text,
			// so the result is midnight.
			Date since = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse("2018-01-04 16:04:14");
			dt.setTime(since);
			dt.add(Calendar.DATE, -10);
			return dt; // 10 days before the build date
		} catch (ParseException e) {
			// Fallback when the text cannot be parsed; Calendar months count from zero.
			dt.set(2014, 4, 1); // some reasonable value
			return dt;
		}
	}
	
	public static Calendar getDefaultMaintenanceEndDate() {
		String[] tokens = "2018-01-04 16:04:14".split(" ");
		LocalDate buildDate = LocalDate.parse(tokens[0]);
		LocalTime buildTime = LocalTime.parse(tokens[1]);
		// Uses the full date and time in the system default zone, so the instant differs between
		// machines in different zones.
		Date date = Date.from(buildDate.atTime(buildTime).atZone(ZoneId.systemDefault()).toInstant());
		Calendar dt = Calendar.getInstance();
		dt.setTime(date);
		return dt;
	}
	
	private LicenseUtil() { throw new AssertionError(); }
}
