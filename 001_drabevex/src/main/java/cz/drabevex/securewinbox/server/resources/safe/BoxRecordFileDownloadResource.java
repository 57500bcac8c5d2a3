/*
 * POST endpoint that streams one decrypted file attachment of a record as a binary download. It
 * checks read permission on the record and takes the access code from the request body. It
 * decrypts the stored file name attribute, finds the attachment under that name and decrypts its
 * content with the key of the record's parent box. It then writes a DOWNLOAD_FILE audit entry.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.logging.AuditEventSafe;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.EncryptedInputStream;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.server.resources.APIResourceBase;
import cz.drabevex.securewinbox.services.AttachmentService;
import cz.drabevex.securewinbox.services.AttachmentStream;
import cz.drabevex.securewinbox.services.AttributeService;
import cz.drabevex.securewinbox.services.AuditService;
import cz.drabevex.securewinbox.services.PermissionService;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.io.InputStream;
import java.util.List;

import javax.annotation.Resource;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.data.Preference;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class BoxRecordFileDownloadResource extends APIResourceBase {
	
	@Resource private PasswordManager<Integer, Integer, User> passwordManager;
	@Resource private AttributeService attributeService;
	@Resource private AttachmentService attachmentService;
	@Resource private PermissionService permissionService;
	@Resource private AuditService auditService;

	@Post
	public Representation download(Representation entity) throws AppException {			
		// The client's Accept list is replaced with octet-stream alone, so content negotiation
		// picks the raw binary response whatever the client sent.
		List<Preference<MediaType>> accept = getRequest().getClientInfo().getAcceptedMediaTypes();
		accept.clear();
		accept.add(new Preference<>(MediaType.APPLICATION_OCTET_STREAM));
		
		Integer accountId = ResourceUtil.idAttr(getRequest(), "accountId");
		Box record = boxService.loadRecord(accountId);
			
		if (permissionService.getPerms(currentUser(), record).cannotRead()) {
			throw new AccessDeniedException("You do not have permissions to view account '" + record.getName() + "'!");
		}
		
	 	String fileAttr = ResourceUtil.stringAttr(getRequest(), "fileAttr");
		// The access code is read from the request entity, which is why this download is a POST
		// and not a GET.
		AccessCode<User> accessCode = getRequestAccessCode(entity);
		// The file name is itself an encrypted attribute value. It is used both to look up the
		// attachment and as the download file name.
		String fileName = attributeService.getValue(record, fileAttr, accessCode);
	
		AttachmentStream attachment = attachmentService.get(accountId, fileAttr, fileName);
		if (attachment != null) {
			// Decryption uses the IV stored with the attachment and the key of the record's parent
			// box.
			InputStream content = passwordManager.decryptData(
					new EncryptedInputStream(attachment.getIv(), attachment.getInputStream()),
					passwordManager.loadBoxKey(record.getParentId(), accessCode));
			Representation result = new InputRepresentation(content, MediaType.APPLICATION_OCTET_STREAM);
			Disposition disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
			disposition.setFilename(fileName);
			disposition.setSize(attachment.getSize());
			result.setDisposition(disposition);
			
			// The audit entry is written before the response body is streamed to the client.
			auditService.auditDownload(AuditEventSafe.DOWNLOAD_FILE, boxService.get(record.getParentId()), record, fileName);
			return result;
		} 
		// A null attachment, meaning no stored file for this record, attribute and name, ends here
		// as an AppException.
		throw new AppException("Failed to read attachement file!");
	}
}
