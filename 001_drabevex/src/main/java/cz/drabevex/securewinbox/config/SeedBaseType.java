/*
 * Supplies the encrypted seedBase value, whose default is either a new key from RandomKeyGenerator
 * or the fixed string changeit, chosen by the seedBaseVersion property seen during parsing.
 */
package cz.drabevex.securewinbox.config;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueMissingException;
import cz.drabevex.libs.config.EncryptedValue;
import cz.drabevex.libs.config.ValueType;
import cz.drabevex.libs.crypto.RandomKeyGenerator;

import java.util.Properties;

public class SeedBaseType extends EncryptedValue {

    private final RandomKeyGenerator rkg;
    private boolean generatedSeed;

    public SeedBaseType() {
        super("seedBase");
        this.rkg = new RandomKeyGenerator();
        generatedSeed = true;
    }

    /**
     * Copies the flag but creates a separate generator.
     */
    public SeedBaseType(String key, SeedBaseType src) {
        super(key, src);
        rkg = new RandomKeyGenerator();
        generatedSeed = src.generatedSeed;
    }

    @Override
    public String parseValue(ConfigSection cs, Properties config, String prefix, boolean required) throws ConfigValueMissingException {
        // A missing seedBaseVersion counts as 2; for example, seedBaseVersion=1 clears the flag,
        // so the default becomes changeit.
        generatedSeed = "2".equals(config.getProperty("seedBaseVersion", "2"));
        return super.parseValue(cs, config, prefix, required);
    }

    public boolean hasDefaultValue() {
        return true;
    }

    public String getDefaultValue() {
        // The result is not cached: each call with the flag set asks for a new 16-length key
        // string.
        return                 (generatedSeed)? rkg.createKeyString(16): "changeit";
    }

    public ValueType copy(String newKey) {
        return new SeedBaseType(newKey, this);
    }

}
