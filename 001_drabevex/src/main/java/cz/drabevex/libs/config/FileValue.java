/*
 * Stores a file name as text with an empty default. Copies under a new key keep the same
 * FileProvider, which getProvider hands to callers and which nothing here uses for checking.
 */
package cz.drabevex.libs.config;

/**
 * The name of a file kept by a FileProvider.
 */
public class FileValue extends ValueType {

	private final FileProvider provider;

	public FileValue(String key, FileProvider provider) {
		super(key, "");
		this.provider = provider;
	}

	public FileValue(String key, FileValue src) {
		super(key, src);
		this.provider = src.provider;
	}

	public FileProvider getProvider() {
		return provider;
	}

	@Override
	public String getTypeName() {
		return "File";
	}

	@Override
	public ValueType copy(String newKey) {
		return new FileValue(newKey, this);
	}
}
