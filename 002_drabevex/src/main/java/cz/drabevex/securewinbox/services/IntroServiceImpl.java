package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.config.Config;

/**
 * Intro screens defined in a JSON file, with the users' properties to remember what they have seen.
 */
public class IntroServiceImpl implements IntroService {

	private final UserPropertiesService userProperties;
	private final String introsPath;
	private final Config config;

	public IntroServiceImpl(UserPropertiesService userProperties, String introsPath, Config config) {
		this.userProperties = userProperties;
		this.introsPath = introsPath;
		this.config = config;
	}
}
