/*
 * Loads and saves the list of password dictionary configurations as one JSON array in a single
 * file. The two methods are synchronized on the instance, so a load never sees a save that is half
 * written, as long as one instance serves the file. A missing file reads as an empty list, and
 * each save rewrites the whole file.
 */
package cz.drabevex.securewinbox.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import cz.drabevex.securewinbox.beans.DictionaryConfiguration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the list of password dictionaries (name, path, ranked/custom/enabled/valid) in a JSON file.
 */
public class DictionaryConfigurationService {

	/**
	 * Unknown properties are ignored, so a file with extra fields still loads.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private final Path configPath;

	public DictionaryConfigurationService(Path configPath) {
		this.configPath = configPath;
	}

	/** Reads the configurations; none when the file does not exist yet */
	public synchronized List<DictionaryConfiguration> loadDictionaryConfigurations() {
		// An empty ArrayList is returned, not an immutable list, so callers can add entries and
		// save them.
		if (!Files.exists(configPath))
			return new ArrayList<>();
		try {
			return MAPPER.readValue(configPath.toFile(), new TypeReference<List<DictionaryConfiguration>>() {});
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + configPath, e);
		}
	}

	/** Writes the configurations, replacing the file */
	public synchronized void saveDictionaryConfigurations(List<DictionaryConfiguration> configs) {
		try {
			// A bare file name has no parent, so there is no directory to create.
			if (configPath.getParent() != null)
				Files.createDirectories(configPath.getParent());
			MAPPER.writerWithDefaultPrettyPrinter().writeValue(configPath.toFile(), configs);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write " + configPath, e);
		}
	}
}
