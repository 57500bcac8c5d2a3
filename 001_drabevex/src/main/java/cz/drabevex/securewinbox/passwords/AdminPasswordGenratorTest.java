package cz.drabevex.securewinbox.passwords;

import java.util.Locale;

public class AdminPasswordGenratorTest {

	/**
	 * Manual check: seeds the generator with a fixed base and discards the generated password.
	 */
	public static void main(String[] args) {
		AdminPasswordGeneratorService apg = new AdminPasswordGeneratorService(null);
		apg.setSeedBase("test");

		apg.getPasswordFor("test-pc.example", "", Locale.getDefault());
	}

}
