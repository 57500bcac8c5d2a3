package cz.drabevex.securewinbox.services;

import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.db.Transaction;
import cz.drabevex.securewinbox.db.schema.Tables;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Attachment;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppGenericException;
import cz.drabevex.securewinbox.ex.AppRuntimeException;
import cz.drabevex.securewinbox.utils.DateUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.fileupload.FileItem;
import org.jooq.Configuration;
import org.jooq.exception.DataAccessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attachment databáze
 */
public class AttachmentService extends ServiceBase {

	protected static final Logger log = LoggerFactory.getLogger(AttachmentService.class);
	

	@Resource
	protected AttributeService attributeService;

	public AttachmentService(Configuration configuration) {
		super(configuration);
	}


	/**
	 * Zápis šifrovaného souboru
	 * 
	 * @param attributeName název atributu
	 * @param fileName jméno souboru
	 * @param in streamová vstup
	 * @param length velikost souboru
	 * 
	 */
	public void put(Integer boxId, String attributeName, String fileName, InputStream in, long length) {
		// Always inserts a new row and never replaces one. Callers that want a single file per
		// attribute must call delete first, as writeFile does. The driver reads the stream during
		// executeUpdate, so length must match the bytes the stream supplies.
		try (Connection conn = connection()) {
			try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO \"PUBLIC\".\"attachments\"(\"box_id\",\"attribute_name\",\"name\",\"data\",\"created\") VALUES(?, ?, ?, ?, ?)")) {
				stmt.setInt(1, boxId);
				stmt.setString(2, attributeName);
				stmt.setString(3, fileName);
				stmt.setBinaryStream(4, in, length);
				stmt.setTimestamp(5, DateUtil.timestamp());
				stmt.executeUpdate();
			}
		} catch (SQLException ex) {
			// SQLException is wrapped in jOOQ's unchecked DataAccessException, so callers declare
			// no checked exception.
			throw new DataAccessException("Failed to save attachment " + boxId + " - '"+attributeName+"' - '"+fileName+"'!", ex);
		}
	}

	
	/**
	 * Uložení souboru
	 * 
	 * @param attachmentId id
	 * @param in streamový vstup
	 * @param length délka
	 */
	public void write(Integer attachmentId, InputStream in, long length) {
		// Replaces only the data of the row with this id. If no row matches, nothing is reported.
		try (Connection conn = connection()) {
			try (PreparedStatement stmt = conn.prepareStatement("UPDATE \"PUBLIC\".\"attachments\" SET \"data\" = ? WHERE \"PUBLIC\".\"attachments\".\"id\" = ?")) {
				stmt.setBinaryStream(1, in, length);
				stmt.setInt(2, attachmentId);
				stmt.executeUpdate();
			}
		} catch (SQLException ex) {
			throw new DataAccessException("Failed to save attachment data " + attachmentId + "!", ex);
		}
	}


	/**
	 * Zapíšu k účtu daný soubor se zadaným jménem v daný atribut účtu.
	 * 
	 * @param record účet
	 * @param fileAttr název atributu s daty nahravaného souboru
	 * @param fi nahranný soubor
	 * @param fileName název souboru
	 * @param accessCode access code
	 * @throws AppException pokud se nepodaří zapsat data souboru do databáze
	 */
	public void writeFile(final Box record, final String fileAttr, final FileItem fi, final String fileName, final AccessCode<User> accessCode) throws AppException {
		// Delete, insert and setValue run in one transaction, so a failure in any step also rolls
		// back the delete of the previous file.
		transaction(new Transaction.ThrowingTask() {

			@Override
			public void run() throws AppException {
				try {
					// smazani dosavadniho zaznamu v DB tabulce attachments
					delete(record.getId(), fileAttr);
					// ulozeni souboru do DB
					try (InputStream in = fi.getInputStream()) {
						put(record.getId(), fileAttr, fileName, in, fi.getSize());
					}
				} catch (IOException e) {
					// An IOException from opening the upload is turned into the checked
					// AppGenericException, which the transaction passes to the caller.
					throw new AppGenericException("Error storing attachment " + fileName + "!", e);
				}

				// nastaveni jmena nahraneho souboru do listu atributu
				attributeService.setValue(record, "file", fileName, accessCode);
			}
		});

	}


	/**
	 * Data přílohy
	 * 
	 * @return datový proud
	 */
	public AttachmentStream get(Integer boxId, String attribute, String fileName) {
		// Reads only the first matching row. A missing row is logged and raises the unchecked
		// AppRuntimeException, not a null result.
		try (Connection conn = connection()) {
			try (PreparedStatement stmt = conn.prepareStatement("SELECT \"data\" FROM \"PUBLIC\".\"attachments\" WHERE \"box_id\" = ? AND \"attribute_name\" = ? AND \"name\" = ?");) {
				stmt.setInt(1, boxId);
				stmt.setString(2, attribute);
				stmt.setString(3, fileName);
				try( ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						Blob blob = rs.getBlob(1);
						byte[] data = blob.getBytes(1, (int) blob.length());
						return new AttachmentStream(new ByteArrayInputStream(data), data.length);
					} else {
						log.error("Error reading attachment " + boxId + " - '"+attribute+"' - '"+fileName+"'");
						throw new AppRuntimeException("Cannot find attachment "+boxId+" - '"+attribute+"' - '"+fileName+"'!");
					}
				}
			}
		} catch (DataAccessException ex) {
			// A DataAccessException is logged here and rethrown unchanged, not wrapped again.
			log.error("Error reading attachment " + boxId + " - '"+attribute+"' - '"+fileName+"'", ex);
			throw ex;
		} catch (SQLException e) {
			log.error("Error reading attachment " + boxId + " - '"+attribute+"' - '"+fileName+"'", e);
			throw new DataAccessException("Failed to read attachment "+boxId+" - '"+attribute+"' - '"+fileName+"'!", e);
		}
	}


	/**
	 * Smazání souboru ze kterého byl nahrán soubor
	 * 
	 * @param recordId id záznamu
	 * @param attributeName název atributu, ze kterého byl soubor nahrán
	 * @return true pokud se smazal soubor, jinak false
	 */
	public boolean delete(Integer recordId, String attributeName) {
		// Removes every attachment of the attribute, whatever its file name. Returns true if at
		// least one row went.
		int rowcount = db().delete(Tables.ATTACHMENTS).
			where(Tables.ATTACHMENTS.BOX_ID.eq(recordId)
				.and(Tables.ATTACHMENTS.ATTRIBUTE_NAME.eq(attributeName))
			).
			execute();
		return rowcount > 0;
	}


	/**
	 * Returns all attachments of the box, with their data column included.
	 */
	public List<Attachment> get(Integer recordId) {
		return db().selectFrom(Tables.ATTACHMENTS).where(Tables.ATTACHMENTS.BOX_ID.eq(recordId)).fetchInto(Attachment.class);
	}
}
