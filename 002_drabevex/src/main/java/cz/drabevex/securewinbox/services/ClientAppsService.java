package cz.drabevex.securewinbox.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import cz.drabevex.securewinbox.beans.ClientApp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jooq.Configuration;

/**
 * The known client applications, read from a JSON file mapping a client name to its
 * id, current version and build: <code>{"name": {"id": .., "version": .., "build": ..}}</code>.
 */
public class ClientAppsService extends ServiceBase {

	private final Map<String, ClientApp> appsByName = new HashMap<>();

	public ClientAppsService(Path cfgPath, Configuration configuration, Configuration longTransactionConfiguration) throws IOException {
		super(configuration, longTransactionConfiguration);
		if (Files.exists(cfgPath)) {
			JsonNode root = new ObjectMapper().readTree(cfgPath.toFile());
			for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext(); ) {
				Map.Entry<String, JsonNode> e = it.next();
				JsonNode app = e.getValue();
				appsByName.put(e.getKey(), new ClientApp(app.path("id").asText(e.getKey()),
						app.path("version").asText(null), app.path("build").asText(null)));
			}
		}
	}

	/** The known application of the given client name, or null */
	public ClientApp getByName(String name) {
		return appsByName.get(name);
	}
}
