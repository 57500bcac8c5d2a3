/*
 * Builds the values needed to register agents against one agent configuration. provide picks the
 * config named by the "configName" parameter, or "*" when that parameter is absent. Through the
 * password generator it derives a client seed base and a config-specific seed base. Each seed,
 * pattern and character set is published together with its digest in hex. The model also gets the
 * admin user, group and password target for each platform, several flags as "1" or "0" strings,
 * and a registration link built from the "swb" section of the same name.
 */
package cz.drabevex.securewinbox.freemarker;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.crypto.Hex;
import cz.drabevex.libs.freemarker.FreemarkerModelProvider;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.beans.AgentConfig;
import cz.drabevex.securewinbox.passwords.AdminPasswordGeneratorService;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import freemarker.template.SimpleHash;

import javax.annotation.Resource;

import org.restlet.Request;
import org.restlet.Response;

public class RegModelProvider implements FreemarkerModelProvider {

	@Resource
	private Config config;

	@Resource
	private SecureConfig secureConfig;

	@Resource
	private AdminPasswordGeneratorService passwordGenerator;

	@Override
	public void provide(Request request, Response response, SimpleHash model) {
		String configName = ResourceUtil.stringParam(request.getResourceRef(), "configName", "*");
		AgentConfig sc = secureConfig.getAgentConfig(configName);
		// The client seed is derived from the config's seed base, and the next three keys all
		// describe this value.
		String seedBaseClient = passwordGenerator.getSeedBaseClient(sc.getSeedBase());
		model.put("seedBaseClient", seedBaseClient);
		// Digests are published in two forms: the "Reg" key passes ',' to Hex.encode, while the
		// plain key uses the one-argument form.
		model.put("seedBaseDigestReg", Hex.encode(passwordGenerator.getDigestFor(seedBaseClient), ','));
		model.put("seedBaseDigest", Hex.encode(passwordGenerator.getDigestFor(seedBaseClient)));
		// The config seed base comes from getDigestFor over the config name and its seed base; it
		// is published as is and then digested again in both forms, like the client seed.
		String configSeedBase = passwordGenerator.getDigestFor(sc.getName(), sc.getSeedBase());
		model.put("configSeedBase", configSeedBase);
		model.put("configSeedBaseDigestReg", Hex.encode(passwordGenerator.getDigestFor(configSeedBase), ','));
		model.put("configSeedBaseDigest", Hex.encode(passwordGenerator.getDigestFor(configSeedBase)));
		// The simple pattern gets only the plain digest, with no ',' form.
		model.put("effectiveSimplePattern", sc.getSimplePattern());
		model.put("effectiveSimplePatternDigest", Hex.encode(passwordGenerator.getDigestFor(sc.getSimplePattern())));
		model.put("effectivePattern", sc.getPattern());
		model.put("effectivePatternDigestReg", Hex.encode(passwordGenerator.getDigestFor(sc.getPattern()), ','));
		model.put("effectivePatternDigest", Hex.encode(passwordGenerator.getDigestFor(sc.getPattern())));
		model.put("patternChars1", sc.getPatternChars1());
		model.put("patternChars2", sc.getPatternChars2());
		model.put("patternChars3", sc.getPatternChars3());
		// The digest covers the three character sets joined in the order 1, 2, 3.
		String patternChars = sc.getPatternChars1() + sc.getPatternChars2() + sc.getPatternChars3();
		model.put("patternCharsDigestReg", Hex.encode(passwordGenerator.getDigestFor(patternChars), ','));
		model.put("patternCharsDigest", Hex.encode(passwordGenerator.getDigestFor(patternChars)));
		model.put("adminUser", sc.getAdminUserName());
		model.put("adminGroup", sc.getAdminGroupName());
		model.put("passwordTarget", sc.getPasswordTarget().name());
		// Enum names are published unchanged, except the station-name method, which is lowercased.
		model.put("stationNameMethod", sc.getStationNameMethod().name().toLowerCase());
		// Booleans reach the model as "1" or "0" strings rather than as template booleans.
		model.put("updateDefaultPassword", sc.isUpdateDefaultPassword() ? "1" : "0");
		model.put("linuxAdminUser", sc.getLinuxAdminUserName());
		model.put("linuxAdminGroup", sc.getLinuxAdminGroupName());
		model.put("linuxPasswordTarget", sc.getLinuxPasswordTarget().name());
		model.put("macAdminUser", sc.getMacAdminUserName());
		model.put("macAdminGroup", sc.getMacAdminGroupName());
		model.put("macPasswordTarget", sc.getMacPasswordTarget().name());
		model.put("onlineConfig", sc.isOnlineConfig() ? "1" : "0");
		// The "swb" section is looked up under the same config name, which is "*" when none was
		// given.
		ConfigSection section = config.getInstance("swb", configName);
		model.put("swbLink", ResourceUtil.createRegAppLink(section, config, "/public/api/registerStation"));
		model.put("configName", configName);
	}

}
