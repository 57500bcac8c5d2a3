/*
 * Handles file uploads into a record's attribute, encrypting spooled upload data and the written
 * file with the key of the record's parent box. createHandler builds an
 * EncryptedDiskFileItemFactory for the request, and the inner handler parses the multipart items
 * with it. For each file, processFile checks permissions and hands the item to attachmentService
 * with the box key. Its dependencies come through the constructor, except permissionService, which
 * is field-injected.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.beans.Permissions;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.server.fileupload.EncryptedDiskFileItemFactory;
import cz.drabevex.securewinbox.server.resources.AbstractFileUploadResource;
import cz.drabevex.securewinbox.services.AttachmentService;
import cz.drabevex.securewinbox.services.BoxService;
import cz.drabevex.securewinbox.services.PermissionService;
import cz.drabevex.securewinbox.services.UserContext;
import cz.drabevex.securewinbox.services.UserService;
import cz.drabevex.securewinbox.utils.FileUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.fileupload.FileItem;
import org.restlet.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoxRecordFileUploadResource extends AbstractFileUploadResource {
	protected static final Logger log = LoggerFactory.getLogger(BoxRecordFileUploadResource.class);
	protected final BoxService boxService;
	protected final AttachmentService attachmentService;
	protected final UserService userService;
	protected final PasswordManager<Integer, Integer, User> passwordManager;
	
	@Resource protected PermissionService permissionService;
	
	public BoxRecordFileUploadResource(PasswordManager<Integer, Integer, User> passwordManager, BoxService boxService, AttachmentService attachmentService, UserService userService) {
		this.passwordManager = passwordManager;
		this.boxService = boxService;
		this.attachmentService = attachmentService;
		this.userService = userService;
	}
	
	@Override
	protected FileUploadHandler createHandler(Request req) throws AppException {
		// createHandler loads the record only to find its parent box, and resolves the access code
		// before any part of the upload is parsed.
		Integer accountId = ResourceUtil.idAttr(req, "accountId");		
		Box record = boxService.loadRecord(accountId);
		AccessCode<User> accessCode = getRequestAccessCode(req, UserContext.currentUser());
		EncryptedDiskFileItemFactory factory = new EncryptedDiskFileItemFactory(passwordManager, record.getParentId(), accessCode);
		// This threshold goes to the file-item factory, which keeps items up to that many bytes in
		// memory and spools larger ones to disk.
		factory.setSizeThreshold(1000240);
		return new BoxRecordFileUploadHandler(factory);
	}

	@Override
	protected Path createFilePath(Request req, String name) throws AppException {
		// The path is built only from the name after stripPath, so no directory part that the
		// request carried is used.
		return Paths.get(stripPath(name));
	}
	
	/**
	 * The handler keeps the factory from createHandler so that parsing uses the same box key and
	 * access code.
	 */
	class BoxRecordFileUploadHandler extends FileUploadHandler {
		final EncryptedDiskFileItemFactory factory;
		
		BoxRecordFileUploadHandler(EncryptedDiskFileItemFactory factory) {
			this.factory = factory;
		}
		
		@Override
		public List<FileItem> parseFileItems(Request req) throws AppException {
			return parseFileItems(req, factory);
		}

		@Override
		public void processFile(Request req, FileItem fi, Path file) throws Exception {
			log.debug("writing to file: {}", file);
			User currentUser = UserContext.currentUser();
			
			Integer recordId = ResourceUtil.idAttr(req, "accountId");
			// The record is loaded again here by the same accountId route attribute. Permissions
			// are checked per file, not in createHandler.
			Box record = boxService.loadRecord(recordId);
			
			Permissions perms = permissionService.getPerms(currentUser, record);
			// The upload is denied only when the user has neither create nor modify permission.
			// Either one is enough.
			if (perms.cannotCreate() && perms.cannotModify()) { 
				throw new AccessDeniedException("You do not have permissions to upload file to '" + record.getName() + "'!");
			}
			String fileAttr = ResourceUtil.stringAttr(req, "fileAttr");
			AccessCode<User> accessCode = getRequestAccessCode(req, currentUser);
			String fileName = resolveFileName(fi, file);
			
			// The box key is loaded again for each file and passed to writeFile along with the
			// resolved file name.
			attachmentService.writeFile(record, fileAttr, fi, fileName, passwordManager.loadBoxKey(record.getParentId(), accessCode));
		}
		
		private String resolveFileName(FileItem fi, Path file) {
			// The client's file name is used when it is not blank. Otherwise the name is taken
			// from the path built by createFilePath.
			return ValueUtil.isNotBlank(fi.getName()) ? fi.getName() : FileUtil.getFileName(file);
		}
	}

}
