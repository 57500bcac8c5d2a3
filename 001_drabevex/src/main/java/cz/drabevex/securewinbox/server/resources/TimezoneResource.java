/*
 * Converts a wall-clock time between a named time zone and GMT in one POST. If srcTZ is given, the
 * time is read in that zone and returned as GMT; otherwise it is read as GMT and returned in the
 * zone named by dstTZ, which is then required. Fields year, month, day, hour, min and sec come
 * from the "time" object and are returned under the same names.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.utils.DateUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Converts time from the source time zone to GMT, or from GMT to the destination time zone.
 */
@Component
@Scope("prototype")
public class TimezoneResource extends APIResourceBase {
	
	@Post
	public Representation convert(Representation entity) throws AppException {
		Map<String, Object> values = ResourceUtil.parseJSON(entity);
		Map<String, Object> time = ResourceUtil.mapAttr(values, "time");
		String srcTZ = ResourceUtil.stringAttr(values, "srcTZ", null);
		Calendar srcCal, dstCal;
		
		if (srcTZ != null) {
			// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a mistyped zone
			// gives the time back unchanged rather than failing.
			srcCal = DateUtil.calendar(TimeZone.getTimeZone(srcTZ));
			dstCal = DateUtil.gmtCalendar();
		}
		else {
			srcCal = DateUtil.gmtCalendar();
			String dstTZ = ResourceUtil.stringAttr(values, "dstTZ");
			dstCal = DateUtil.calendar(TimeZone.getTimeZone(dstTZ));
		}
		
		// Calendar.set takes a zero-based month and the result reads it back the same way, so
		// clients send and receive 0 for January. For a source zone one hour ahead of GMT, hour 12
		// comes back as hour 11.
		srcCal.set(
			ResourceUtil.intAttr(time, "year"),
			ResourceUtil.intAttr(time, "month"),
			ResourceUtil.intAttr(time, "day"),
			ResourceUtil.intAttr(time, "hour"),
			ResourceUtil.intAttr(time, "min"),
			ResourceUtil.intAttr(time, "sec"));
		// Copying the instant, not the fields, performs the conversion; dstCal then reports the
		// fields in its own zone.
		dstCal.setTime(srcCal.getTime());
		
		putResult("year", dstCal.get(Calendar.YEAR));
		putResult("month", dstCal.get(Calendar.MONTH));
		putResult("day", dstCal.get(Calendar.DATE));
		putResult("hour", dstCal.get(Calendar.HOUR_OF_DAY));
		putResult("min", dstCal.get(Calendar.MINUTE));
		putResult("sec", dstCal.get(Calendar.SECOND));
		
		return jsonResult();
	}
}
