/*
 * Creates password-based-encryption parameters (a random salt plus an iteration count) and
 * converts them to and from a compact length-prefixed form. generatePBEParameters uses the
 * injected SecureRandom and the configured salt size and iteration count. encodePBEParameters
 * writes five parts in this order: the byte length of the salt-size number, the salt size itself,
 * the byte length of the iteration count, the iteration count, and the salt. Each part is passed
 * through Util.encodeHexString and the results are joined. decodePBEParameters and
 * decodePBEParametersLength read the same layout from raw bytes.
 */
package cz.drabevex.passwords.manager;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.spec.PBEParameterSpec;

/**
 * @see PasswordEncryptionService
 */
public class PasswordEncryptionServiceImpl implements PasswordEncryptionService {

    /**
     * Source of the salt bytes; it is shared by every call to generatePBEParameters.
     */
    private final SecureRandom secureRandom;

    /**
     * Pocet bytu salt aktualne pouzivaneho algoritmu
     */
    private static final int DEFAULT_SALT_SIZE = 20;

    private static final int DEFAULT_ITERATION_COUNT = 1024;

    private final int saltSize;

    private final int iterationCount;

    /**
     * Uses a 20-byte salt and 1024 iterations.
     */
    public PasswordEncryptionServiceImpl(SecureRandom random) {
        this(random,DEFAULT_SALT_SIZE,DEFAULT_ITERATION_COUNT);
    }

    public PasswordEncryptionServiceImpl(SecureRandom random,int saltSize,int iterationCount) {
        secureRandom = random;
        this.saltSize = saltSize;
        this.iterationCount = iterationCount;
    }

    /**
     * @see PasswordEncryptionService#generatePBEParameters()
     */
    @Override
    public PBEParameterSpec generatePBEParameters() {
        byte[] salt = new byte[saltSize];
        // A fresh salt is drawn on each call, so two generated specs almost never share a salt.
        secureRandom.nextBytes(salt);
        return new PBEParameterSpec(salt, iterationCount);
    }

    @Override
    public String encodePBEParameters(PBEParameterSpec parameters) {
        byte[] salt = parameters.getSalt();
        byte[] saltSizeByteArray = intToBytes(salt.length);
        byte[] iterationCountByteArray = intToBytes(parameters.getIterationCount());

        // A single byte holds the length, which is enough because an int never needs more than 5
        // bytes.
        byte saltSizeBytes = (byte) saltSizeByteArray.length;
        byte iterationCountBytes = (byte) iterationCountByteArray.length;

        return Util.encodeHexString(new byte[]{saltSizeBytes}) + Util.encodeHexString(saltSizeByteArray) +
                Util.encodeHexString(new byte[]{iterationCountBytes}) + Util.encodeHexString(iterationCountByteArray) +
                Util.encodeHexString(salt);
    }

    /**
     * BigInteger gives minimal two's-complement bytes, for example 20 becomes 0x14, 1024 becomes
     * 0x04 0x00, and 128 becomes 0x00 0x80 because of the sign bit.
     */
    private byte[] intToBytes(int i) {
        return BigInteger.valueOf(i).toByteArray();
    }

    @Override
    public PBEParameterSpec decodePBEParameters(byte[] encodedParameters) {
        // Byte layout, e.g. a 20-byte salt with 1024 iterations: [1][0x14][2][0x04 0x00][20 salt
        // bytes], so the iteration length sits at index 1+1=2.
        int saltSizeBytes = encodedParameters[0];
        int iterationCountBytes = encodedParameters[saltSizeBytes + 1];

        byte[] saltSizeSrc = new byte[saltSizeBytes];
        System.arraycopy(encodedParameters, 1, saltSizeSrc, 0, saltSizeBytes);
        int saltSize = new BigInteger(saltSizeSrc).intValue();

        byte[] iterationCountSrc = new byte[iterationCountBytes];
        System.arraycopy(encodedParameters, (saltSizeBytes + 2), iterationCountSrc, 0, iterationCountBytes);
        int iterCount = new BigInteger(iterationCountSrc).intValue();

        byte[] salt = new byte[saltSize];
        // The salt starts after both length bytes and both numbers: 1+2+2=5 in the example.
        System.arraycopy(encodedParameters, (saltSizeBytes + iterationCountBytes + 2), salt, 0, saltSize);
        return new PBEParameterSpec(salt, iterCount);
    }

    @Override
    public int decodePBEParametersLength(byte[] encodedParameters) {
        int saltSizeBytes = encodedParameters[0];
        int iterationCountBytes = encodedParameters[saltSizeBytes + 1];

        byte[] saltSizeSrc = new byte[saltSizeBytes];
        System.arraycopy(encodedParameters, 1, saltSizeSrc, 0, saltSizeBytes);
        int saltSize = new BigInteger(saltSizeSrc).intValue();

        // This is the total size of the parameter block, so the bytes that follow it can be
        // located: 1+1+2+1+20=25 in the example.
        return saltSizeBytes + 1 + iterationCountBytes + 1 + saltSize;
    }

}
