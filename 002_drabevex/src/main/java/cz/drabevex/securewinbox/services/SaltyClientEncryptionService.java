/*
 * Encrypts and decrypts strings exchanged with clients, using NaCl boxes built from the server's
 * key pair and a client's Base64 public key. Each instance generates its own key pair, but stop
 * parks the pair in a static field and start takes it back, so a stop-and-start cycle keeps the
 * same public key. start also reads the client encryption mode from configuration, and the service
 * counts as running while that mode is set.
 */
package cz.drabevex.securewinbox.services;

import kotlin.text.Charsets;
import com.iwebpp.crypto.TweetNaclFast;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.crypto.EncryptedData;
import cz.drabevex.libs.util.Base64;
import cz.drabevex.securewinbox.api.ServerLifeCycle;
import cz.drabevex.securewinbox.config.ClientEncryptionMode;
import cz.drabevex.securewinbox.ex.InvalidParameterException;

public class SaltyClientEncryptionService implements ClientEncryptionService, ServerLifeCycle {

  private TweetNaclFast.Box.KeyPair serverKeys = TweetNaclFast.Box.keyPair();
  /**
   * Static, so it is shared by all instances; stop is the only writer and start the only reader.
   */
  private static TweetNaclFast.Box.KeyPair savedKeys;
  private ClientEncryptionMode mode;
  private final Config config;

  public SaltyClientEncryptionService(Config config) {
    this.config = config;
  }

  @Override
  public String getAlgorithmId() {
    return "NaCL";
  }

  @Override
  public String getPublicKey() {
    return Base64.encodeBytes(this.serverKeys.getPublicKey(), Base64.DO_BREAK_LINES);
  }

  /**
   * NaCl box nonces are 24 bytes long; a fresh random nonce is drawn for each encryption so that
   * no nonce is reused with the same key pair.
   */
  private byte[] generateNonce() {
    int nonceLength = 24;
    byte[] nonce = new byte[nonceLength];
    TweetNaclFast.randombytes(nonce, nonceLength);
    return nonce;
  }

  @Override
  public String decrypt(String encodedClientPublicKey, String encrypted) throws InvalidParameterException {
    byte[] decrypted = decryptBytes(encodedClientPublicKey, encrypted);
    // TweetNaclFast's open returns null when the data fails authentication, for example because of
    // a wrong key or altered ciphertext.
    if (decrypted == null) {
      throw new InvalidParameterException("Failed to decrypt client encrypted value!");
    }
    return new String(decrypted, 0, decrypted.length, Charsets.UTF_8);
  }

  private byte[] decryptBytes(String encodedClientPublicKey, String encrypted) {
    TweetNaclFast.Box encryption = initEncryption(encodedClientPublicKey);
    EncryptedData encryptedData = new EncryptedData(encrypted);
    // The IV slot of EncryptedData carries the nonce, which matches how encryptBytes stores it.
    return encryption.open(encryptedData.getData(), encryptedData.getIv());
  }

  @Override
  public String encrypt(String encodedClientPublicKey, String value) {
    EncryptedData encrypted = encryptBytes(encodedClientPublicKey, value);
    return encrypted.toString();
  }

  private EncryptedData encryptBytes(String encodedClientPublicKey, String value) {
    TweetNaclFast.Box encryption = initEncryption(encodedClientPublicKey);
    byte[] nonce = generateNonce();
    byte[] data = value.getBytes(Charsets.UTF_8);
    return new EncryptedData(nonce, encryption.box(data, nonce));
  }

  /**
   * Builds a new Box on every call from the client's public key and the server's secret key; after
   * start has restored saved keys, the restored pair is the one used.
   */
  private TweetNaclFast.Box initEncryption(String encodedClientPublicKey) {
    byte[] clientPublicKey = Base64.decode(encodedClientPublicKey);
    return new TweetNaclFast.Box(clientPublicKey, serverKeys.getSecretKey());
  }

  @Override
  public ClientEncryptionMode getMode() {
    return mode;
  }

  public void start() {
    this.mode = config.getEnum("clientEncryptionMode", ClientEncryptionMode.class);
    restoreServerKeys();
  }

  /**
   * Reuses the server keys kept by a previous stop, so keys survive a restart.
   */
  private void restoreServerKeys() {
    if (savedKeys != null) {
      this.serverKeys = savedKeys;
    }
  }

  @Override
  public void stop() {
    saveServerKeys();
    mode = null;
  }

  /**
   * Keeps the server keys for a later start.
   */
  private void saveServerKeys() {
    savedKeys = serverKeys;
  }

  public boolean isRunning() {
    return mode != null;
  }

}
