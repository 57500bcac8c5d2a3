/*
 * Static date helpers: formatting and parsing in fixed English patterns, building calendars, and
 * comparing dates. Each pattern lives in a ThreadLocal so every thread gets its own
 * SimpleDateFormat, which must not be shared across threads. A static override set through
 * setCurrentTime replaces "now" for calendar(), calendar(Date), now(), timestamp() and
 * printServerTime; the GMT helpers and calendar(TimeZone) ignore it. Formats use the JVM default
 * time zone except the GMT one.
 */
package cz.drabevex.securewinbox.utils;

import cz.drabevex.libs.util.ValueUtil;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtil {

	public static DateFormat dateFormatter() {
		// Returns this thread's shared instance, so changing it, such as its time zone, affects
		// later calls on the same thread.
		return SIMPLE_FMT.get();
	}

	public static DateFormat dateTimeFormatter() {
		return SIMPLE_DATETIME_FMT.get();
	}

	public static String printDate(Date date) {
		if (date != null) {
			return SIMPLE_FMT.get().format(date);
		}
		return null;
	}

	public static String printDateTime(Date date) {
		if (date != null) {
			return SIMPLE_DATETIME_FMT.get().format(date);
		}
		return null;
	}

	public static Date parseDateTime(String value) {
		if (ValueUtil.isNotBlank(value)) {
			try {
				// Blank or unparsable input gives null instead of an exception.
				return SIMPLE_DATETIME_FMT.get().parse(value);
			} catch (ParseException e) {
				// ignore
			}
		}
		return null;
	}

	public static String printDate(Calendar cal) {
		return printDate(cal.getTime());
	}

	public static DateFormat gmtDateFormatter() {
		return GMT_SIMPLE_FMT.get();
	}

	public static String printGMTDate(Date date) {
		if (date != null) {
			return GMT_SIMPLE_FMT.get().format(date);
		}
		return null;
	}

	public static String printGMTDate(Calendar cal) {
		return printGMTDate(cal.getTime());
	}

	public static String printISODate(Date date) {
		if (date != null) {
			return ISO_DATE_FMT.get().format(date);
		}
		return null;
	}

	public static String printISODate(Calendar cal) {
		return printISODate(cal.getTime());
	}

	public static String printISOTime(Date date) {
		if (date != null) {
			return ISO_TIME_FMT.get().format(date);
		}
		return null;
	}

	public static String printISOTime(Calendar cal) {
		return printISOTime(cal.getTime());
	}


	public static String printLogDate(Calendar cal) {
		return printLogDate(cal.getTime());
	}

	public static String printLogDate(Date date) {
		if (date != null) {
			return LOG_DATE_FMT.get().format(date);
		}
		return null;
	}

	public static Date parseLogDate(String value) {
		if (ValueUtil.isNotBlank(value)) {
			try {
				return LOG_DATE_FMT.get().parse(value);
			} catch (ParseException e) {
				// ignore
			}
		}
		return null;
	}

	public static Calendar gmtCalendar() {
		return Calendar.getInstance(TZ_GMT);
	}

	public static Calendar gmtCalendar(Date date) {
		Calendar cal = gmtCalendar();
		cal.setTime(date);
		return cal;
	}

	public static void setCurrentTime(Calendar time) {
		// Passing null brings back the real clock.
		currentTime = time;
	}

	public static Calendar calendar() {
		if (currentTime != null) {
			// A clone is returned so callers can change their calendar without moving the stored
			// time.
			return (Calendar) currentTime.clone();
		}
		return Calendar.getInstance();
	}

	public static Calendar calendar(TimeZone tz) {
		return Calendar.getInstance(tz);
	}

	public static Calendar calendar(Date date) {
		// Starts from calendar() so the override's zone and settings carry over before the time is
		// replaced.
		Calendar cal = calendar();
		cal.setTime(date);
		return cal;
	}

	public static void clearTimeFields(Calendar cal) {
		cal.clear(Calendar.MILLISECOND);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MINUTE);
		// 14:35:20.123 becomes 00:00:00.000 on the same day.
		cal.set(Calendar.HOUR_OF_DAY, 0);
	}

	public static boolean isSameDay(Calendar a, Calendar b) {
		// Fields are read in each calendar's own zone, so one instant seen in two zones can count
		// as different days.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
				a.get(Calendar.MONTH) == b.get(Calendar.MONTH) &&
				a.get(Calendar.DAY_OF_MONTH) == b.get(Calendar.DAY_OF_MONTH);
	}

	public static boolean isBefore(Date d1, Date d2) {
		// Null on either side gives false, so with a null date isBefore and isNotBefore are both
		// false.
		return d1 != null && d2 != null && d1.getTime() < d2.getTime();
	}

	public static boolean isNotAfter(Date d1, Date d2) {
		return d1 != null && d2 != null && d1.getTime() <= d2.getTime();
	}

	public static boolean isAfter(Date d1, Date d2) {
		return d1 != null && d2 != null && d1.getTime() > d2.getTime();
	}

	public static boolean isNotBefore(Date d1, Date d2) {
		return d1 != null && d2 != null && d1.getTime() >= d2.getTime();
	}

	public static String printServerTime() {
		// Formats the possibly overridden now as hours and minutes, e.g. 09:05.
		return SIMPLE_TIME_FMT.get().format(now());
	}

	public static Timestamp timestamp() {
		return new Timestamp(now().getTime());
	}

	public static Date now() {
		return DateUtil.calendar().getTime();
	}

	public static Date gmtTime() {
		return DateUtil.gmtCalendar().getTime();
	}

	public static final TimeZone TZ_GMT = TimeZone.getTimeZone("GMT");

	private static final ThreadLocal<SimpleDateFormat> GMT_SIMPLE_FMT = ThreadLocal.withInitial(() -> {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH);
		// Only this format is pinned to GMT; the others use the default zone.
		dateFormat.setTimeZone(TZ_GMT);
		return dateFormat;
	});
	private static final ThreadLocal<SimpleDateFormat> SIMPLE_FMT =
			ThreadLocal.withInitial(() -> new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH));
	private static final ThreadLocal<SimpleDateFormat> SIMPLE_DATETIME_FMT =
			ThreadLocal.withInitial(() -> new SimpleDateFormat("dd/MM/yy HH:mm", Locale.ENGLISH));
	private static final ThreadLocal<SimpleDateFormat> ISO_DATE_FMT =
			ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH));
	private static final ThreadLocal<SimpleDateFormat> ISO_TIME_FMT =
			ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH));
	private static final ThreadLocal<SimpleDateFormat> LOG_DATE_FMT =
			ThreadLocal.withInitial(() -> new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH));
	private static final ThreadLocal<SimpleDateFormat> SIMPLE_TIME_FMT =
			ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm", Locale.ENGLISH));

	/**
	 * Null means the real clock; one value for the whole JVM, shared by all threads.
	 */
	private static Calendar currentTime;

	private DateUtil() {
		throw new AssertionError();
	}
}
