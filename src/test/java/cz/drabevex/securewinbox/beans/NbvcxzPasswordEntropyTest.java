/*
 * Builds an Nbvcxz estimator with an English locale, the default dictionaries and only the spatial
 * and FixedDictionaryMatcher matchers. It wraps each estimate in NbvcxzPasswordEntropy and
 * compares the entropy and crack times it reports for weak and strong passwords.
 */
package cz.drabevex.securewinbox.beans;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

import cz.drabevex.libs.crypto.PasswordEntropy;
import cz.drabevex.securewinbox.utils.FixedDictionaryMatcher;
import me.gosimple.nbvcxz.Nbvcxz;
import me.gosimple.nbvcxz.matching.SpacialMatcher;
import me.gosimple.nbvcxz.resources.ConfigurationBuilder;

public class NbvcxzPasswordEntropyTest {

	/**
	 * A new estimator is built per call from a fixed configuration, so every password is scored
	 * the same way.
	 */
	private static PasswordEntropy estimate(String password) {
		return new NbvcxzPasswordEntropy(new Nbvcxz(new ConfigurationBuilder()
				.setLocale(Locale.ENGLISH)
				.setDictionaries(ConfigurationBuilder.getDefaultDictionaries())
				.setPasswordMatchers(Arrays.asList(new SpacialMatcher(), new FixedDictionaryMatcher()))
				.createConfiguration()).estimate(password));
	}

	@Test
	public void aDictionaryWordScoresFarBelowARandomPassword() {
		PasswordEntropy weak = estimate("password");
		PasswordEntropy strong = estimate("q7$Vd!2mZp#9rLx@");

		// Thresholds in bits: the single dictionary word stays under 10, the random 16-character
		// mix goes above 70.
		assertTrue("weak: " + weak.getEntropy(), weak.getEntropy() < 10);
		assertTrue("strong: " + strong.getEntropy(), strong.getEntropy() > 70);
		assertNotEquals(weak.getTimeToCrackOffline(), strong.getTimeToCrackOffline());
		assertNotEquals(weak.getTimeToCrackOnline(), strong.getTimeToCrackOnline());
	}

	@Test
	public void leetSpellingOfADictionaryWordIsStillFound() {
		// "p@ssw0rd" must score lower than the non-word "pqsxw7rd" of the same length, which holds
		// only if the leet spelling is matched back to the dictionary word.
		assertTrue(estimate("p@ssw0rd").getEntropy() < estimate("pqsxw7rd").getEntropy());
	}
}
