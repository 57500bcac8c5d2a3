/*
 * Checks AdminPasswordGeneratorService's repeatable passwords: the output follows the pattern's
 * character classes and changes with station address, user and day, but not with their letter
 * case. config builds a "DEFAULT" AgentConfig with a fixed seed and group target, whose bracketed
 * classes draw from "#%", as the expected patterns show.
 */
package cz.drabevex.securewinbox.passwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cz.drabevex.securewinbox.beans.AgentConfig;
import cz.drabevex.securewinbox.config.enums.AgentPlatform;
import cz.drabevex.securewinbox.config.enums.PasswordTarget;

import java.util.GregorianCalendar;

import org.junit.Test;

public class AdminPasswordGeneratorServiceTest {

	private final AdminPasswordGeneratorService apg = new AdminPasswordGeneratorService();

	private AgentConfig config(String pattern) {
		AgentConfig cfg = new AgentConfig("DEFAULT");
		cfg.setSeedBase("test-seed");
		cfg.setPattern(pattern);
		cfg.setPasswordTarget(PasswordTarget.GROUP);
		cfg.initPatternChars("#%", "", "");
		return cfg;
	}

	@Test
	public void passwordFollowsThePatternAndDependsOnStationUserAndDay() {
		AgentConfig cfg = config("CVCVdddC[1]");
		GregorianCalendar day = new GregorianCalendar(2026, 11, 17);
		String pw = apg.getPasswordFor(day, "00-1a-2b", "admin", cfg, AgentPlatform.WINDOWS);
		// By this pattern C gives a consonant, V a vowel with Y counted among them, d a digit and
		// [1] one of "#%", so "CVCVdddC[1]" yields nine characters.
		assertTrue(pw, pw.matches("[B-DF-HJ-NP-TV-XZ][AEIOUY][B-DF-HJ-NP-TV-XZ][AEIOUY]\\d{3}[B-DF-HJ-NP-TV-XZ][#%]"));
		// the MAC address and user name are upper-cased before hashing
		assertEquals(pw, apg.getPasswordFor(day, "00-1A-2B", "ADMIN", cfg, AgentPlatform.WINDOWS));
		assertNotEquals(pw, apg.getPasswordFor(day, "00-1a-2c", "admin", cfg, AgentPlatform.WINDOWS));
		assertNotEquals(pw, apg.getPasswordFor(new GregorianCalendar(2026, 11, 18), "00-1a-2b", "admin", cfg,
				AgentPlatform.WINDOWS));
		// other platforms use the simple pattern, where [123] becomes *
		String linux = apg.getPasswordFor(day, "00-1a-2b", "admin", config("dd[123]"), AgentPlatform.LINUX);
		// For LINUX, "dd[123]" yields two digits followed by one of "#%".
		assertTrue(linux, linux.matches("\\d\\d[#%]"));
	}

	@Test
	public void digestsAreHexOfMd5() {
		// Thirty-two lowercase hex digits, the length of an MD5 digest written in hex.
		assertTrue(apg.getSeedBaseClient("seed").matches("[0-9a-f]{32}"));
		// The two-argument form equals the three-argument form with an empty middle part, and the
		// MAC's letter case makes no difference.
		assertEquals(apg.getDigestFor("mac", "seed"), apg.getDigestFor("MAC", "", "seed"));
	}
}
