/*
 * Static helpers for Restlet resources. They read typed values from query parameters, request
 * headers, route attributes and maps parsed from JSON bodies. They also write configuration forms
 * to JSON representations, build application links from configuration, write CSV lines and pick
 * response media types. Each Reference overload parses the query and delegates to its Series
 * overload. Each required variant calls its defaulting variant with a null default and turns a
 * null result into a Missing exception, while malformed text becomes an Invalid or Corrupted
 * exception. Shared state is limited to the media list filled once in the static block and the
 * JSON factory and mapper used by every call.
 */
package cz.drabevex.securewinbox.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValue;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.libs.restlet.auth.Session;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.config.enums.WebHTTPMode;
import cz.drabevex.securewinbox.ex.CorruptedAttributeException;
import cz.drabevex.securewinbox.ex.CorruptedParamException;
import cz.drabevex.securewinbox.ex.InvalidAttributeException;
import cz.drabevex.securewinbox.ex.InvalidJSONException;
import cz.drabevex.securewinbox.ex.InvalidParamException;
import cz.drabevex.securewinbox.ex.MissingAttributeException;
import cz.drabevex.securewinbox.ex.MissingParamException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.restlet.Request;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Preference;
import org.restlet.data.Reference;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.representation.Representation;
import org.restlet.util.Series;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members; the private constructor below blocks instantiation.
 */
public final class ResourceUtil {

	public static final String CONTEXT_ID_HEADER = "contextID";

	/**
	 * The only candidates getMediaType can return, filled once at class load and never changed
	 * afterwards.
	 */
	private static final List<MediaType> SUPPORTED_MEDIA = new ArrayList<>();
	static {
		SUPPORTED_MEDIA.add(MediaType.APPLICATION_JSON);
		SUPPORTED_MEDIA.add(MediaType.TEXT_HTML);
	}

	/**
	 * Starting capacity in bytes of the buffers used by createFormDefinition and createFormValues;
	 * the buffer grows past it when the JSON is larger.
	 */
	public static final int INITIAL_BUFFER_SIZE = 16000;

	/**
	 * MappingJsonFactory links its generators to an ObjectMapper, so the form writers can emit
	 * whole objects as well as tokens.
	 */
	public static final JsonFactory jsonFactory = new MappingJsonFactory();
	/**
	 * One shared zero-length JSON body, returned when there is no form or writing one fails.
	 */
	public static final ByteArrayRepresentation EMPTY_RESPONSE = new ByteArrayRepresentation(new byte[0], MediaType.APPLICATION_JSON);

	/**
	 * Used only by parseJSON; an ObjectMapper that is not reconfigured can be shared across
	 * threads for reading.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();
	private static final Logger log = LoggerFactory.getLogger(ResourceUtil.class);

	/**
	 * Throwing here also stops instantiation through reflection.
	 */
	private ResourceUtil() {
		throw new AssertionError();
	}

	/**
	 * True as soon as a parameter with that name exists, even with no value, so "?flag" and
	 * "?flag=" both count.
	 */
	static public boolean hasParam(final Reference ref, final String name) {
		Series<?> form = ref.getQueryAsForm();
		return hasParam(form, name);
	}

	static public boolean hasParam(final Series<?> form, final String name) {
		return form.getFirst(name) != null;
	}

	/**
	 * Parses the whole query on every call; callers reading several parameters can parse once with
	 * parseParams and use the Series overloads.
	 */
	static public Long longParam(final Reference ref, final String name) throws InvalidParamException {
		Series<?> form = ref.getQueryAsForm();
		return longParam(form, name);
	}

	@SuppressWarnings("deprecation")
	static public Long longParam(final Series<?> form, final String name) throws InvalidParamException, MissingParamException {
		Long ret = longParam(form, name, (Long) null);
		if (ret == null) {
			throw new MissingParamException(name);
		}
		return ret;
	}

	static public Long longParam(final Reference ref, final String name, final Long defaultValue) throws InvalidParamException {
		Series<?> form = ref.getQueryAsForm();
		return longParam(form, name, defaultValue);
	}

	/**
	 * A present value is always parsed, even when empty: "?id=42" gives 42, while "?id=" and
	 * "?id=x" throw InvalidParamException. Only an absent parameter yields defaultValue.
	 */
	static public Long longParam(final Series<?> form, final String name, final Long defaultValue) throws InvalidParamException {
		String val = stringParam(form, name, null);
		Long ret;
		if (val != null) {
			ret = parseLongParam(name, val);
		} else {
			ret = defaultValue;
		}
		return ret;
	}

	static public Integer intParam(final Reference ref, final String name) throws InvalidParamException {
		Series<?> form = ref.getQueryAsForm();
		return intParam(form, name);
	}

	@SuppressWarnings("deprecation")
	static public Integer intParam(final Series<?> form, final String name) throws InvalidParamException, MissingParamException {
		Integer ret = intParam(form, name, (Integer) null);
		if (ret == null) {
			throw new MissingParamException(name);
		}
		return ret;
	}

	static public Integer intParam(final Reference ref, final String name, final Integer defaultValue) throws InvalidParamException {
		Series<?> form = ref.getQueryAsForm();
		return intParam(form, name, defaultValue);
	}

	/**
	 * Values outside int range fail in Integer.valueOf, so "?n=3000000000" throws
	 * InvalidParamException instead of wrapping around.
	 */
	static public Integer intParam(final Series<?> form, final String name, final Integer defaultValue) throws InvalidParamException {
		String val = stringParam(form, name, null);
		Integer ret;
		if (val != null) {
			ret = parseIntParam(name, val);
		} else {
			ret = defaultValue;
		}
		return ret;
	}

	static public boolean boolParam(final Reference ref, final String name) throws InvalidParamException {
		Series<?> form = ref.getQueryAsForm();
		return boolParam(form, name);
	}

	/**
	 * Any present value other than "true" in any letter case yields false, so "yes" and "1" are
	 * false. Only absence throws.
	 */
	static public boolean boolParam(final Series<?> form, final String name) throws InvalidParamException, MissingParamException {
		String val = stringParam(form, name, null);
		if (val != null) {
			return "true".equalsIgnoreCase(val);
		} else {
			throw new MissingParamException(name);
		}
	}

	static public boolean boolParam(final Reference ref, final String name, final boolean defaultValue) {
		Series<?> form = ref.getQueryAsForm();
		return boolParam(form, name, defaultValue);
	}

	/**
	 * Same rule as the required form, except that absence returns defaultValue; "?x=" is present
	 * and yields false.
	 */
	static public boolean boolParam(final Series<?> form, final String name, final boolean defaultValue) {
		String val = stringParam(form, name, null);
		boolean ret;
		if (val != null) {
			ret = "true".equalsIgnoreCase(val);
		} else {
			ret = defaultValue;
		}
		return ret;
	}

	static public Long idParam(final Reference ref, final String name, final Long defaultValue) throws InvalidParamException {
		Series<?> form = ref.getQueryAsForm();
		return idParam(form, name, defaultValue);
	}

	/**
	 * The parsed value, or null when absent, is checked with ValueUtil.isNotValidID, and a
	 * rejected value yields defaultValue. Text that is not a number still throws
	 * InvalidParamException.
	 */
	static public Long idParam(final Series<?> form, final String name, final Long defaultValue) throws InvalidParamException {
		Long ret = longParam(form, name, null);
		if (ValueUtil.isNotValidID(ret)) {
			return defaultValue;
		}
		return ret;
	}

	@SuppressWarnings("deprecation")
	static public Long idParam(final Reference ref, final String name) throws InvalidParamException {
		Series<?> form = ref.getQueryAsForm();
		return idParam(form, name);
	}

	@SuppressWarnings("deprecation")
	static public Long idParam(final Series<?> form, final String name) throws InvalidParamException {
		Long ret = longParam(form, name);
		if (ValueUtil.isNotValidID(ret)) {
			throw new InvalidParamException(name);
		}
		return ret;
	}

	static public Date dateParam(final Reference ref, final String name, DateFormat format, Date defaultValue) throws InvalidParamException {
		Series<?> form = ref.getQueryAsForm();
		return dateParam(form, name, format, defaultValue);
	}

	/**
	 * DateFormat.parse(String) reads from the start and ignores trailing text after a valid date.
	 * DateFormat instances are not thread-safe, so the caller must not share one across concurrent
	 * requests.
	 */
	static public Date dateParam(final Series<?> form, final String name, DateFormat format, Date defaultValue) throws InvalidParamException {
		String val = stringParam(form, name, null);
		Date ret;
		if (val != null) {
			try {
				ret = format.parse(val);
			} catch (ParseException e) {
				throw new InvalidParamException(name, e);
			}
		} else {
			ret = defaultValue;
		}
		return ret;
	}

	static public Calendar calendarParam(final Reference ref, final String name, DateFormat format, Calendar defaultValue) throws InvalidParamException {
		Series<?> form = ref.getQueryAsForm();
		return calendarParam(form, name, format, defaultValue);
	}

	/**
	 * A new Calendar in the default time zone and locale is created for each present value;
	 * defaultValue is returned as given, without copying.
	 */
	static public Calendar calendarParam(final Series<?> form, final String name, DateFormat format, Calendar defaultValue) throws InvalidParamException {
		Date val = dateParam(form, name, format, null);
		Calendar ret;
		if (val != null) {
			ret = Calendar.getInstance();
			ret.setTime(val);
		} else {
			ret = defaultValue;
		}
		return ret;
	}

	@SuppressWarnings("deprecation")
	static public <T extends Enum<T>> T enumParam(final Reference ref, final String name, final Class<T> enumType) throws InvalidParamException {
		Series<?> form = ref.getQueryAsForm();
		return enumParam(form, name, enumType);
	}

	@SuppressWarnings("deprecation")
	static public <T extends Enum<T>> T enumParam(final Series<?> form, final String name, final Class<T> enumType)
			throws InvalidParamException {
		String val = stringParam(form, name, null);
		if (ValueUtil.isNotBlank(val)) {
			return parseEnumParam(name, val, enumType);
		} else {
			throw new MissingParamException(name);
		}
	}

	static public <T extends Enum<T>> T enumParam(final Reference ref, final String name, final T defaultValue) throws InvalidParamException {
		Series<?> form = ref.getQueryAsForm();
		return enumParam(form, name, defaultValue);
	}

	/**
	 * defaultValue must be non-null whenever a value is present, because its getDeclaringClass
	 * supplies the enum type, which also covers constants with their own bodies.
	 */
	static public <T extends Enum<T>> T enumParam(final Series<?> form, final String name, final T defaultValue) throws InvalidParamException {
		String val = stringParam(form, name, null);
		T ret;
		if (ValueUtil.isNotBlank(val)) {
			Class<T> enumType = defaultValue.getDeclaringClass();
			ret = parseEnumParam(name, val, enumType);
		} else {
			ret = defaultValue;
		}
		return ret;
	}

	/**
	 * Enum.valueOf needs the exact constant name: "active" does not match ACTIVE, and surrounding
	 * spaces are not trimmed, so both raise InvalidParamException.
	 */
	private static <T extends Enum<T>> T parseEnumParam(final String name, String val, Class<T> enumType) throws InvalidParamException {
		try {
			return Enum.valueOf(enumType, val);
		} catch (IllegalArgumentException e) {
			throw new InvalidParamException(name, e);
		}
	}

	static public String stringParam(final Reference ref, final String name, final String defaultValue) {
		Series<?> form = ref.getQueryAsForm();
		return stringParam(form, name, defaultValue);
	}

	/**
	 * Returns the first value stored under the exact name; an empty value is returned as "" and
	 * does not fall back to defaultValue.
	 */
	static public String stringParam(final Series<?> form, final String name, final String defaultValue) {
		String val = form.getFirstValue(name, null);
		String ret;
		if (val != null) {
			ret = val;
		} else {
			ret = defaultValue;
		}
		return ret;
	}

	/**
	 * Null passes through untouched, while a value that Reference.decode cannot decode, which it
	 * reports by returning null, becomes CorruptedParamException. Only the header readers call
	 * this.
	 */
	private static String decode(final String name, String val) {
		if (val != null) {
			String ret = Reference.decode(val);
			if (ret == null) {
				throw new CorruptedParamException(name);
			}
			return ret;
		}
		return null;
	}

	static public String stringParam(final Reference ref, final String name) throws InvalidParamException {
		Series<?> form = ref.getQueryAsForm();
		return stringParam(form, name);
	}

	@SuppressWarnings("deprecation")
	static public String stringParam(final Series<?> form, final String name) throws InvalidParamException {
		String ret = stringParam(form, name, null);
		if (ret == null) {
			throw new MissingParamException(name);
		}
		return ret;
	}

	/**
	 * The header name matches in any letter case, and decoding runs after the default is applied,
	 * so a default of "a%20b" comes back as "a b".
	 */
	static public String stringHeader(Request request, String name, String defaultValue) {
		return decode(name, request.getHeaders().getFirstValue(name, true, defaultValue));
	}

	/**
	 * The null default is what lets an absent header, and only an absent one, raise
	 * MissingParamException.
	 */
	static public String stringHeader(Request request, String name) throws MissingParamException {
		String val = decode(name, request.getHeaders().getFirstValue(name, true, null));
		if (val == null) {
			throw new MissingParamException(name);
		}
		return val;
	}

	/**
	 * The debug log records only the parameter name, not the rejected text.
	 */
	private static Long parseLongParam(final String name, String str) throws InvalidParamException {
		try {
			return Long.valueOf(str);
		} catch (NumberFormatException e) {
			log.debug("error parsing long parameter '{}'", name);
			throw new InvalidParamException(name, e);
		}
	}

	private static Integer parseIntParam(final String name, String str) throws InvalidParamException {
		try {
			return Integer.valueOf(str);
		} catch (NumberFormatException e) {
			log.debug("error parsing int parameter '{}'", name);
			throw new InvalidParamException(name, e);
		}
	}

	/**
	 * Accepts a Boolean or a String; a String goes through Boolean.valueOf, so only "true" in any
	 * case is true. Any other type throws, and an absent key or null value yields defaultValue.
	 */
	static public boolean boolAttr(final Map<String, Object> map, final String name, final boolean defaultValue)
			throws InvalidAttributeException {
		Object o = map.get(name);
		Boolean ret = toBoolean(o, name);
		if (ret == null) {
			return defaultValue;
		} else {
			return (boolean) ret;
		}
	}

	static public boolean boolAttr(final Map<String, Object> map, final String name) throws InvalidAttributeException {
		Object o = map.get(name);
		Boolean ret = toBoolean(o, name);
		if (ret == null) {
			throw new MissingAttributeException(name);
		} else {
			return (boolean) ret;
		}
	}

	/**
	 * Returns null only for null input, which lets the callers tell absence apart from false.
	 */
	private static Boolean toBoolean(Object o, final String name) throws InvalidAttributeException {
		Boolean ret;
		if (o instanceof Boolean) {
			ret = (Boolean) o;
		} else if (o instanceof String) {
			ret = Boolean.valueOf((String) o);
		} else {
			if (o != null) {
				throw new InvalidAttributeException(name, Boolean.class);
			} else {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * A Long is returned as is and any other Number is narrowed with longValue, so 2.9 becomes 2.
	 * Strings are parsed, other types such as Boolean or Map throw, and null yields defaultValue.
	 */
	static public Long longAttr(final Map<String, Object> map, final String name, final Long defaultValue) throws InvalidAttributeException {
		Object o = map.get(name);
		Long ret;
		if (o instanceof Long) {
			ret = (Long) o;
		} else if (o instanceof Number) {
			ret = ((Number) o).longValue();
		} else if (o instanceof String) {
			ret = parseLongAttr(name, (String) o);
		} else {
			if (o != null) {
				throw new InvalidAttributeException(name, Long.class);
			} else {
				ret = defaultValue;
			}
		}
		return ret;
	}

	static public Long longAttr(final Map<String, Object> map, final String name) throws InvalidAttributeException {
		Long ret = longAttr(map, name, (Long) null);
		if (ret == null) {
			throw new MissingAttributeException(name);
		}
		return ret;
	}

	/**
	 * Numbers are converted with intValue, which truncates and wraps: a Long of 4294967297 becomes
	 * 1 and 7.8 becomes 7. Strings must parse as int.
	 */
	static public Integer intAttr(final Map<String, Object> map, final String name, final Integer defaultValue) throws InvalidAttributeException {
		Object o = map.get(name);
		Integer ret;
		if (o instanceof Integer) {
			ret = (Integer) o;
		} else if (o instanceof Number) {
			ret = ((Number) o).intValue();
		} else if (o instanceof String) {
			ret = parseIntegerAttr(name, (String) o);
		} else {
			if (o != null) {
				throw new InvalidAttributeException(name, Integer.class);
			} else {
				ret = defaultValue;
			}
		}
		return ret;
	}

	static public Integer intAttr(final Map<String, Object> map, final String name) throws InvalidAttributeException {
		Integer ret = intAttr(map, name, (Integer) null);
		if (ret == null) {
			throw new MissingAttributeException(name);
		}
		return ret;
	}

	/**
	 * The converted value, or null when absent, goes through ValueUtil.isNotValidID, and a
	 * rejected value yields defaultValue. A value of the wrong type still throws.
	 */
	static public Integer idAttr(final Map<String, Object> map, final String name, final Integer defaultValue) throws InvalidAttributeException {
		Integer ret = intAttr(map, name, (Integer) null);
		if (ValueUtil.isNotValidID(ret)) {
			return defaultValue;
		} else {
			return ret;
		}
	}

	/**
	 * Absence throws MissingAttributeException from intAttr, and a value rejected by
	 * ValueUtil.isNotValidID throws InvalidAttributeException.
	 */
	static public Integer idAttr(final Map<String, Object> map, final String name) throws InvalidAttributeException {
		Integer ret = intAttr(map, name);
		if (ValueUtil.isNotValidID(ret)) {
			throw new InvalidAttributeException(name, Long.class);
		} else {
			return ret;
		}
	}

	/**
	 * The value is read through stringAttr, so a number 1 becomes "1" and then fails Enum.valueOf.
	 * defaultValue must be non-null when a value is present, because it supplies the enum type.
	 */
	static public <E extends Enum<E>> E enumAttr(final Map<String, Object> map, final String name, final E defaultValue)
			throws InvalidAttributeException {
		String val = stringAttr(map, name, null);
		if (ValueUtil.isBlank(val)) {
			return defaultValue;
		} else {
			Class<E> enumType = defaultValue.getDeclaringClass();
			return parseEnumAttr(name, val, enumType);
		}
	}

	/**
	 * A blank or absent value throws MissingAttributeException; a present value must equal a
	 * constant name exactly.
	 */
	static public <E extends Enum<E>> E enumAttr(final Map<String, Object> map, final String name, final Class<E> enumType)
			throws InvalidAttributeException {
		String val = stringAttr(map, name, null);
		if (ValueUtil.isBlank(val)) {
			throw new MissingAttributeException(name);
		}
		return parseEnumAttr(name, val, enumType);
	}

	/**
	 * Returns null for a blank or absent value instead of throwing; a value that is present but
	 * wrong still throws.
	 */
	static public <E extends Enum<E>> E optionalEnumAttr(final Map<String, Object> map, final String name, final Class<E> enumType)
			throws InvalidAttributeException {
		String val = stringAttr(map, name, null);
		if (ValueUtil.isNotBlank(val)) {
			return parseEnumAttr(name, val, enumType);
		}
		return null;
	}

	private static <E extends Enum<E>> E parseEnumAttr(final String name, String val, Class<E> enumType) throws InvalidAttributeException {
		try {
			return Enum.valueOf(enumType, val);
		} catch (IllegalArgumentException e) {
			throw new InvalidAttributeException(name, e);
		}
	}

	/**
	 * Only a key that is absent or of an unhandled type reaches the null default, and that becomes
	 * MissingAttributeException.
	 */
	static public Date dateAttr(final Map<String, Object> map, final String name, DateFormat format) throws InvalidAttributeException {
		Date val = dateAttr(map, name, format, null);
		if (val == null) {
			throw new MissingAttributeException(name);
		}
		return val;
	}

	/**
	 * A Date is returned as is, a String is parsed with format, and a Number is read as epoch
	 * milliseconds, so 0 gives the epoch instant. Any other type, such as Boolean, falls back to
	 * defaultValue without an error.
	 */
	static public Date dateAttr(final Map<String, Object> map, final String name, DateFormat format, Date defaultValue) throws InvalidAttributeException {
		Object val = map.get(name);
		Date ret;
		if (val instanceof Date) {
			ret = (Date) val;
		} else if (val instanceof String) {
			ret = parseDateAttr(name, (String) val, format);
		} else if (val instanceof Number) {
			Calendar cal = DateUtil.calendar();
			cal.setTimeInMillis(((Number) val).longValue());
			ret = cal.getTime();
		} else {
			ret = defaultValue;
		}
		return ret;
	}

	private static Date parseDateAttr(final String name, final String val, DateFormat format) throws InvalidAttributeException {
		try {
			return format.parse(val);
		} catch (ParseException e) {
			throw new InvalidAttributeException(name, e);
		}
	}

	/**
	 * A value that is not a String is turned into text with toString, so Integer 5 gives "5" and a
	 * nested map gives its printed form.
	 */
	static public String stringAttr(final Map<String, Object> map, final String name, final String defaultValue) {
		Object o = map.get(name);
		String ret;
		if (o instanceof String) {
			ret = (String) o;
		} else if (o != null) {
			ret = o.toString();
		} else {
			ret = defaultValue;
		}
		return ret;
	}

	static public String stringAttr(final Map<String, Object> map, final String name) throws InvalidAttributeException {
		String ret = stringAttr(map, name, null);
		if (ret == null) {
			throw new MissingAttributeException(name);
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	static public Map<String, Object> mapAttr(final Map<String, Object> map, final String name) throws InvalidAttributeException {

		Object val = map.get(name);
		if (val instanceof Map) {
			return (Map<String, Object>) val;
		} else if (val != null) {
			throw new InvalidAttributeException(name);
		} else {
			throw new MissingAttributeException(name);
		}
	}

	@SuppressWarnings("unchecked")
	static public List<Map<String, Object>> listOfMapsAttr(final Map<String, Object> map, final String name) throws InvalidAttributeException {

		Object val = map.get(name);
		if (val instanceof List) {
			return ensureMaps((List<?>) val, name);
		} else if (val != null) {
			throw new InvalidAttributeException(name);
		} else {
			throw new MissingAttributeException(name);
		}
	}

	/**
	 * All elements are checked before the cast, so a null or scalar element rejects the whole
	 * list. The caller's list instance is returned, not a copy.
	 */
	private static List<Map<String, Object>> ensureMaps(List<?> values, final String name) throws InvalidAttributeException {
		for (Object val : values) {
			if (!(val instanceof Map)) {
				throw new InvalidAttributeException(name);
			}
		}
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> map = (List<Map<String, Object>>) values;
		return map;
	}

	@SuppressWarnings("unchecked")
	static public List<Integer> listOfIntsAttr(final Map<String, Object> map, final String name) throws InvalidAttributeException {

		Object val = map.get(name);
		if (val instanceof List) {
			return convertToInts((List<Object>) val, name);
		} else if (val != null) {
			throw new InvalidAttributeException(name);
		} else {
			throw new MissingAttributeException(name);
		}
	}

	/**
	 * Elements follow the same rules as intAttr: Integer as is, other Numbers via intValue,
	 * Strings parsed. One bad element rejects the whole list, so [1, "2", 3.9] gives [1, 2, 3] and
	 * [1, true] throws.
	 */
	private static List<Integer> convertToInts(List<?> values, final String name) throws InvalidAttributeException {
		List<Integer> ret = new ArrayList<>(values.size());
		for (Object val : values) {
			if (val instanceof Integer) {
				ret.add((Integer) val);
			} else if (val instanceof Number) {
				ret.add(((Number) val).intValue());
			} else if (val instanceof String) {
				try {
					ret.add(Integer.valueOf((String) val));
				} catch (NumberFormatException e) {
					log.debug("error parsing long array attribute '{}'", name, e);
					throw new InvalidAttributeException("Cannot convert to list of longs", name, e);
				}
			} else {
				throw new InvalidAttributeException("Cannot convert to list of longs", name);
			}
		}
		return ret;
	}

	/**
	 * The route attribute is URL-decoded by stringAttr before parsing, so "%31%32" becomes "12"
	 * and then 12.
	 */
	static public Integer intAttr(final Request req, final String name, Integer defaultValue) throws InvalidAttributeException {
		String str = stringAttr(req, name, null);
		if (str != null) {
			return parseIntegerAttr(name, str);
		} else {
			return defaultValue;
		}
	}

	static public Integer intAttr(final Request req, final String name) throws InvalidAttributeException {
		Integer ret = intAttr(req, name, null);
		if (ret == null) {
			throw new MissingAttributeException(name);
		} else {
			return ret;
		}
	}

	/**
	 * The attribute, or null when absent, goes through ValueUtil.isNotValidID, and a rejected
	 * value yields defaultValue; non-numeric text still throws.
	 */
	static public Integer idAttr(final Request req, final String name, Integer defaultValue) throws InvalidAttributeException {
		Integer ret = intAttr(req, name, null);
		if (ValueUtil.isNotValidID(ret)) {
			return defaultValue;
		} else {
			return ret;
		}
	}

	static public Integer idAttr(final Request req, final String name) throws InvalidAttributeException {
		Integer ret = intAttr(req, name);
		if (ValueUtil.isNotValidID(ret)) {
			throw new InvalidAttributeException(name, Long.class);
		} else {
			return ret;
		}
	}

	/**
	 * The string is never null when it reaches toBoolean, so the Boolean unboxes without failing;
	 * only "true" in any case is true.
	 */
	static public boolean boolAttr(final Request req, final String name, boolean defaultValue) throws InvalidAttributeException {
		String str = stringAttr(req, name, null);
		if (str != null) {
			return toBoolean(str, name);
		} else {
			return defaultValue;
		}
	}

	/**
	 * stringAttr raises MissingAttributeException itself when the attribute is absent.
	 */
	static public boolean boolAttr(final Request req, final String name) throws InvalidAttributeException {
		String str = stringAttr(req, name);
		if (str != null) {
			return toBoolean(str, name);
		} else {
			throw new MissingAttributeException(name);
		}
	}

	/**
	 * defaultValue supplies the enum type and must be non-null when a value is present; blank
	 * values give defaultValue.
	 */
	static public <E extends Enum<E>> E enumAttr(Request req, String name, E defaultValue) throws InvalidAttributeException {
		String val = stringAttr(req, name, null);
		if (ValueUtil.isBlank(val)) {
			return defaultValue;
		} else {
			Class<E> enumType = defaultValue.getDeclaringClass();
			return parseEnumAttr(name, val, enumType);
		}
	}

	static public <E extends Enum<E>> E enumAttr(Request req, String name, Class<E> enumType) throws InvalidAttributeException {
		String val = stringAttr(req, name, null);
		if (ValueUtil.isBlank(val)) {
			throw new MissingAttributeException(name);
		}
		return parseEnumAttr(name, val, enumType);
	}

	/**
	 * Null for a blank or absent attribute; a value that does not name a constant still throws.
	 */
	static public <E extends Enum<E>> E optionalEnumAttr(Request req, String name, Class<E> enumType) throws InvalidAttributeException {
		String val = stringAttr(req, name, null);
		if (ValueUtil.isNotBlank(val)) {
			return parseEnumAttr(name, val, enumType);
		}
		return null;
	}

	/**
	 * The attribute must be a String or absent, since other types fail the cast. A present value
	 * is URL-decoded, so "a+b" becomes "a b", while defaultValue is returned undecoded.
	 */
	static public String stringAttr(final Request req, final String name, String defaultValue) {
		String val = (String) req.getAttributes().get(name);
		if (val != null) {
			return parseStringAttr(name, val);
		} else {
			return defaultValue;
		}
	}

	static public String stringAttr(final Request req, final String name) throws InvalidAttributeException {
		String ret = stringAttr(req, name, null);
		if (ret == null) {
			throw new MissingAttributeException(name);
		} else {
			return ret;
		}
	}

	private static Long parseLongAttr(final String name, String str) throws InvalidAttributeException {
		try {
			return Long.valueOf(str);
		} catch (NumberFormatException e) {
			log.debug("error parsing long attribute '{}'", name, e);
			throw new InvalidAttributeException(name, Long.class, e);
		}
	}

	private static Integer parseIntegerAttr(final String name, String str) throws InvalidAttributeException {
		try {
			return Integer.valueOf(str);
		} catch (NumberFormatException e) {
			log.debug("error parsing integer attribute '{}'", name, e);
			throw new InvalidAttributeException(name, Integer.class, e);
		}
	}

	/**
	 * UTF-8 is a standard charset, so the UnsupportedEncodingException branch cannot be reached. A
	 * malformed escape such as "%zz" makes URLDecoder throw IllegalArgumentException, which
	 * becomes CorruptedAttributeException, and the debug log includes the raw value.
	 */
	private static String parseStringAttr(String name, String val) {
		try {
			return URLDecoder.decode(val, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			log.debug("Failed decode attribute '{}' with value '{}'", name, val, e);
			throw new CorruptedAttributeException(name, String.class, e);
		}
	}

	/**
	 * Returns the part of the resource reference after its base; the false arguments leave it
	 * undecoded and without the query string.
	 */
	static public String getRequestPath(final Request req) {
		return req.getResourceRef().getRemainingPart(false, false);
	}

	/**
	 * Reads the "type" route attribute raw, without the URL decoding that stringAttr applies.
	 */
	static public String getRequestType(final Request req) {
		return (String) req.getAttributes().get("type");
	}

	/**
	 * A null entity yields an immutable empty map, so callers must not add to the result.
	 * Otherwise the body is read as UTF-8 and must be a JSON object; malformed JSON or a top-level
	 * array raises an IOException, which becomes InvalidJSONException.
	 */
	static public Map<String, Object> parseJSON(final Representation entity) throws InvalidJSONException {

		if (entity != null) {
			try {
				entity.setCharacterSet(CharacterSet.UTF_8);
				TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {};
				return objectMapper.readValue(entity.getStream(), typeRef);
			} catch (IOException e) {
				throw new InvalidJSONException("Error parsing form data", e);
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * Binds the parsed body to the form definition; a null body binds an empty map.
	 */
	public static ConfigValues formValues(Representation entity, Config form) throws InvalidJSONException {
		return new ConfigValues(form, parseJSON(entity));
	}

	/**
	 * The key of the first section, which createFormDefinition uses when the caller gives no key;
	 * the form needs at least one section.
	 */
	public static String getFormKey(Config form) {
		return form.getSections().get(0).getKey();
	}

	/**
	 * A null form yields EMPTY_RESPONSE instead of failing.
	 */
	public static Representation createFormDefinition(final Config form) {
		if (form != null) {
			String formKey = getFormKey(form);
			return createFormDefinition(form, formKey);
		} else {
			return EMPTY_RESPONSE;
		}
	}

	/**
	 * Writes the definition without a password.
	 */
	public static Representation createFormDefinition(final Config form, final String formKey) {
		return createFormDefinition(form, null, formKey);
	}

	/**
	 * The generator, writer and buffer close in that order before toByteArray, which flushes the
	 * writer's encoded bytes into the buffer; reading the buffer earlier could drop its tail. A
	 * failure is logged and returns EMPTY_RESPONSE, so callers see an empty body, not an
	 * exception.
	 */
	public static Representation createFormDefinition(
			final Config form,
			final char[] password,
			final String formKey) {
		try {
			try (final ByteArrayOutputStream bos = new ByteArrayOutputStream(INITIAL_BUFFER_SIZE)) {
				try (Writer writer = new OutputStreamWriter(bos, StandardCharsets.UTF_8)) {
					try (JsonGenerator gen = jsonFactory.createGenerator(writer)) {
						JsonUtils.writeFormDefinition(gen, form, password, formKey);
						gen.flush();
					}
				}
				return new ByteArrayRepresentation(bos.toByteArray(), MediaType.APPLICATION_JSON);
			}
		} catch (IOException | GeneralSecurityException e) {
			log.error("Error writing form definition for section " + formKey, e);
			return ResourceUtil.EMPTY_RESPONSE;
		}
	}

	/** @return representation of the section values in the form identified by the formKey id */
	public static Representation createFormValues(final Config form, final String formKey) {
		try {
			try (final ByteArrayOutputStream bos = new ByteArrayOutputStream(INITIAL_BUFFER_SIZE)) {
				try (Writer writer = new OutputStreamWriter(bos, StandardCharsets.UTF_8)) {
					try (JsonGenerator gen = jsonFactory.createGenerator(writer)) {

						// The hidden-option flag is read from the form itself, not from the
						// section being written.
						final boolean showHidden = form.getBoolean("showHiddenOptions");
						ConfigSection section = form.getSection(formKey);
						List<ConfigValue> values = section.getValues();

						// The values are wrapped in one JSON object; JsonUtils.writeValues writes
						// only its fields.
						gen.writeStartObject();
						JsonUtils.writeValues(gen, values, showHidden);
						gen.writeEndObject();
						gen.flush();
					}
				}
				return new ByteArrayRepresentation(bos.toByteArray(), MediaType.APPLICATION_JSON);
			}
		} catch (IOException | GeneralSecurityException e) {
			log.error("Error writing form values for section " + formKey, e);
			return ResourceUtil.EMPTY_RESPONSE;
		}
	}

	public static String createAppLink(final Config config, final String uri) {
		// get base
		String appURL = config.get("appAddress");
		if (ValueUtil.isBlank(appURL)) {
			appURL = defaultAppUrl(config);
		}
		if (appURL.endsWith("/")) {
			appURL = appURL.substring(0, appURL.length() - 1);
		}
		// append URI
		return appURL + uri;
	}

	public static String createRegAppLink(
			final ConfigSection cs,
			final Config config,
			final String uri) {
		// get base, use appAddress from the section first, then the registration address, then the default app link
		String appURL = cs.get("appAddress");
		if (ValueUtil.isBlank(appURL)) {
			// regAppUrl returns "" when the alternate registration address is off, so the blank
			// check falls through to createAppLink, which ignores the section.
			appURL = regAppUrl(config);
			if (ValueUtil.isBlank(appURL)) {
				return createAppLink(config, uri);
			}
		}
		if (appURL.endsWith("/")) {
			appURL = appURL.substring(0, appURL.length() - 1);
		}
		// append URI
		return appURL + uri;
	}

	public static String defaultAppUrl(Config config) {

		String protocol;
		String port;
		boolean defaultPort;
		WebHTTPMode mode = config.getEnum("webHTTPMode", WebHTTPMode.class);
		if (mode != WebHTTPMode.DISABLED) {
			protocol = "http://";
			port = config.get("webPort");
			defaultPort = "80".equals(port);
		} else {
			protocol = "https://";
			port = config.get("httpsPort");
			defaultPort = "443".equals(port);
		}

		final String address = config.get("webAddress");
		final List<String> hostnames = config.getValues("webHostnames");
		String host = resolveHost(address, hostnames);

		String path = resolveAppPath(config);

		return protocol + host + (defaultPort ? "" : ":" + port) + path;
	}

	/**
	 * Always builds an https link from the registration settings, omitting the port only for
	 * "443". When altRegAddress is false or unset it returns "" so callers can test for blank.
	 */
	public static String regAppUrl(Config config) {

		if (config.getOptionalBoolean("altRegAddress", false)) {

			String protocol = "https://";
			String address = config.get("regAddress");
			List<String> hostnames = config.getValues("regHostnames");
			String host = resolveHost(address, hostnames);
			String port = config.get("regHttpsPort");
			boolean defaultPort = "443".equals(port);

			String path = resolveAppPath(config);

			return protocol + host + (defaultPort ? "" : ":" + port) + path;
		} else {

			return "";
		}
	}

	/**
	 * The first hostname wins only when it is non-blank; otherwise the configured address is used,
	 * which may itself be blank.
	 */
	private static String resolveHost(String address, List<String> hostnames) {
		String host;
		// use the first hostname if it is set, otherwise the configured address
		if (hostnames != null && !hostnames.isEmpty() && ValueUtil.isNotBlank(hostnames.get(0))) {
			host = hostnames.get(0);
		} else {
			host = address;
		}
		return host;
	}

	/**
	 * Removes one trailing slash and adds a leading one to a non-blank result: "app/" becomes
	 * "/app", while "/" and "" both become "", so the path can be appended after a host.
	 */
	public static String resolveAppPath(final Config config) {
		String path;
		path = config.get("appPath");
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		if (ValueUtil.isNotBlank(path) && !path.startsWith("/")) {
			path = "/" + path;
		}
		return path;
	}

	/**
	 * Uses the uid of the current session and falls back to "unknown" when it is blank.
	 */
	public static String currentUserName() {
		final String username = Session.getCurrent().getUid();
		return ValueUtil.isNotBlank(username) ? username : "unknown";
	}

	/**
	 * Values are joined with single-byte commas after ValueUtil.trimToEmpty, encoded as UTF-8 and
	 * written without quoting or escaping. The line ends with "\n", so an empty list writes only
	 * the newline.
	 */
	public static void writeCsvLine(OutputStream out, List<String> line) throws IOException {
		boolean first = true;
		for (String value : line) {
			if (first) {
				first = false;
			} else {
				out.write(',');
			}
			out.write(ValueUtil.trimToEmpty(value).getBytes(StandardCharsets.UTF_8));
		}
		out.write('\n');
	}

	/**
	 * The client's Accept preferences choose among SUPPORTED_MEDIA only.
	 */
	public static MediaType getMediaType(final Request request) {
		return request.getClientInfo().getPreferredMediaType(SUPPORTED_MEDIA);
	}

	/**
	 * Clears all accepted types and leaves just media, so later negotiation on this request,
	 * including getMediaType, sees only that type; it must run before the negotiation it is meant
	 * to steer.
	 */
	public static void addAcceptedMedia(final Request request, MediaType media) {
		List<Preference<MediaType>> accept = request.getClientInfo().getAcceptedMediaTypes();
		accept.clear();
		accept.add(new Preference<MediaType>(media));
	}

	/** The query parameters of ref, read once for the Series overloads of the param readers. */
	public static org.restlet.data.Form parseParams(final Reference ref) {
		return ref.getQueryAsForm();
	}
}
