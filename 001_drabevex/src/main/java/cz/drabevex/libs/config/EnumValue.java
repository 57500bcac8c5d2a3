/*
 * Represents a choice value backed by an EnumSource, either supplied directly or built from a Java
 * enum class through ClassEnumSource. The default is the one given to the constructor when set,
 * and otherwise the source's own default. parseValue accepts an empty value or any value the
 * source knows. getTypeName returns the given type name, the enum's simple name, or "Enum" for
 * source-based values.
 */
package cz.drabevex.libs.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A value chosen from a list: the constants of a Java enum or the entries of an EnumSource.
 */
public class EnumValue extends ValueType {

	private final EnumSource enumSource;
	private final String typeName;

	public EnumValue(String key, EnumSource enumSource) {
		super(key);
		this.enumSource = enumSource;
		this.typeName = null;
	}

	public EnumValue(String key, EnumValue src) {
		super(key, src);
		this.enumSource = src.enumSource;
		this.typeName = src.typeName;
	}

	public <E extends Enum<E>> EnumValue(String key, String typeName, Class<E> enumClass, E defaultValue, Collection<E> allowed) {
		super(key, defaultValue == null ? null : defaultValue.name());
		// Without a type name the enum's simple name is used, so an enum class TimeUnit gives
		// "TimeUnit".
		this.typeName = typeName != null ? typeName : enumClass.getSimpleName();
		this.enumSource = new ClassEnumSource(enumClass, allowed);
	}

	public EnumSource getEnumSource() {
		return enumSource;
	}

	@Override
	public boolean hasDefaultValue() {
		return super.hasDefaultValue() || (getEnumSource() != null && enumSource.hasDefaultValue());
	}

	@Override
	public String getDefaultValue() {
		// The value's own default is checked before the source's.
		if (super.hasDefaultValue()) {
			return super.getDefaultValue();
		}
		return enumSource != null && enumSource.hasDefaultValue() ? enumSource.getDefaultValue() : null;
	}

	@Override
	protected String parseValue(String val) throws ConfigValueFormatException {
		// Empty text and a missing source both pass unchecked. Otherwise the source decides, so
		// with SectionInstances the check follows the instances that exist at that moment.
		if (isEmpty(val) || enumSource == null || enumSource.hasValue(val)) {
			return val;
		}
		throw new ConfigValueFormatException(getKey(), "Invalid value '" + val + "' of '" + getKey() + "'!", "cfg.err.valueformat");
	}

	@Override
	public String getTypeName() {
		return typeName != null ? typeName : "Enum";
	}

	@Override
	public ValueType copy(String newKey) {
		return new EnumValue(newKey, this);
	}

	/** The constants of a Java enum (or a part of them) as a choice list. */
	static class ClassEnumSource implements EnumSource {
		/**
		 * Names are kept in enum declaration order, filtered by allowed; a null allowed keeps
		 * every constant.
		 */
		private final List<String> names = new ArrayList<>();

		<E extends Enum<E>> ClassEnumSource(Class<E> enumClass, Collection<E> allowed) {
			for (E e : enumClass.getEnumConstants()) {
				if (allowed == null || allowed.contains(e)) {
					names.add(e.name());
				}
			}
		}

		@Override
		public String[] getValues() {
			return names.toArray(new String[0]);
		}

		@Override
		public boolean hasValue(String value) {
			return names.contains(value);
		}

		@Override
		public boolean hasDefaultValue() {
			return false;
		}

		@Override
		public String getDefaultValue() {
			return null;
		}

		@Override
		public String getLocalizedValue(String srcKey, String value) {
			return value;
		}
	}
}
