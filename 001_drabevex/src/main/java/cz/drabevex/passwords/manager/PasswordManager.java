package cz.drabevex.passwords.manager;

import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.UserBan;
import cz.drabevex.passwords.core.ex.PasswordsException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Rozhrani k manazerovi hesel
 */
public interface PasswordManager<S,A,U> {
    
    /**
     * Vytvori par klicu uzivatele
     * @param k pro user pass
     * @throws PasswordsException
     */
    void createUserKeyPair(AccessCode<U> k) throws PasswordsException;
    
    /**
     * Vytvori klic safeboxu
     * @param safeBox safebox
     * @param k pro user pass
     * @throws PasswordsException
     */
    void createSafeBoxKey(S safeBox,AccessCode<U> k) throws PasswordsException;

    /**
     * Sdileni klice safeboxu
     * @param sb safebox
     * @param k pristupovy kod
     * @throws PasswordsException
     */
    void shareSafeBoxKey(S sb, AccessCode<U> k) throws PasswordsException;
    
    /**
     * Zrusi sdileni klice safeboxu
     * @param safeBox safebox
     * @param k pristupovy kod
     * @throws PasswordsException
     */
    void unshareSafeBoxKey(S safeBox,AccessCode<U> k) throws PasswordsException;
    
    /**
     * Sdileni klice safeboxu s uzivatelem
     * @param sb safebox
     * @param sharedUser uzivatel, se kterym se klic sdili
     * @param k pristupovy kod
     * @throws PasswordsException
     */
    void shareSafeBoxKey(S sb,U sharedUser,AccessCode<U> k) throws PasswordsException;
    
    /**
     * Zrusi sdileni klice safeboxu s uzivatelem
     * @param sb safebox
     * @param sharedUser uzivatel, se kterym byl klic sdilen
     * @throws PasswordsException
     */
    void unshareSafeBoxKey(S sb,U sharedUser) throws PasswordsException;

    
    /** Overi aktualni user password
     * @param k pro user pass
     * @throws PasswordsException
     */
    void checkAccessCode(AccessCode<U> k) throws PasswordsException;

    /**
     * Zmeni user password
     * @param u uzivatel
     * @param oldDmk puvodni heslo
     * @param newDmk nove heslo
     * @throws PasswordsException
     */
    void changeAccessCode(U u,String oldDmk,String newDmk) throws PasswordsException;
    
    /**
     * Dekoduje aktualni heslo
     * @param a polozka s heslem
     * @param k pristupovy kod
     * @return dekodovane heslo
     * @throws PasswordsException
     */
    String getDecryptedPassword(A a, AccessCode<U> k) throws PasswordsException;
    
    /**
     * Dekoduje heslo podle parametru
     * @param a polozka s heslem
     * @param version null=aktualni jinak verze 1,2,3...
     * @param k pristupovy kod
     * @return dekodovane heslo
     * @throws PasswordsException
     */
    String getDecryptedPassword(A a,Integer version, AccessCode<U> k) throws PasswordsException;
    
    /**
     * Dekoduje heslo ze zadaneho stringu
     * @param sb safebox
     * @param password zakodovany retezec
     * @param k pristupovy kod
     * @return dekodovane heslo
     * @throws PasswordsException
     */
    String decryptPassword(S sb,String password,AccessCode<U> k) throws PasswordsException;
    
    /**
     * Nastavi zakodovane heslo.
     * @param a polozka s heslem
     * @param encodedPassword zakodovane heslo
     * @param k pristupovy kod
     * @throws PasswordsException
     */
    void setPassword(A a,String encodedPassword,AccessCode<U> k) throws PasswordsException;

    /**
     * Zakoduje heslo a vraci zakodovany retezec
     * @param safeBox safebox
     * @param plainTextPassword heslo v otevrenem tvaru
     * @param k pristupovy kod
     * @return zakodovane heslo
     * @throws PasswordsException 
     */
    String encryptPassword(S safeBox, String plainTextPassword,AccessCode<U> k) throws PasswordsException;
    
    
    /**
     * Dekoduje data
     * @param sb safebox
     * @param data zakodovana data
     * @param k pristupovy kod
     * @return dekodovana data
     * @throws PasswordsException
     */
    byte[] decryptData(S sb,byte[] data,AccessCode<U> k) throws PasswordsException;


    /**
     * Dekoduje data
     * @param sb safebox
     * @param streamIn vstupni stream
     * @param k pristupovy kod
     * @return InputStream
     * @throws PasswordsException
     */
    InputStream decryptData(S sb,InputStream streamIn,AccessCode<U> k) throws PasswordsException;
    
    /**
     * Dekoduje data
     * @param sb safebox
     * @param streamIn vystupni stream
     * @param k pristupovy kod
     * @return OutputStream
     * @throws PasswordsException
     */
    OutputStream decryptData(S sb,OutputStream streamIn,AccessCode<U> k) throws PasswordsException;
    
    /**
     * Zakoduje data
     * @param sb safebox
     * @param data data v otevrenem tvaru
     * @param k pristupovy kod
     * @return zakodovana data
     * @throws PasswordsException 
     */
    byte[] encryptData(S sb,byte[] data,AccessCode<U> k) throws PasswordsException;


    /**
     * Zakoduje data
     * @param sb safebox
     * @param streamIn vstupni stream
     * @param k pristupovy kod
     * @return InputStream
     * @throws PasswordsException 
     */
    InputStream encryptData(S sb,InputStream streamIn,AccessCode<U> k) throws PasswordsException;
    
    /**
     * Zakoduje data
     * @param sb safebox
     * @param streamIn vystupni stream
     * @param k pristupovy kod
     * @return OutputStream
     * @throws PasswordsException 
     */
    OutputStream encryptData(S sb,OutputStream streamIn,AccessCode<U> k) throws PasswordsException;
    

    /**
     * Provede ulohu s klicem safeboxu
     * @param sb safebox
     * @param k pristupovy kod
     * @param pwt uloha
     * @throws PasswordsException
     */
    void withSafeBoxKey(S sb, AccessCode<U> k,CryptoTask pwt) throws PasswordsException;
    
    /**
     * Vytvori klice spravcu white boxu
     * @param k pristupove kody spravcu
     * @throws PasswordsException
     */
    void createWhiteBoxAdminKeys(List<AccessCode<U>> k) throws PasswordsException;

    /**
     * Vytvori klice spravce white boxu
     * @param k pristupovy kod spravce
     * @throws PasswordsException
     */
    void createWhiteBoxAdminKeys(AccessCode<U> k) throws PasswordsException;
    
    /**
     * Otevre uzamceny whiteBox
     * @param u uzivatel
     * @param k pristupove kody
     * @throws PasswordsException
     */
    void openWhiteBox(U u,List<AccessCode<U>> k) throws PasswordsException;

    /**
     * Obnovi whiteBox
     * @param u uzivatel
     * @param k pristupove kody
     * @throws PasswordsException
     */
    void recoverWhiteBox(U u,List<AccessCode<U>> k) throws PasswordsException;

    /**
     * Takes a UserBan typed with the same user type as the AccessCode arguments above. Unlike the
     * other methods it declares no PasswordsException.
     */
    void setUserBan(UserBan<U> user);
}
