/*
 * Stores and reads a box record's named attributes in the attributes table, where each row is
 * keyed by the record's id and a name and holds either a plain value or encrypted data with its
 * IV. Every read or write that needs the key opens the box key from the record's parent id through
 * the password manager and closes it with try-with-resources. The bulk saves first delete the rows
 * whose names they are about to write and then insert one row per map entry, while setValue
 * updates a single row in place and inserts only when none matched.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.ex.PasswordsException;
import cz.drabevex.passwords.manager.CryptoService;
import cz.drabevex.passwords.manager.CryptoTask;
import cz.drabevex.passwords.manager.DecryptedBoxKey;
import cz.drabevex.passwords.manager.EncryptedData;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.beans.RecordAttribute;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.schema.Tables;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Attribute;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.jooq.Configuration;

public class AttributeService extends ServiceBase {

	@Resource
	protected PasswordManager<Integer, Integer, User> passwordManager;
	@Resource
	protected BoxService boxService;

	public AttributeService(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Raw rows of one box, with no decryption; the public get turns them into plain strings.
	 */
	private List<Attribute> get(Integer accountId) {
		return db().selectFrom(Tables.ATTRIBUTES).where(Tables.ATTRIBUTES.BOX_ID.eq(accountId)).fetchInto(Attribute.class);
	}


	/**
	 * Attributy záznamu
	 * 
	 * @param account account
	 * @param accessCode access code
	 * @return seznam
	 */
	public Map<String, String> get(Box account, AccessCode<User> accessCode) {
		List<Attribute> res = get(account.getId());
		Map<String, String> attrMap = new HashMap<>(res.size());
		// The key comes from the parent id, not the record id, because attribute values are
		// encrypted with the key of the box that holds the record; it is closed once every row is
		// decrypted.
		try (DecryptedBoxKey<Integer, User> boxKey = passwordManager.loadBoxKey(account.getParentId(), accessCode)) {
			for (Attribute attr : res) {
				attrMap.put(attr.getName(), value(attr, boxKey));
			}
		}
		// These two names are dropped after decryption, so callers never get them back as
		// attributes even if rows of those names are stored.
		attrMap.remove("id");
		attrMap.remove("parentId");
		return attrMap;
	}

	
	/**
	 * Opens the box key and runs the protected save through withDecryptedBoxKey, which supplies
	 * the crypto service and key; the key is closed when the task returns or throws.
	 */
	public void save(final Box account, final Map<String, String> vals, final AccessCode<User> accessCode) throws PasswordsException {
		try (DecryptedBoxKey<Integer, User> boxKey = passwordManager.loadBoxKey(account.getParentId(), accessCode)) {
			passwordManager.withDecryptedBoxKey(boxKey, new CryptoTask() {

				@Override
				public <G, U> void execute(CryptoService cryptoService, DecryptedBoxKey<G, U> key) throws PasswordsException {
					AttributeService.this.save(account, vals, cryptoService, key);
				
				}});
		}
	}


	/**
	 * Uložení hodnot atributů k widavu
	 * 
	 * @param account account
	 * @param vals attributy
	 */
	protected <G, U> void save(Box account, Map<String, String> vals, CryptoService cryptoService, DecryptedBoxKey<G, U> encryptionKey) throws PasswordsException {
		// Deleting by the map's names first makes this a partial replace: with stored {user, url}
		// and vals {user}, the user row is rewritten and url stays.
		deleteExistingValues(account.getId(), vals);

		for (Map.Entry<String, String> entry : vals.entrySet()) {
			String key = entry.getKey();
			String strVal = entry.getValue();
			// Every value here is encrypted, so rows written by this overload are always flagged
			// as encrypted.
			EncryptedData encryptedData = cryptoService.encryptData(strVal.getBytes(StandardCharsets.UTF_8), encryptionKey);
			insert(account.getId(), key, encryptedData, null);
		}
	}


	/**
	 * Smažu existující hodnoty
	 * 
	 * @param accountId id záznamu
	 * @param vals hodnoty
	 */
	private void deleteExistingValues(Integer accountId, Map<String, ?> vals) {
		// The delete runs only when ValueUtil.isValidID accepts the id; otherwise nothing is
		// removed before the inserts.
		if (ValueUtil.isValidID(accountId)) {
			db().delete(Tables.ATTRIBUTES)
				.where(Tables.ATTRIBUTES.BOX_ID.eq(accountId).and(Tables.ATTRIBUTES.NAME.in(vals.keySet())))
				.execute();
		}
	}


	/**
	 * Odstraní všechny atributy účtu
	 * 
	 * @param accountId id účtu
	 */
	public void deleteValues(Integer accountId) {
		if (ValueUtil.isValidID(accountId)) {
			db().delete(Tables.ATTRIBUTES).where(Tables.ATTRIBUTES.BOX_ID.eq(accountId)).execute();
		}
	}


	/**
	 * At most one row is fetched by name, and the box key is opened only when a row exists; a
	 * missing attribute yields null.
	 */
	public String getValue(Box account, String attributeName, AccessCode<User> accessCode) throws PasswordsException {
		final Attribute attr = db()
			.selectFrom(Tables.ATTRIBUTES)
			.where(Tables.ATTRIBUTES.BOX_ID.eq(account.getId()).and(Tables.ATTRIBUTES.NAME.eq(attributeName)))
			.limit(1)
			.fetchOneInto(Attribute.class);
		if (attr != null) {
			try (DecryptedBoxKey<Integer, User> boxKey = passwordManager.loadBoxKey(account.getParentId(), accessCode)) {
				return value(attr, boxKey);
			}
		} else {
			return null;
		}
	}


	public void setValue(final Box account, final String attributeName, final String value, final AccessCode<User> accessCode) throws AppException {
		try (DecryptedBoxKey<Integer, User> boxKey = passwordManager.loadBoxKey(account.getParentId(), accessCode)) {
			setValue(account, attributeName, value, boxKey);
		}
	}


	public void setValue(final Box account, final String attributeName, final String value, final DecryptedBoxKey<Integer, User> boxKey) throws AppException {
		transaction(new Transaction.ThrowingTask() {

			@Override
			public void run() throws AppException {
				// The value is encrypted once, before the update, so the same data and IV serve
				// either the update or the fallback insert; clearing VALUE leaves a formerly plain
				// row holding only the encrypted form.
				final EncryptedData encryptedData = passwordManager.encryptData(value.getBytes(StandardCharsets.UTF_8), boxKey);
				int rowCount = db()
					.update(Tables.ATTRIBUTES)
					.set(Tables.ATTRIBUTES.DATA, encryptedData.getData())
					.set(Tables.ATTRIBUTES.IV, encryptedData.getIv())
					.set(Tables.ATTRIBUTES.ENCRYPTED, true)
					.set(Tables.ATTRIBUTES.VALUE, (String) null)
					.where(Tables.ATTRIBUTES.BOX_ID.eq(account.getId()).and(Tables.ATTRIBUTES.NAME.eq(attributeName)))
					.execute();
				// No updated row means no attribute of that name exists yet, so one is inserted;
				// the surrounding transaction keeps the update and insert together.
				if (rowCount == 0) {
					insert(account.getId(), attributeName, encryptedData, null);
				}
			}
		});
	}


	/**
	 * Saves the record's attributes with the box key: an encrypted one as data and IV, a plain one
	 * as its value. Attributes of other names stay.
	 */
	public void save(Box account, Map<String, RecordAttribute> vals, DecryptedBoxKey<Integer, User> boxKey) throws PasswordsException {
		deleteExistingValues(account.getId(), vals);
		for (Map.Entry<String, RecordAttribute> entry : vals.entrySet()) {
			RecordAttribute attr = entry.getValue();
			if (attr.isEncrypted()) {
				insert(account.getId(), entry.getKey(), passwordManager.encryptData(attr.getValue().getBytes(StandardCharsets.UTF_8), boxKey), null);
			} else {
				insert(account.getId(), entry.getKey(), null, attr.getValue());
			}
		}
	}


	/**
	 * One row: the encrypted data with its IV, or (data null) the plain value, whose data column
	 * stays empty.
	 */
	private void insert(Integer accountId, String name, EncryptedData data, String value) {
		// The encrypted flag is derived from whether data was given, which is what value() later
		// checks to choose between decrypting and returning VALUE.
		db().insertInto(Tables.ATTRIBUTES, Tables.ATTRIBUTES.BOX_ID, Tables.ATTRIBUTES.NAME, Tables.ATTRIBUTES.DATA,
				Tables.ATTRIBUTES.IV, Tables.ATTRIBUTES.ENCRYPTED, Tables.ATTRIBUTES.VALUE)
			.values(accountId, name, data != null ? data.getData() : new byte[0], data != null ? data.getIv() : null, data != null, value)
			.execute();
	}


	/**
	 * The value of an attribute: decrypted with the box key when it is stored encrypted.
	 */
	private String value(Attribute attr, DecryptedBoxKey<Integer, User> boxKey) {
		// A null or false flag counts as plain, so such rows return VALUE without touching the
		// key.
		if (ValueUtil.isNotTrue(attr.getEncrypted())) {
			return attr.getValue();
		}
		// The stored IV and data are passed to EncryptedData in that order and the decrypted bytes
		// are read as UTF-8, matching how the save methods encode values.
		return new String(passwordManager.decryptData(new EncryptedData(attr.getIv(), attr.getData()), boxKey), StandardCharsets.UTF_8);
	}
}
