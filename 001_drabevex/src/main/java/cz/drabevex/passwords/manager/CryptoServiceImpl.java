/*
 * Implements CryptoService with JCA ciphers from one configured provider. A user's private key is
 * encrypted under a key derived from an access code, box keys are wrapped with a user's public
 * key, and passwords and data are encrypted with a box key. After the setters, init() must run
 * before any crypto call: it creates every factory or generator not injected and fills in null
 * algorithm names. Decryption reads the stored form (IV header or PBE header, new or old key wrap)
 * and picks the matching cipher. Protection keys are cleared in finally blocks after each
 * private-key operation.
 */
package cz.drabevex.passwords.manager;

import cz.drabevex.passwords.core.BoxKey;
import cz.drabevex.passwords.core.DecryptedKeyConstructor;
import cz.drabevex.passwords.core.EncryptedUserKeyPair;
import cz.drabevex.passwords.core.PBEParameters;
import cz.drabevex.passwords.core.UserPublicKey;
import cz.drabevex.passwords.core.ex.FatalCryptoException;
import cz.drabevex.passwords.core.ex.InvalidAccessCodeException;
import cz.drabevex.passwords.core.ex.InvalidGroupKeyException;
import cz.drabevex.passwords.core.ex.InvalidUserKeyException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.function.BiFunction;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.Arrays;

public class CryptoServiceImpl implements CryptoService {

    /**
     * Number of fresh seed bytes used as the salt each time a private key is encrypted.
     */
    private static final int SEED_SIZE = 8;

    private static final String RSA_ALGORITHM = "RSA";
    private static final String DES_ALGORITHM = "DES";
    private static final String PBE_WITH_SHA1_AND_DES_ALGORITHM = "PBEWithSHA1AndDES";

    private static final String KEY_ENCRYPTION_ALGORITHM = "RSA/ECB/PKCS1Padding";
    /**
     * Plain RSA transformation, used for box keys whose stored string Util.useNewEncryption
     * reports as the old form; the provider then picks its default mode and padding.
     */
    private static final String OLD_KEY_ENCRYPTION_ALGORITHM = RSA_ALGORITHM;

    private final Provider securityProvider;
    private final SecureRandom secureRandom;

    /**
     * These names are read when init() builds factories and generators, so changing them after
     * init() does not change objects already built; groupKeyGeneratorAlgorithm is also read on
     * every private-key cipher call.
     */
    private String keyFactoryAlgorithm = RSA_ALGORITHM;
    private String groupKeyAlgorithm = DES_ALGORITHM;
    private String protectionKeyAlgorithm = PBE_WITH_SHA1_AND_DES_ALGORITHM;
    private String keypairGeneratorAlgorithm = RSA_ALGORITHM;
    private String groupKeyGeneratorAlgorithm = DES_ALGORITHM;

    /**
     * A null value here is replaced in init() with protectionKeyAlgorithm, keyFactoryAlgorithm or
     * groupKeyAlgorithm respectively.
     */
    private String secretKeyEncryptionAlgorithm = null;
    private String keyEncryptionAlgorithm = KEY_ENCRYPTION_ALGORITHM;
    private String dataEncryptionAlgorithm = null;

    /**
     * Chooses the cipher and the encoding that encryptKey writes; decryptKey ignores it and reads
     * the form from the stored string, so keys in both forms stay readable.
     */
    private boolean useNewEncryption = true;
    private boolean useOutputStream = true;

    /**
     * Used when a pair's PBE parameters carry no salt.
     */
    private byte[] defaultSalt;
    /**
     * When iterationCount and keyLength are both positive, key derivation uses salt, count and
     * length; otherwise only the access code. keyLength, in bits, is also the size decrypted box
     * keys are padded to.
     */
    private int iterationCount;
    private int keyLength;

    private KeyFactory keyFactory;
    private SecretKeyFactory groupKeyFactory;
    private SecretKeyFactory protectionKeyFactory;
    private KeyGenerator keyGenerator;
    private KeyPairGenerator keyPairGenerator;
    /**
     * Built from groupKeyFactory in init() unless set before it.
     */
    private SecretKeySpecFactory secretKeySpecFactory;
    private PasswordEncryptionService passwordEncryptionService;

    /**
     * Only the PBE helper is created here, sharing the same SecureRandom; every factory and
     * generator stays null until a setter or init() supplies it.
     */
    public CryptoServiceImpl(final Provider provider, final SecureRandom random) {
        securityProvider = provider;
        secureRandom = random;
        passwordEncryptionService = new PasswordEncryptionServiceImpl(secureRandom);
    }

    @Override
    public SecureRandom getSecureRandom() {
        return secureRandom;
    }

    /**
     * Injected factories and generators take precedence: init() creates only the ones still null.
     */
    public void setKeyFactory(final KeyFactory factory) {
        keyFactory = factory;
    }

    public void setGroupKeyFactory(final SecretKeyFactory factory) {
        groupKeyFactory = factory;
    }

    public void setProtectionKeyFactory(final SecretKeyFactory factory) {
        protectionKeyFactory = factory;
    }

    public void setKeyGenerator(final KeyGenerator generator) {
        keyGenerator = generator;
    }

    public void setKeyPairGenerator(final KeyPairGenerator generator) {
        keyPairGenerator = generator;
    }

    public void setPasswordEncryptionService(final PasswordEncryptionService pbeService) {
        passwordEncryptionService = pbeService;
    }

    /**
     * Algorithm setters affect factories and generators only if called before init().
     */
    public void setKeyFactoryAlgorithm(final String keyFactoryAlgorithm) {
        this.keyFactoryAlgorithm = keyFactoryAlgorithm;
    }

    public void setBoxKeyAlgorithm(final String groupKeyAlgorithm) {
        this.groupKeyAlgorithm = groupKeyAlgorithm;
    }

    public void setProtectionKeyAlgorithm(final String protectionKeyAlgorithm) {
        this.protectionKeyAlgorithm = protectionKeyAlgorithm;
    }

    public void setKeypairGeneratorAlgorithm(final String keypairGeneratorAlgorithm) {
        this.keypairGeneratorAlgorithm = keypairGeneratorAlgorithm;
    }

    public void setBoxKeyGeneratorAlgorithm(final String groupKeyGeneratorAlgorithm) {
        this.groupKeyGeneratorAlgorithm = groupKeyGeneratorAlgorithm;
    }

    public void setSecretKeySpecFactory(final SecretKeySpecFactory secretKeySpecFactory) {
        this.secretKeySpecFactory = secretKeySpecFactory;
    }

    /**
     * Cipher transformation for the older PBE form of private keys; null until set or filled in by
     * init().
     */
    public String getSecretKeyEncryptionAlgorithm() {
        return secretKeyEncryptionAlgorithm;
    }

    public void setSecretKeyEncryptionAlgorithm(final String secretKeyEncryptionAlgorithm) {
        this.secretKeyEncryptionAlgorithm = secretKeyEncryptionAlgorithm;
    }

    public String getKeyEncryptionAlgorithm() {
        return keyEncryptionAlgorithm;
    }

    public void setKeyEncryptionAlgorithm(final String keyEncryptionAlgorithm) {
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
    }

    /**
     * Cipher transformation for box-key data and for the IV form of private keys.
     */
    public String getDataEncryptionAlgorithm() {
        return dataEncryptionAlgorithm;
    }

    public void setDataEncryptionAlgorithm(final String encryptionAlgorithm) {
        dataEncryptionAlgorithm = encryptionAlgorithm;
    }

    public boolean isUseNewEncryption() {
        return useNewEncryption;
    }

    public void setUseNewEncryption(final boolean useNewEncryption) {
        this.useNewEncryption = useNewEncryption;
    }

    /**
     * Set by the configuration; every stream form stays available whatever its value.
     */
    public void setUseOutputStream(final boolean useOutputStream) {
        this.useOutputStream = useOutputStream;
    }

    public byte[] getDefaultSalt() {
        return defaultSalt;
    }

    /**
     * With iterationCount and keyLength both positive, this salt must be non-empty whenever it is
     * used, or createPBEKeySpec throws IllegalStateException.
     */
    public void setSalt(final byte[] defaultSalt) {
        this.defaultSalt = defaultSalt;
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public void setIterationCount(final int iterationCount) {
        this.iterationCount = iterationCount;
    }

    public int getKeyLength() {
        return keyLength;
    }

    /**
     * Length in bits, passed to PBEKeySpec and divided by 8 when padding decrypted box keys.
     */
    public void setKeyLength(final int keyLength) {
        this.keyLength = keyLength;
    }

    @Override
    public <G, U> DecryptedBoxKey<G, U> generateBoxKey(final G group, final U user) {
        // Needs the generator built by init() or injected.
        SecretKey secretKey = keyGenerator.generateKey();
        return new DecryptedBoxKey<>(group, user, secretKey);
    }

    @Override
    public <U> DecryptedUserKeyPair<U> generateUserKeyPair(final U user) {
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        PublicKey publicKey = keyPair.getPublic();
        PrivateKey privateKey = keyPair.getPrivate();
        return new DecryptedUserKeyPair<>(user, publicKey, privateKey);
    }

    /**
     * Reads both stored forms of the private key: the IV header written by encryptPrivateKey, and
     * the older PBE parameter header (for which EncryptedPrivateKey finds no IV).
     */
    @Override
    public <U> DecryptedUserKeyPair<U> decryptPrivateKey(final EncryptedUserKeyPair<U> keyPair, final String accessCode)
            throws InvalidAccessCodeException, FatalCryptoException {
        // EncryptedPrivateKey parses the stored string; a null IV marks the older PBE-header form.
        EncryptedPrivateKey encryptedKey = new EncryptedPrivateKey(keyPair.getPrivateKey());
        // The salt comes from the pair's own PBE parameters, or defaultSalt when they have none,
        // so the same key is derived as at encryption.
        ProtectionKey protectionKey = new ProtectionKey(createSecretKey(accessCode, provideSalt(keyPair.getPBEParams())), keyPair.getPBEParams());
        try {
            String decryptedKey = encryptedKey.getIV() == null
                    ? decryptPrivateKey(protectionKey.getKey(), keyPair.getPrivateKey())
                    : decryptPrivateKey(protectionKey, encryptedKey);
            // Both branches return the private key as hex PKCS#8, so one decoder handles either
            // stored form.
            return new DecryptedUserKeyPair<>(keyPair.getUser(), decodePublicKey(keyPair.getEncodedPublicKey()), decodePrivateKey(decryptedKey));
        } finally {
            // Clears the derived key even when decryption throws, for example on a wrong access
            // code.
            protectionKey.clear();
        }
    }

    /**
     * Each encryption gets a new random salt, kept with the pair as its PBE parameters.
     */
    @Override
    public <U> EncryptedUserKeyPair<U> encryptPrivateKey(final DecryptedUserKeyPair<U> keyPair, final String accessCode)
            throws InvalidAccessCodeException, FatalCryptoException {
        // These parameters are stored with the encrypted pair, so decryptPrivateKey can derive the
        // same protection key from the access code.
        PBEParameters pbeParams = new PBEParameters(secureRandom.generateSeed(SEED_SIZE));
        ProtectionKey protectionKey = new ProtectionKey(createSecretKey(accessCode, provideSalt(pbeParams)), pbeParams);
        try {
            return keyPair.toEncrypted(encryptPrivateKey(protectionKey, keyPair.getPrivateKey()), pbeParams);
        } finally {
            protectionKey.clear();
        }
    }

    /**
     * Falls back to defaultSalt on null parameters, a null salt or a zero-length salt; for
     * example, parameters holding an empty array use defaultSalt.
     */
    private byte[] provideSalt(final PBEParameters pbeParams) {
        if (pbeParams == null || pbeParams.getSalt() == null || pbeParams.getSalt().length == 0) {
            return defaultSalt;
        }

        return pbeParams.getSalt();
    }

    /**
     * A spec the factory rejects is reported as a bad access code; the IllegalStateException for a
     * missing salt is not caught here.
     */
    private SecretKey createSecretKey(final String accessCode, final byte[] salt) throws InvalidAccessCodeException {
        try {
            PBEKeySpec protectionKeySpec = createPBEKeySpec(accessCode, salt);
            return protectionKeyFactory.generateSecret(protectionKeySpec);
        } catch (InvalidKeySpecException e) {
            throw new InvalidAccessCodeException(e);
        }
    }

    @Override
    public <G, U, R> R decryptBoxKey(final BoxKey<G, U> key, final DecryptedUserKeyPair<U> keyPair, final DecryptedKeyConstructor<G, U, R> constructor)
            throws InvalidAccessCodeException, FatalCryptoException {
        // Unwraps the box key bytes with the user's private key; the constructor builds the
        // decrypted counterpart of the key's type and gets this service to decode the bytes.
        byte[] decryptedKey = decryptKey(keyPair.getPrivateKey(), key.getKey());
        return constructor.construct(key.getSafebox(), keyPair.getUser(), this, key.getType().decrypted(), decryptedKey);
    }

    @Override
    public <G, U> BoxKey<G, U> encryptBoxKey(final DecryptedKeyBase<G, U> key, final UserPublicKey<U> user)
            throws InvalidUserKeyException, FatalCryptoException {
        // The key bytes are wrapped for the given user, so only that user's private key can unwrap
        // them.
        PublicKey publicKey = decodePublicKey(user.getEncodedPublicKey());
        String encryptedKey = encryptKey(publicKey, key.getKeyBytes());
        return key.toEncrypted(user.getUser(), encryptedKey);
    }

    /**
     * A password is stored as hex: the IV header of EncryptionParameters, then the ciphertext.
     */
    @Override
    public <G, U> String decryptPassword(final String password, final DecryptedBoxKey<G, U> key)
            throws InvalidGroupKeyException, FatalCryptoException {
        // decodeParametersLength gives the header size in bytes; everything after it is
        // ciphertext, and decodeIV reads the IV from the same header.
        byte[] encrypted = Util.decodeHexString(password);
        int parametersLen = EncryptionParameters.decodeParametersLength(encrypted);
        byte[] data = java.util.Arrays.copyOfRange(encrypted, parametersLen, encrypted.length);
        return Util.decodePassword(decryptData(new EncryptedData(EncryptionParameters.decodeIV(encrypted), data), key));
    }

    @Override
    public <G, U> String encryptPassword(final String password, final DecryptedBoxKey<G, U> key)
            throws InvalidGroupKeyException, FatalCryptoException {
        // Each call encrypts under a fresh IV chosen by the cipher, so the same password gives a
        // different string each time.
        EncryptedData encrypted = encryptData(Util.encodePassword(password), key);
        return EncryptionParameters.encodeIV(encrypted.getIv()) + Util.encodeHexString(encrypted.getData());
    }

    @Override
    public <G, U> byte[] decryptData(final EncryptedData data, final DecryptedBoxKey<G, U> key)
            throws InvalidGroupKeyException, FatalCryptoException {
        // Passing the stored IV makes cipherData use it instead of a random one.
        return decryptData(key.getKey(), data.getIv(), data.getData(), this::applyCipher);
    }

    @Override
    public <G, U> InputStream decryptData(final EncryptedInputStream data, final DecryptedBoxKey<G, U> key)
            throws InvalidGroupKeyException, FatalCryptoException {
        // The returned stream decrypts as it is read; nothing is decrypted before the first read.
        return decryptData(key.getKey(), data.getIv(), data.getInputStream(), CipherInputStream::new);
    }

    @Override
    public <G, U> OutputStream decryptData(final EncryptedOutputStream data, final DecryptedBoxKey<G, U> key)
            throws InvalidGroupKeyException, FatalCryptoException {
        // Bytes written to the returned stream are decrypted and passed on to the wrapped stream.
        return decryptData(key.getKey(), data.getIv(), data.getOutputStream(), CipherOutputStream::new);
    }

    @Override
    public <G, U> EncryptedData encryptData(final byte[] data, final DecryptedBoxKey<G, U> key)
            throws InvalidGroupKeyException, FatalCryptoException {
        // cipher.getIV is read after initialization, so it is the random IV the cipher chose; the
        // result carries it for decryption.
        return encryptData(key.getKey(), data, (d, cipher) -> new EncryptedData(cipher.getIV(), applyCipher(d, cipher)));
    }

    @Override
    public <G, U> EncryptedInputStream encryptData(final InputStream data, final DecryptedBoxKey<G, U> key)
            throws InvalidGroupKeyException, FatalCryptoException {
        // The IV is known at once, before any data is read through the stream.
        return encryptData(key.getKey(), data, (d, cipher) -> new EncryptedInputStream(cipher.getIV(), new CipherInputStream(d, cipher)));
    }

    @Override
    public <G, U> EncryptedOutputStream encryptData(final OutputStream data, final DecryptedBoxKey<G, U> key)
            throws InvalidGroupKeyException, FatalCryptoException {
        // Data written to the returned stream is encrypted into the wrapped stream under the IV
        // returned with it.
        return encryptData(key.getKey(), data, (d, cipher) -> new EncryptedOutputStream(cipher.getIV(), new CipherOutputStream(d, cipher)));
    }

    /**
     * Box keys that the spec factory refuses are tried once more as DES keys when box keys are
     * DES keys.
     */
    @Override
    public SecretKey decodeBoxKey(final byte[] keyBytes) throws InvalidGroupKeyException {
        try {
            // createGroupKey turns InvalidKeySpecException into InvalidGroupKeyException itself,
            // so only InvalidKeyException reaches the DES retry below.
            return createGroupKey(keyBytes);
        } catch (InvalidKeyException e) {
            if (DES_ALGORITHM.equals(groupKeyFactory.getAlgorithm())) {
                return createGroupDESKey(keyBytes);
            } else {
                throw new InvalidGroupKeyException(e);
            }
        }
    }

    /**
     * Registers the provider by name only if it is not yet registered, then builds factories and
     * generators and fills in null algorithm names. Every crypto method relies on this having run
     * or on injected objects.
     */
    public void init() throws NoSuchAlgorithmException {
        if (Security.getProvider(securityProvider.getName()) == null) {
            Security.addProvider(securityProvider);
        }
        initFactories();
        initGenerators();

        // With default settings, secretKeyEncryptionAlgorithm becomes PBEWithSHA1AndDES and
        // dataEncryptionAlgorithm becomes DES.
        if (secretKeyEncryptionAlgorithm == null) {
            secretKeyEncryptionAlgorithm = protectionKeyAlgorithm;
        }
        if (keyEncryptionAlgorithm == null) {
            keyEncryptionAlgorithm = keyFactoryAlgorithm;
        }
        if (dataEncryptionAlgorithm == null) {
            dataEncryptionAlgorithm = groupKeyAlgorithm;
        }
    }

    private void initGenerators() throws NoSuchAlgorithmException {
        if (keyPairGenerator == null) {
            keyPairGenerator = KeyPairGenerator.getInstance(keypairGeneratorAlgorithm, securityProvider);
        }
        if (keyGenerator == null) {
            keyGenerator = KeyGenerator.getInstance(groupKeyGeneratorAlgorithm, securityProvider);
        }
    }

    private void initFactories() throws NoSuchAlgorithmException {
        if (keyFactory == null) {
            keyFactory = KeyFactory.getInstance(keyFactoryAlgorithm, securityProvider);
        }
        if (groupKeyFactory == null) {
            groupKeyFactory = SecretKeyFactory.getInstance(groupKeyAlgorithm, securityProvider);
        }
        if (secretKeySpecFactory == null) {
            // Must follow the groupKeyFactory step, since the spec factory is built from it.
            secretKeySpecFactory = SecretKeySpecFactory.getInstance(groupKeyFactory);
        }
        if (protectionKeyFactory == null) {
            protectionKeyFactory = SecretKeyFactory.getInstance(protectionKeyAlgorithm, securityProvider);
        }
    }

    /**
     * Security holds providers for the whole JVM, so this removes the provider by name for all
     * code in the process.
     */
    public void destroy() {
        if (Security.getProvider(securityProvider.getName()) != null) {
            Security.removeProvider(securityProvider.getName());
        }
    }

    /**
     * With both iterationCount and keyLength positive, builds a full spec and requires a non-empty
     * salt; otherwise the spec holds only the access code and the salt is ignored. For example,
     * iterationCount 1000 with keyLength 0 gives the access-code-only spec.
     */
    private PBEKeySpec createPBEKeySpec(final String protectionKey, final byte[] salt) {
        if (iterationCount > 0 && keyLength > 0) {
            if (salt == null || salt.length == 0) {
                throw new IllegalStateException("Missing salt");
            }
            return new PBEKeySpec(protectionKey.toCharArray(), salt, iterationCount, keyLength);
        } else {
            return new PBEKeySpec(protectionKey.toCharArray());
        }
    }

    private SecretKey createGroupKey(final byte[] keySource)
            throws InvalidKeyException, InvalidGroupKeyException {
        try {
            return secretKeySpecFactory.createSecretKey(keySource);
        } catch (InvalidKeySpecException e) {
            throw new InvalidGroupKeyException(e);
        }
    }

    /**
     * DESKeySpec takes the first 8 bytes and throws InvalidKeyException if fewer are given; both
     * failures become InvalidGroupKeyException.
     */
    private SecretKey createGroupDESKey(final byte[] keySource) throws InvalidGroupKeyException {
        try {
            return groupKeyFactory.generateSecret(new DESKeySpec(keySource));
        } catch (InvalidKeyException | InvalidKeySpecException e) {
            throw new InvalidGroupKeyException(e);
        }
    }

    /**
     * The hex string comes from decrypting with the access code, so a spec the factory rejects is
     * reported as InvalidAccessCodeException.
     */
    @Override
    public PrivateKey decodePrivateKey(final String keySource) throws InvalidAccessCodeException {
        try {
            PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(Util.decodeHexString(keySource));
            return keyFactory.generatePrivate(privKeySpec);
        } catch (InvalidKeySpecException e) {
            throw new InvalidAccessCodeException(e);
        }
    }

    /**
     * Expects hex of an X.509 encoding; a rejected spec is reported as a bad user key.
     */
    @Override
    public PublicKey decodePublicKey(final String keySource) throws InvalidUserKeyException {
        try {
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(Util.decodeHexString(keySource));
            return keyFactory.generatePublic(pubKeySpec);
        } catch (InvalidKeySpecException e) {
            throw new InvalidUserKeyException(e);
        }
    }

    private String encodeGroupKey(final SecretKey key) {
        return Util.encodeHexString(key.getEncoded());
    }

    /**
     * Hex PKCS#8 string, the input the older PBE form encrypts.
     */
    private String encodePrivateKey(final PrivateKey key) {
        return Util.encodeHexString(key.getEncoded());
    }

    private String encodePublicKey(final PublicKey key) {
        return Util.encodeHexString(key.getEncoded());
    }

    /**
     * Writes the older PBE form: the encoded PBE parameters header from passwordEncryptionService,
     * then the hex ciphertext of the decoded key bytes. decryptPrivateKey(SecretKey, String)
     * reverses this layout.
     */
    private String encryptPrivateKey(final SecretKey key, final String privateKey)
            throws FatalCryptoException {
        Cipher cipher = getSecretKeyCipher();
        PBEParameterSpec parameters = passwordEncryptionService.generatePBEParameters();
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, parameters);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new FatalCryptoException(e);
        }

        return passwordEncryptionService.encodePBEParameters(parameters)
                + Util.encodeHexString(applyCipher(Util.decodeHexString(privateKey), cipher));
    }

    /**
     * The IV form: the cipher for data, keyed with the bytes of the protection key.
     */
    private EncryptedPrivateKey encryptPrivateKey(final ProtectionKey key, final PrivateKey privateKey)
            throws FatalCryptoException {
        // A new Cipher per call, so calls share no cipher state.
        try {
            Cipher cipher = Cipher.getInstance(dataEncryptionAlgorithm, securityProvider);
            // The derived key's bytes are re-tagged with groupKeyGeneratorAlgorithm so the data
            // cipher accepts them; passing secureRandom lets the cipher choose its own IV.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getKey().getEncoded(), groupKeyGeneratorAlgorithm), secureRandom);
            if (cipher.getIV() == null) {
                // The older PBE form, read back by decryptPrivateKey when it finds no IV.
                return new EncryptedPrivateKey(encryptPrivateKey(key.getKey(), encodePrivateKey(privateKey)));
            }
            // Stores the IV next to the raw encrypted PKCS#8 bytes, which the IV branch of
            // decryptPrivateKey needs.
            return new EncryptedPrivateKey(cipher.getIV(), applyCipher(privateKey.getEncoded(), cipher));
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new FatalCryptoException(e);
        }
    }

    /**
     * Reverses the IV form; returns hex so the caller can decode it the same way as the PBE form.
     */
    private String decryptPrivateKey(final ProtectionKey key, final EncryptedPrivateKey encryptedKey)
            throws InvalidAccessCodeException, FatalCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(dataEncryptionAlgorithm, securityProvider);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getKey().getEncoded(), groupKeyGeneratorAlgorithm),
                    new IvParameterSpec(encryptedKey.getIV()));
            return Util.encodeHexString(applyCipher(encryptedKey.getKey(), cipher));
        } catch (FatalCryptoException | InvalidKeyException e) {
            throw new InvalidAccessCodeException(e);
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new FatalCryptoException(e);
        }
    }

    /**
     * Reverses the older PBE form: the header gives both the PBE parameters and its own length in
     * bytes.
     */
    private String decryptPrivateKey(final SecretKey key, final String encodedKey)
            throws InvalidAccessCodeException, FatalCryptoException {
        Cipher cipher = getSecretKeyCipher();
        byte[] keyData = Util.decodeHexString(encodedKey);
        PBEParameterSpec parameters = passwordEncryptionService.decodePBEParameters(keyData);
        int parametersLen = passwordEncryptionService.decodePBEParametersLength(keyData);
        // Everything after the header is ciphertext; for example, a 20-byte header in 660 bytes of
        // data leaves 640 bytes copied from offset 20.
        byte[] encryptedBytes = new byte[keyData.length - parametersLen];
        System.arraycopy(keyData, parametersLen, encryptedBytes, 0, keyData.length - parametersLen);

        try {
            cipher.init(Cipher.DECRYPT_MODE, key, parameters);
            return Util.encodeHexString(applyCipher(encryptedBytes, cipher));
        } catch (FatalCryptoException | InvalidKeyException e) {
            throw new InvalidAccessCodeException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new FatalCryptoException(e);
        }
    }

    private String encryptKey(final PublicKey key, final byte[] keyValue)
            throws InvalidUserKeyException, FatalCryptoException {
        // Cipher and written encoding both follow useNewEncryption, so the stored string records
        // which form decryptKey must use.
        Cipher cipher = getKeyEncryptionCipher(useNewEncryption);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, secureRandom);
        } catch (InvalidKeyException e) {
            throw new InvalidUserKeyException(e);
        }

        return Util.encodeKey(applyCipher(keyValue, cipher), useNewEncryption);
    }

    private byte[] decryptKey(final PrivateKey key, final String encryptedKey)
            throws InvalidAccessCodeException, FatalCryptoException {
        // The form is read from the stored string, independent of the current useNewEncryption
        // setting.
        final boolean newEnc = Util.useNewEncryption(encryptedKey);
        Cipher cipher = getKeyEncryptionCipher(newEnc);
        try {
            cipher.init(Cipher.DECRYPT_MODE, key);
        } catch (InvalidKeyException e) {
            throw new InvalidAccessCodeException(e);
        }

        byte[] keyBytes = applyCipher(Util.decodeKey(encryptedKey), cipher);
        // Happens when the key starts with 0x00, therefore we need to refill the beginning with zeroes.
        if (RSA_ALGORITHM.equalsIgnoreCase(cipher.getAlgorithm()) && keyBytes.length * 8 < keyLength) {
            // cipher.getAlgorithm returns the transformation given to getInstance, so this test
            // matches only when it is plain RSA, as in the old form. For example, with keyLength
            // 64 a 7-byte result is padded to 8 bytes.
            keyBytes = leftPadWithZeroes(keyBytes);
        }

        return keyBytes;
    }

    /**
     * Right-aligns the bytes in a keyLength/8 array with leading zeros; the caller only gets here
     * when the input is shorter than that.
     */
    private byte[] leftPadWithZeroes(byte[] keyBytes) {
        final int keyBytesLength = keyLength / 8;
        byte[] paddedBytes = new byte[keyBytesLength];
        Arrays.fill(paddedBytes, (byte) 0);
        System.arraycopy(keyBytes, 0, paddedBytes, keyBytesLength - keyBytes.length, keyBytes.length);

        return paddedBytes;
    }

    /**
     * A new instance each call, so concurrent calls do not share cipher state.
     */
    private Cipher getSecretKeyCipher() throws FatalCryptoException {
        try {
            return Cipher.getInstance(secretKeyEncryptionAlgorithm, securityProvider);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new FatalCryptoException(e);
        }
    }

    /**
     * true selects keyEncryptionAlgorithm, false the plain RSA transformation of the old form.
     */
    private Cipher getKeyEncryptionCipher(final boolean newEnc) throws FatalCryptoException {
        try {
            final String algorithm = newEnc ? keyEncryptionAlgorithm : OLD_KEY_ENCRYPTION_ALGORITHM;
            return Cipher.getInstance(algorithm, securityProvider);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException e) {
            throw new FatalCryptoException(e);
        }
    }

    /**
     * A null IV makes cipherData initialize with secureRandom, so the cipher picks a fresh IV.
     */
    private <T, D> D encryptData(final SecretKey key, final T data, final BiFunction<T, Cipher, D> cipherCb)
            throws InvalidGroupKeyException, FatalCryptoException {
        return cipherData(Cipher.ENCRYPT_MODE, key, null, data, cipherCb);
    }

    private <T, D> D decryptData(final SecretKey key, final byte[] iv, final T data, final BiFunction<T, Cipher, D> cipherCb)
            throws InvalidGroupKeyException, FatalCryptoException {
        return cipherData(Cipher.DECRYPT_MODE, key, iv, data, cipherCb);
    }

    /**
     * Encryption lets the cipher pick a random IV (read back through Cipher.getIV); decryption
     * takes the stored one, or none for data stored without an IV.
     */
    private <T, D> D cipherData(final int mode, final SecretKey key, final byte[] iv, final T data,
            final BiFunction<T, Cipher, D> cipherCb) throws InvalidGroupKeyException, FatalCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(dataEncryptionAlgorithm, securityProvider);
            if (iv != null) {
                cipher.init(mode, key, new IvParameterSpec(iv));
            } else {
                cipher.init(mode, key, secureRandom);
            }
            // The callback gets an initialized cipher and either applies it at once or wraps it in
            // a stream.
            return cipherCb.apply(data, cipher);
        } catch (InvalidKeyException e) {
            // A key the cipher rejects means the box key is unusable for this algorithm.
            throw new InvalidGroupKeyException(e);
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new FatalCryptoException(e);
        }
    }

    /**
     * Runs the whole input in one doFinal call; block-size and padding failures become
     * FatalCryptoException, which private-key decryption reports as a wrong access code.
     */
    private byte[] applyCipher(final byte[] input, final Cipher cipher) throws FatalCryptoException {
        try {
            return cipher.doFinal(input);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new FatalCryptoException(e);
        }
    }
}
