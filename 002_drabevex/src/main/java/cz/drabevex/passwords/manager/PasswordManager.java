/*
 * Declares the operations of a password store over three type parameters: S for safe boxes, A for
 * accounts and U for users, as the parameter names show. A user's key pair is created, checked and
 * decrypted through an AccessCode. A decrypted key pair or an access code then loads a safe box's
 * DecryptedBoxKey, and that box key is what each password and data encryption or decryption method
 * takes. Sharing methods hand a box key to another user, and the officer and white box methods
 * work on lists of access codes. Failures surface as PasswordsException, except for setUserBan and
 * saveKeyPair, which declare none.
 */
package cz.drabevex.passwords.manager;

import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.UserBan;
import cz.drabevex.passwords.core.ex.PasswordsException;
import cz.drabevex.securewinbox.api.ReadOnlyDomain;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface PasswordManager<S, A, U> {

    /**
     * @param accessCode personal access code.
     */
    void createUserKeyPair(final AccessCode<U> accessCode) throws PasswordsException;

    void createSafeBoxKey(final S safeBox, final AccessCode<U> accessCode) throws PasswordsException;

    /**
     * Overload that names the target user through an AccessCode, whereas the overload below takes
     * the user id plus a DecryptedUserKeyPair.
     */
    void shareSafeBoxKey(final S safeBox, final AccessCode<U> user) throws PasswordsException;

    void unshareSafeBoxKey(final S safeBox, final AccessCode<U> user) throws PasswordsException;

    void shareSafeBoxKey(final S safeBox, final U user, final DecryptedUserKeyPair<U> userKeys) throws PasswordsException;

    void unshareSafeBoxKey(final S safeBox, final U user) throws PasswordsException;

    void checkAccessCode(AccessCode<U> accessCode) throws PasswordsException;

    DecryptedUserKeyPair<U> decryptUserKeyPair(final AccessCode<U> accessCode) throws PasswordsException;

    DecryptedBoxKey<S, U> loadBoxKey(S safeBox, AccessCode<U> accessCode) throws PasswordsException;

    /**
     * Loads the box key from a key pair that is already decrypted instead of from an access code,
     * for example one returned by decryptUserKeyPair.
     */
    DecryptedBoxKey<S, U> loadBoxKey(S safeBox, DecryptedUserKeyPair<U> userKeys) throws PasswordsException;

    void changeAccessCode(final U user, final String oldCode, final String newCode) throws PasswordsException;

    String getDecryptedPassword(A account, DecryptedBoxKey<S, U> boxKey) throws PasswordsException;

    /**
     * Unlike the overload above, this one selects the stored password by an explicit version
     * number.
     */
    String getDecryptedPassword(A account, Integer version, DecryptedBoxKey<S, U> boxKey) throws PasswordsException;

    String decryptPassword(String encryptedPassword, DecryptedBoxKey<S, U> boxKey) throws PasswordsException;

    void setPassword(A account, String password, DecryptedBoxKey<S, U> boxKey) throws PasswordsException;

    String encryptPassword(String password, DecryptedBoxKey<S, U> boxKey) throws PasswordsException;

    byte[] decryptData(EncryptedData encryptedData, DecryptedBoxKey<S, U> boxKey) throws PasswordsException;

    /**
     * The stream overloads take and return streams rather than byte arrays; the OutputStream forms
     * take an encrypted output stream and return a plain OutputStream.
     */
    InputStream decryptData(EncryptedInputStream encrypted, DecryptedBoxKey<S, U> boxKey) throws PasswordsException;

    OutputStream decryptData(EncryptedOutputStream encrypted, DecryptedBoxKey<S, U> boxKey) throws PasswordsException;

    EncryptedData encryptData(byte[] data, DecryptedBoxKey<S, U> boxKey) throws PasswordsException;

    EncryptedInputStream encryptData(InputStream stream, DecryptedBoxKey<S, U> boxKey) throws PasswordsException;

    EncryptedOutputStream encryptData(OutputStream stream, DecryptedBoxKey<S, U> boxKey) throws PasswordsException;

    void withDecryptedBoxKey(final DecryptedBoxKey<S, U> boxKey, final CryptoTask cryptoTask) throws PasswordsException;

    void createOfficerKeys(List<AccessCode<U>> officerAccessCodes) throws PasswordsException;

    void checkWhiteAdmins(List<AccessCode<U>> officerAccessCodes, ReadOnlyDomain whiteDomain) throws PasswordsException;

    void createWhiteBoxAdminKeys(DecryptedUserKeyPair<U> adminKeys) throws PasswordsException;

    void openWhiteBox(U officerId, List<AccessCode<U>> adminCodes) throws PasswordsException;

    void recoverWhiteBox(U officerId, List<AccessCode<U>> adminCodes) throws PasswordsException;

    void setUserBan(UserBan<U> userBanDto);

    void saveKeyPair(DecryptedUserKeyPair<U> keyPair, String s);

    /**
     * The sharing user opens his key pair with his access code and gives his key of the safe box
     * to the other user.
     */
    void giveSafeBoxKey(U sharingUser, U user, S safeBox, String accessCode) throws PasswordsException;
}
