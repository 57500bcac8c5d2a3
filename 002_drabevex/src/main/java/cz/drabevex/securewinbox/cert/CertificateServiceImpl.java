/*
 * Builds one keystore-backed store, the file ca.store under the working directory, and registers
 * it in the stores map under its own id. It then creates the certificate authority on top of that
 * store. Every per-store method resolves the id through getStore, which throws
 * InvalidParamException for an unknown id, and then delegates to the matching CertificateStore
 * method. The password given to the constructor unlocks the keystore and is also kept as the key
 * password for the overloads that take none: getCertificateWithPrivateKey and rename.
 */
package cz.drabevex.securewinbox.cert;

import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.InvalidParamException;
import cz.drabevex.utils.FileUtils;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateServiceImpl implements CertificateService {

    private static final Logger log = LoggerFactory.getLogger(CertificateServiceImpl.class);

    /**
     * Maps store id to store. getStore is the lookup every operation uses, so a store reaches
     * callers only by being put here.
     */
    Map<String, CertificateStore> stores = new HashMap<>();
    private CertificateAuthority ca;
    /**
     * Reused as the key password in the password-less overloads. A fresh char array is made from
     * it on each call.
     */
    private String password;

    /**
     * Creates a new instance
     * @param workingDir
     * @param storePass
     * @throws AppException
     */
    public CertificateServiceImpl(String workingDir, String storePass) throws AppException{

        this.password = storePass;

        if (log.isDebugEnabled())
            log.debug("Certificate Service initializing certificate stores...");


        // The working directory is handled before ca.store is placed in it.
        FileUtils.tryMkdirs(new File(workingDir));

        // Initialize CA store
        CertificateStore caStore = new KeystoreCertificateStore(CertificateService.CA_STORE_ID, "KeyShield issued certificates", new File(workingDir, "ca.store").getAbsolutePath(), storePass.toCharArray());
        if (log.isDebugEnabled())
            log.debug("Certificate Service initialized certificate stores.");
        // Registered under getId() rather than the constant. getDefaultStoreId returns
        // CA_STORE_ID, so the two must agree for the default store to resolve.
        stores.put(caStore.getId(), caStore);

        if (log.isDebugEnabled())
            log.debug("Initializing certificate authority...");

        // The authority is handed the store object directly, so it does not depend on the map
        // lookup.
        ca = new CertificateAuthorityImpl(caStore);

        if (log.isDebugEnabled())
            log.debug("Certificate authority initialized.");
    }

    @Override
    public Collection<CertificateStoreInfo> getStores() {
        // Returns a new list, so callers cannot change the map through it. The store objects
        // themselves are shared, seen only through their id and name.
        List<CertificateStoreInfo> si = new ArrayList<>(stores.size());
        si.addAll(stores.values());
        return si;
    }

    @Override
    public boolean exists(String storeId, String alias) throws InvalidParamException {
        CertificateStore store = getStore(storeId);
        return store.exists(alias);
    }

    @Override
    public List<CertificateInfo> getCertificates(String storeId) throws InvalidParamException {
        // Lists every entry with no key or usage restriction.
        return getCertificates(storeId, false, KeyUsageFilter.ANY);
    }

    @Override
    public List<CertificateInfo> getCertificates(String storeId, boolean listWithKeyOnly, KeyUsageFilter bBasicConstraintFilter) throws InvalidParamException {
        CertificateStore store = getStore(storeId);
        return store.getCertificates(listWithKeyOnly, bBasicConstraintFilter);
    }

    @Override
    public CertificateStore getStore(String storeId) throws InvalidParamException {
        CertificateStore store = stores.get(storeId);
        // HashMap.get returns null both for an unknown id and for a null id, so both end here.
        // Every method below relies on this check instead of its own.
        if (store == null) {
            throw new InvalidParamException("storeId");
        }
        return store;
    }

    @Override
    public CertificateInfo getCertificateInfo(String storeId, String alias) throws InvalidParamException {
        CertificateStore store = getStore(storeId);
        // The isPrivateKeyEntry result becomes the info's key flag.
        return new CertificateInfo(alias, store.load(alias), store.isPrivateKeyEntry(alias));
    }

    @Override
    public X509Certificate getCertificate(String storeId, String alias) throws InvalidParamException {
        CertificateStore store = getStore(storeId);
        return store.load(alias);
    }

    @Override
    public Certificate[] getCertificateChain(String storeId, String alias) throws InvalidParamException {
        CertificateStore store = getStore(storeId);
        return store.loadChain(alias);
    }

    @Override
    public CertificateInfo[] getCertificateChainInfo(String storeId, String alias) throws InvalidParamException {
        CertificateStore store = getStore(storeId);
        Certificate[] chain = store.loadChain(alias);
        // chain entries are aliased by their position in the chain
        int[] entryAlias = {0};

        // The counter lives in a one-element array because a lambda cannot reassign a local
        // variable. On this sequential stream, a chain of leaf, intermediate and root gets the
        // aliases "0", "1" and "2", with the private-key flag always false. Each element is cast
        // to X509Certificate.
        return Arrays.stream(chain)
                .map(cert -> new CertificateInfo(Integer.toString(entryAlias[0]++),  (X509Certificate) cert, false))
                .toArray(CertificateInfo[]::new);
    }

    @Override
    public CertificateWithPrivateKey getCertificateWithPrivateKey(String storeId, String alias) throws InvalidParamException, UnrecoverableKeyException, NoSuchAlgorithmException {
        CertificateStore store = getStore(storeId);
        // Uses the constructor's password as the key password.
        return store.loadWithKey(alias, this.password.toCharArray());
    }

    @Override
    public CertificateWithPrivateKey getCertificateWithPrivateKey(String storeId, String alias, char[] password) throws InvalidParamException, UnrecoverableKeyException, NoSuchAlgorithmException {
        CertificateStore store = getStore(storeId);
        return store.loadWithKey(alias, password);
    }

    @Override
    public CertificateAuthority getCA() {
        return ca;
    }

    @Override
    public void store(String storeId, String alias, X509Certificate newCert) throws AppException {
        CertificateStore store = getStore(storeId);
        // The third argument, true, allows an existing entry under this alias to be replaced.
        store.set(alias, newCert, true);
    }

    @Override
    public void store(String storeId, String alias, X509Certificate newCert, PrivateKey privateKey) throws AppException {
        CertificateStore store = getStore(storeId);
        store.set(alias, newCert, privateKey);
    }

    @Override
    public void store(String storeId, String alias, X509Certificate newCert, PrivateKey privateKey, Certificate[] chain) throws AppException {
        CertificateStore store = getStore(storeId);
        store.set(alias, newCert, privateKey, chain);
    }

    @Override
    public void store(String storeId, String alias, X509Certificate newCert, PrivateKey privateKey, Certificate[] chain, char[] password) throws InvalidParamException, AppException {
        CertificateStore store = getStore(storeId);
        store.set(alias, newCert, privateKey, chain,password);
    }

    @Override
    public String getStorePath(String storeId) throws InvalidParamException {
        CertificateStore store = getStore(storeId);
        return store.getPath();
    }
    @Override
    public String getStorePassword(String storeId) throws InvalidParamException {
        CertificateStore store = getStore(storeId);
        return store.getPassword();
    }

    @Override
    public String getDefaultStoreId() {
        // Returns the constant regardless of which stores are in the map.
        return CA_STORE_ID;
    }

    @Override
    public void delete(String storeId, String alias) throws AppException {
        CertificateStore store = getStore(storeId);
        store.delete(alias);
    }

    @Override
    public boolean isCaCert(String storeId, String alias) {
        // A pure string comparison with no store lookup, so an unknown store id gives false
        // instead of an exception.
        return CA_STORE_ID.equals(storeId) && ROOT_CERT_ALIAS.equals(alias);
    }

    @Override
    public void rename(String storeId,String alias, String newAlias) throws AppException {
        CertificateStore store = getStore(storeId);
        // Passes the service's store password as the entry password.
        store.rename(alias,newAlias,this.password.toCharArray());
    }

    @Override
    public void rename(String storeId,String alias, String newAlias, char[] password) throws AppException {
        CertificateStore store = getStore(storeId);
        store.rename(alias,newAlias, password);
    }

    @Override
    public void chpass(String storeId, String alias, char[] oldPassword, char[] newPassword) throws InvalidParamException, AppException {
        CertificateStore store = getStore(storeId);
        store.chpass(alias, oldPassword,newPassword);
    }

    @Override
    public boolean chkpass(String storeId, String alias, char[] password) throws InvalidParamException, AppException {
        CertificateStore store = getStore(storeId);
        return store.chkpass(alias, password);
    }

    @Override
    public String getAlias(String storeId, X509Certificate cert) throws InvalidParamException {
        CertificateStore store = getStore(storeId);
        return store.getAlias(cert);
    }
}
