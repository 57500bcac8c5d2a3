package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.DecryptedBoxKey;
import cz.drabevex.passwords.manager.DecryptedUserKeyPair;
import cz.drabevex.passwords.manager.EncryptedInputStream;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.beans.RecordAttribute;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Attachment;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppGenericException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.jooq.Configuration;

public class BoxRecordService extends ServiceBase  {

	@Resource
	protected AccountService accountService;
	@Resource
	protected AttributeService attributeService;
	@Resource
	protected AttachmentService attachmentService;
	@Resource
	protected PasswordManager<Integer, Integer, User> passwordManager;
	@Resource
	protected BoxService boxService;
	@Resource
	protected AuditService auditService;
	
	public BoxRecordService(Configuration configuration) {
		super(configuration);
	}

	/**
	 * Přesune účet.
	 * V této metodě hodnoty atributů účtu query nahraje do paměti - ve struktuře Map<atribut, hodnota>.
	 * 
	 * @param account záznam účtu
	 * @param destSafeBox cílová boxu
	 * @param accessCode funkční access code
	 * 
	 * @throws AppException pokud se nepodaří
	 */
	public void move(final SafeAccount account, final Box destSafeBox, final AccessCode<User> accessCode) throws AppException {
		// The access code is checked before any attribute is decrypted. The whole move is one
		// transaction.
		transaction(new Transaction.ThrowingTask() {
			@Override
			public void run() throws AppException {
				passwordManager.checkAccessCode(accessCode);
				doMoveRecord(account, destSafeBox, accessCode);
			}
		});

	}
	
	/**
	 * Do implementace pro přesun účtu se nedostanu, dokud k tomu nemám funkční access code.
	 * V této metodě se musí nahrát do paměti hodnoty atributů účtu při přesunu účtu.
	 * Proto je třeba nejprve validovat access code voláním <code>passwordManager.checkAccessCode(accessCode);</code> v pederidcí metodě.
	 * 
	 * @param account záznam účtu
	 * @param destSafeBox cílová boxu
	 * @param accessCode funkční access code
	 * 
	 * @throws AppException pokud se nepodaří
	 */
	protected void doMoveRecord(SafeAccount account, Box destSafeBox, AccessCode<User> accessCode) throws AppException {
		// The source box id is captured before the move, because it is needed to decrypt the
		// attachments afterwards.
		Integer sourceSafeBoxId = account.getParentId();
		// Attributes and the attachment list are read before the move, while the account still
		// belongs to the source box whose key decrypts them.
		Map<String, String> attributes = attributeService.get(account, accessCode);
		List<Attachment> attachments = attachmentService.get(account.getId());
		try {
			
			accountService.move(account, destSafeBox, accessCode);
			attributeService.save(account, attributes, accessCode);
			try (DecryptedBoxKey<Integer, User> sourceKey = passwordManager.loadBoxKey(sourceSafeBoxId, accessCode);
				DecryptedBoxKey<Integer, User> destKey = passwordManager.loadBoxKey(destSafeBox.getId(), accessCode)) {
				for(Attachment attachment:attachments) {
					// Each attachment is decrypted with the source box key, encrypted with the
					// destination key, and written back into the same row by id.
					AttachmentStream as = attachmentService.get(account.getId(), attachment.getAttributeName(), attachment.getName());
					try(InputStream is = as.getInputStream();
						InputStream decryptedIs = passwordManager.decryptData(new EncryptedInputStream(as.getIv(), is), sourceKey);
						EncryptedInputStream encryptedIs = passwordManager.encryptData(decryptedIs, destKey);){
					
						// The length passed is the source blob size.
						attachmentService.write(attachment.getId(), encryptedIs, as.getSize());
					}
				}
			}
		} catch (IOException e1) {
			throw new AppGenericException(Localized.msg("m:io.error", e1.getMessage()), e1);
		}
	}
	
	
	/**
	 * Save edit dialogu pro nový, nebo editovaný účet
	 * 
	 * @param account			účet
	 * @param password			nove heslo
	 * @param attributes		atributy, pokud je null, tak se nemění
	 */
	public void saveRecord(final SafeAccount account, final String password, final Map<String, String> attributes, final AccessCode<User> accessCode) throws AppException {
		// The account is saved first, so a new account has an id before its attributes and
		// password are stored. null attributes or a null password leave them unchanged.
		transaction(new Transaction.ThrowingTask() {
			@Override
			public void run() throws AppException {
				accountService.save(account);
				if (attributes != null) {
					attributeService.save(account, attributes, accessCode);
				}
				if (password != null) {
					accountService.changePassword(account.getId(), password, accessCode);
				}
			}
		});
	}


	/**
	 * Saves a record and its attributes with the box key opened by the user's decrypted key pair.
	 * With audit set, the creation or edit of the record is audited.
	 */
	public void saveRecord(final SafeAccount account, final Map<String, RecordAttribute> attributes, final boolean audit,
			final DecryptedUserKeyPair<User> userKeys) throws AppException {
		final boolean newRecord = ValueUtil.isNotValidID(account.getId());
		transaction(new Transaction.ThrowingTask() {
			@Override
			public void run() throws AppException {
				accountService.save(account);
				try (DecryptedBoxKey<Integer, User> boxKey = passwordManager.loadBoxKey(account.getParentId(), userKeys)) {
					attributeService.save(account, attributes, boxKey);
				}
				if (audit) {
					auditService.audit(newRecord ? AuditEventSafe.CREATE_RECORD : AuditEventSafe.EDIT_RECORD,
							boxService.get(account.getParentId()), account);
				}
			}
		});
	}
}
