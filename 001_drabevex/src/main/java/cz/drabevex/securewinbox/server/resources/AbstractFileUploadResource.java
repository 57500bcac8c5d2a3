package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppGenericException;
import cz.drabevex.securewinbox.ex.MissingParamException;
import cz.drabevex.securewinbox.utils.ResourceUtil;
import cz.drabevex.securewinbox.utils.TextUtil;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for uploading files via HTML form with iframe.
 */
@SuppressWarnings("restriction")
public abstract class AbstractFileUploadResource extends Restlet {
	
	private static final Logger log = LoggerFactory.getLogger(AbstractFileUploadResource.class);
	
	/**
	 * Runs the base Restlet handling first, then fills the response. An AppException from any step
	 * becomes a 400 whose body is the plain-text "err,<message>", because handleError(e) passes no
	 * callback. Other exceptions are not caught here.
	 */
	@Override
	public void handle(Request req, Response resp) {
		super.handle(req, resp);
		try {
			Representation rep = doHandle(req, resp);
			resp.setEntity(rep);
		} catch (AppException e) {
			log.error("error", e);
			resp.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			resp.setEntity(handleError(e));
		}
	}
	
	/**
	 * Parse the FormData, create callback and process file.
	 * 
	 * @param req
	 * @param resp
	 * @return response
	 * @throws AppException
	 */
	protected Representation doHandle(Request req, Response resp) throws AppException {
		Representation entity = req.getEntity();
		if (entity == null) {
			throw new AppException("Missing request entity");
		}
		// Only multipart form data is read. Any other media type, or a form without a "file" part,
		// returns null, so the response gets no entity.
		if (MediaType.MULTIPART_FORM_DATA.equals(entity.getMediaType(), true)) {
			FileUploadHandler handler = createHandler(req);
			String fileName = null;
			String callbackId = null;
			FileItem file = null;
			// If a field name repeats, the last part wins. Parts with other names are ignored.
			for (FileItem fi: handler.parseFileItems(req)) {
				if ("callback".equals(fi.getFieldName())) {
					callbackId = fi.getString();
				} else if ("file".equals(fi.getFieldName())) {
					file = fi;
				} else if ("_file".equals(fi.getFieldName())) {
					fileName = fi.getString();
				}
			}
			if (file != null) {
				return receiveFile(req, resp, handler, file, fileName, callbackId);
			}
		}
		return null;
	}
	
	/**
	 * Receive uploaded file.
	 * 
	 * @param req
	 * @param resp
	 * @param handler
	 * @param fi
	 * @param _fileName
	 * @param callbackId
	 * @return response
	 * @throws AppException
	 */
	protected Representation receiveFile(Request req, Response resp, FileUploadHandler handler, FileItem fi, 
			String _fileName, String callbackId)
			throws AppException {
		
		Representation rep = null;
		
		// The "_file" form field is used only when the uploaded part has a blank file name. Both
		// may be null.
		String fileName = ValueUtil.isNotBlank(fi.getName()) ? fi.getName() : _fileName;
		log.trace("receiving {}", fileName);

		// The "overwrite" query flag defaults to false. It matters only when the handler overrides
		// exists(), because the base exists() always returns false.
		boolean overwrite = ResourceUtil.boolParam(req.getResourceRef(), "overwrite", false);

		Path file = createFilePath(req, fileName);

		if (!overwrite && handler.exists(req, file)) {
			rep = handleExists(file, callbackId);
		} else {
			// Only failures in processFile become a 500 with a script or text reply. An
			// AppException from createFilePath escapes to handle() and becomes a 400 instead.
			try {
				handler.processFile(req, fi, file);
				rep = handleSuccess(callbackId);
			} catch (Exception e) {
				resp.setStatus(Status.SERVER_ERROR_INTERNAL);
				rep = handleError(file, callbackId, e);
			}
		}
		
		return rep;
	}
	
	/**
	 * Create file upload handler.
	 * 
	 * @param req
	 * @return file upload handler
	 * @throws AppException
	 */
	protected abstract FileUploadHandler createHandler(Request req) throws AppException;

	/**
	 * Create path to save uploaded file.
	 * 
	 * @param req
	 * @param fileName
	 * @return file path
	 * @throws AppException
	 */
	protected abstract Path createFilePath(Request req, String fileName) throws AppException;
	
	/**
	 * Create response when file already exists.
	 * 
	 * @param file
	 * @param callbackId
	 * @return response
	 */
	protected Representation handleExists(Path file, String callbackId) {
		return createResponseRepresentation(callbackId, "exists");
	}

	/**
	 * Create response on error.
	 * 
	 * @param e
	 * @return response
	 */
	protected Representation handleError(Exception e) {
		return createResponseRepresentation(null, "err," + e.getMessage());
	}

	/**
	 * Create response on error.
	 * 
	 * @param file
	 * @param callbackId
	 * @param e
	 * @return response
	 */
	protected Representation handleError(Path file, String callbackId, Exception e) {
		return createResponseRepresentation(callbackId, "err," + e.getMessage());
	}

	/**
	 * Create response on success.
	 * 
	 * @param callbackId
	 * @return response
	 */
	protected Representation handleSuccess(String callbackId) {
		return createResponseRepresentation(callbackId, "ok");
	}

	/**
	 * Create response.
	 * 
	 * @param callbackId
	 * @param msg
	 * @return response
	 */
	protected Representation createResponseRepresentation(String callbackId, String msg) {
		Representation rep;
		// With a non-blank callback the reply is an HTML script for the iframe. Otherwise it is
		// the bare message as plain text.
		if (ValueUtil.isNotBlank(callbackId)) {
			rep = createResponseScript(callbackId, msg);
		} else {
			rep = new StringRepresentation(msg, MediaType.TEXT_PLAIN);
		}
		return rep;
	}

	@SuppressWarnings("unchecked")
	public final AccessCode<User> getRequestAccessCode(Request req, User currentUser) throws MissingParamException {
		// The access code comes from the "SAB-Access-Code" request header. This method is declared
		// to throw MissingParamException.
		String accessCode = ResourceUtil.stringHeader(req, "SAB-Access-Code");
		return new AccessCode<User>(currentUser, accessCode);
	}
	
	/**
	 * Create HTTP response with javascript.
	 * 
	 * @param callbackId
	 * @param response
	 * @return response
	 */
	protected Representation createResponseScript(String callbackId, String response) {
		// Both values are escaped before being spliced into single-quoted JS strings and into the
		// JSON text inside them.
		String safeCallbackId = escapeScriptString(callbackId);
		String safeResponse = escapeScriptString(response);
		String jsonCallbackId = safeCallbackId.replace("\\", "\\\\");
		String jsonResponse = safeResponse.replace("\\", "\\\\");
		// This first calls parent[callback]. If that throws, it falls back to posting a JSON
		// message to the referrer origin. The script always reports status 200, even when msg
		// starts with "err,".
		String respStr = "<script>"+
				"(function (ctx, jsonp){ 'use strict';"+
				" var status = '200', statusText = 'OK', response = '"+safeResponse+"';"+
				" try { ctx[jsonp](status, statusText, response); }"+
				" catch (e){ "+
				"  var data = '{\"id\":\""+jsonCallbackId+"\",\"status\":\"200\",\"statusText\":\"OK\",\"response\":\""+jsonResponse+"\"}';" +
				"  try { ctx.postMessage(data, document.referrer); } catch (e){} }"
				+"})(window.parent, '"+safeCallbackId+"');"+
				" </script>";
		return new StringRepresentation(respStr, MediaType.TEXT_HTML);
	}

	/**
	 * Escape characters that could end a JS string literal or the script element.
	 * 
	 * @param value
	 * @return escaped value
	 */
	private static String escapeScriptString(String value) {
		// A null value becomes the text "null".
		String str = String.valueOf(value);
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	protected String stripPath(String filePath) {
		int slash = filePath.lastIndexOf('\\');
		if (slash != -1) {
			return cleanFileName(filePath.substring(slash + 1));
		} else {
			return cleanFileName(filePath);
		}
	}
	
	/**
	 * Each character found in illegalChars is replaced by one '_', so the length is unchanged
	 * before diacritics are stripped.
	 */
	private static String cleanFileName(String badFileName) {
		StringBuilder cleanName = new StringBuilder(badFileName.length());
		for (int i = 0; i< badFileName.length(); i++) {
			int c = (int)badFileName.charAt(i);
			if (Arrays.binarySearch(illegalChars, c) < 0) {
				cleanName.append((char)c);
			} else {
				cleanName.append('_');
			}
		}
		return TextUtil.stripDiacritics(cleanName.toString());
	}
	private final static int[] illegalChars = {34, 60, 62, 124, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 58, 42, 63, 92, 47};
	static {
		// Arrays.binarySearch in cleanFileName needs a sorted array. The table may be listed in
		// any order, but this sort must stay.
		java.util.Arrays.sort(illegalChars);		
	}

	/**
	 * This is an inner, non-static class, so every handler is bound to the resource instance that
	 * created it through createHandler.
	 */
	public abstract class FileUploadHandler {
		
		protected FileUploadHandler() {}
		
		/**
		 * Here is how the file is processed.
		 * 
		 * @param req
		 * @param fi
		 * @param file
		 * @throws Exception
		 */
		public abstract void processFile(Request req, FileItem fi, Path file) throws Exception;
		
		/**
		 * Check whether a file already exists?
		 * 
		 * @param req
		 * @param file
		 * @return file exists
		 */
		public boolean exists(Request req, Path file) {
			// The default reports nothing as existing, so without an override uploads always go
			// through to processFile.
			return false;
		}
		
		public List<FileItem> parseFileItems(Request req) throws AppException {
			// 1/ Create a factory for disk-based file items
			DiskFileItemFactory factory = new DiskFileItemFactory();
			// Items larger than this threshold are written to temporary disk files. Smaller items
			// stay in memory.
			factory.setSizeThreshold(1000240);
			
			return parseFileItems(req, factory);
		}
		
		/**
		 * Parse FileItem Fields by a custom DiskFileItemFactory.
		 * 
		 * @param req
		 * @param factory
		 * @return list of file items
		 * @throws AppGenericException
		 */
		@SuppressWarnings("unchecked")
		protected List<FileItem> parseFileItems(Request req, DiskFileItemFactory factory) throws AppGenericException {
			RestletFileUpload upload = new RestletFileUpload(factory);
			
			List<FileItem> items = null;
			try {
		        // Part headers are decoded as UTF-8 so that non-ASCII file and field names
		        // survive.
		        upload.setHeaderEncoding("UTF-8");
				items = upload.parseRequest(req);
			} catch (FileUploadException e) {
				throw new AppGenericException(e);
			}
			
			return items;
		}
	}
}
