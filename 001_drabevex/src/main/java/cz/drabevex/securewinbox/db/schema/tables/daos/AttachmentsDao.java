package cz.drabevex.securewinbox.db.schema.tables.daos;

import cz.drabevex.securewinbox.db.schema.tables.Attachments;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Attachment;
import cz.drabevex.securewinbox.db.schema.tables.records.AttachmentsRecord;

import java.sql.Timestamp;
import java.util.List;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * DAO over ATTACHMENTS keyed by the Long id. Every fetch loads the DATA column, so attachment
 * bytes always come back whole.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AttachmentsDao extends DAOImpl<AttachmentsRecord, Attachment, Long> {

	/**
	 * Create a new AttachmentsDao without any configuration
	 */
	public AttachmentsDao() {
		// A Configuration must be set before any query runs.
		super(Attachments.ATTACHMENTS, Attachment.class);
	}

	/**
	 * Create a new AttachmentsDao with an attached configuration
	 */
	public AttachmentsDao(Configuration configuration) {
		super(Attachments.ATTACHMENTS, Attachment.class, configuration);
	}

	@Override
	protected Long getId(Attachment object) {
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<Attachment> fetchById(Long... values) {
		return fetch(Attachments.ATTACHMENTS.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public Attachment fetchOneById(Long value) {
		// Returns null when no row has this id.
		return fetchOne(Attachments.ATTACHMENTS.ID, value);
	}

	/**
	 * Fetch records that have <code>box_id IN (values)</code>
	 */
	public List<Attachment> fetchByBoxId(Long... values) {
		// Returns every attachment of the given boxes with its full data, which can be large.
		return fetch(Attachments.ATTACHMENTS.BOX_ID, values);
	}

	/**
	 * Fetch records that have <code>data IN (values)</code>
	 */
	public List<Attachment> fetchByData(byte[]... values) {
		// Each byte[] is bound whole and compared by content, not by array reference.
		return fetch(Attachments.ATTACHMENTS.DATA, values);
	}

	/**
	 * Fetch records that have <code>created IN (values)</code>
	 */
	public List<Attachment> fetchByCreated(Timestamp... values) {
		return fetch(Attachments.ATTACHMENTS.CREATED, values);
	}

	/**
	 * Fetch records that have <code>name IN (values)</code>
	 */
	public List<Attachment> fetchByName(String... values) {
		return fetch(Attachments.ATTACHMENTS.NAME, values);
	}

	/**
	 * Fetch records that have <code>attribute_name IN (values)</code>
	 */
	public List<Attachment> fetchByAttributeName(String... values) {
		// Exact string equality on ATTRIBUTE_NAME, with no box filter.
		return fetch(Attachments.ATTACHMENTS.ATTRIBUTE_NAME, values);
	}
}
