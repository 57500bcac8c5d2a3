/*
 * Accepts a password when the PasswordEntropyService's estimate for it, in the given locale,
 * reaches the minimum entropy taken from PasswordRequirements.
 */
package cz.drabevex.passwords.manager;

import cz.drabevex.libs.crypto.PasswordEntropy;
import cz.drabevex.libs.crypto.PasswordRequirements;
import cz.drabevex.passwords.core.PasswordPolicy;
import cz.drabevex.securewinbox.api.PasswordEntropyService;

import java.util.Locale;

public class EntropyPasswordPolicy implements PasswordPolicy {
	private final int minEntropy;
	private final Locale locale;
	private final PasswordEntropyService entropyService;
	
	public EntropyPasswordPolicy(PasswordRequirements passwordRequirements, Locale locale, PasswordEntropyService entropyService) {
		this.minEntropy = passwordRequirements.getMinEntropy();
		this.locale = locale;
		this.entropyService = entropyService;
	}
	
	@Override
	public boolean accept(char[] password) {
		// A minimum of zero or less turns the check off and accepts any password without calling
		// the service.
		if (minEntropy > 0) {
			// The char array is copied into a String for the estimate.
			final PasswordEntropy entropy = entropyService.estimate(String.valueOf(password), locale); 
			return entropy.getEntropy() >= minEntropy;
		} else {
			return true;
		}
	}
	
	public int getMinEntropy() {
		return minEntropy;
	}		
}
