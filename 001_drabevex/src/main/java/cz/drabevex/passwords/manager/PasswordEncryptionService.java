/*
 * Generates PBE parameters, encodes them as a header, and reads parameters and header byte length
 * back.
 */
package cz.drabevex.passwords.manager;

import javax.crypto.spec.PBEParameterSpec;

public interface PasswordEncryptionService {

    PBEParameterSpec generatePBEParameters();

    String encodePBEParameters(PBEParameterSpec parameters);

    PBEParameterSpec decodePBEParameters(byte[] encryptedKey);

    int decodePBEParametersLength(byte[] encryptedKey);
}
