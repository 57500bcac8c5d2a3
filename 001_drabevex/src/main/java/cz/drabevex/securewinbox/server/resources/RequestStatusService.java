/*
 * Turns exceptions thrown while handling a request into Restlet statuses and builds the error
 * response in the format the request's media type asks for: a Jackson JSON body for API clients, a
 * FreeMarker page for HTML, and plain text otherwise. toStatus strips wrapper exceptions down to
 * their cause and chooses a status by exception type. toRepresentation then combines that status
 * with any Messages already collected to build the body. The nested ExceptionMessage,
 * ExceptionInfo and ErrorResponse types are the beans that are serialised to JSON or handed to
 * templates.
 */
package cz.drabevex.securewinbox.server.resources;

import com.fasterxml.jackson.core.JsonProcessingException;

import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConfigInvalidException;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.freemarker.CompositeTemplateModel;
import cz.drabevex.libs.restlet.LocaleProvider;
import cz.drabevex.libs.restlet.PageModelProvider;
import cz.drabevex.libs.restlet.RequestUtils;
import cz.drabevex.passwords.core.ex.PasswordsValidationException;
import cz.drabevex.securewinbox.db.TransactionException;
import cz.drabevex.securewinbox.ex.AccessDeniedException;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppNestedException;
import cz.drabevex.securewinbox.ex.AppRuntimeException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.FormValidationException;
import cz.drabevex.securewinbox.ex.ObsoleteApiException;
import cz.drabevex.securewinbox.ex.RecordNotFoundException;
import cz.drabevex.securewinbox.ex.ResourceNotAvailableException;
import cz.drabevex.securewinbox.server.filter.RequestStatusFilter;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateHashModel;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.annotation.Resource;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.ext.freemarker.TemplateRepresentation;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.EmptyRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.ResourceException;
import org.restlet.service.StatusService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * A service which translates exceptions to status and formats its responses.
 */
public class RequestStatusService extends StatusService
{
	/**
	 * FreeMarker configuration that errorPage loads error.ftl and api_error.ftl from.
	 */
	@Resource
	private Configuration freemarkerConfig;
	@Resource
	private LocaleProvider localeProvider;
	/**
	 * Base model that each error page wraps in a CompositeTemplateModel before adding its own
	 * keys.
	 */
	@Resource
	private TemplateHashModel appDataModel;

	@Override
	public RequestStatusFilter createInboundFilter(Context context)
	{
		// Hands this service to the filter it creates for inbound requests.
		return new RequestStatusFilter(context, this);
	}

	@Override
	public Status toStatus(Throwable throwable, Request request, Response response)
	{
		// Wrappers are removed recursively, so the status reflects the innermost cause. For
		// example, a ResourceException wrapping an AppNestedException wrapping a
		// RecordNotFoundException yields 404. A wrapper with no cause passes null on, which ends
		// up as 500 with a null reason.
		if (throwable instanceof ResourceException || throwable instanceof AppNestedException
				|| throwable instanceof TransactionException) {
			return toStatus(throwable.getCause(), request, response);
		}

		Status status = resolveErrorStatus(throwable);
		// The throwable is kept on the status so toRepresentation can read it back with
		// getThrowable.
		return new Status(status, throwable, statusReason(throwable));
	}

	private String statusReason(Throwable throwable)
	{
		// The reason holds only the class name, for example "exception caught:
		// java.lang.IllegalStateException", and never the exception's message.
		return throwable != null ? "exception caught: " + throwable.getClass().getName() : null;
	}

	public Status toStatus(Throwable throwable, org.restlet.resource.Resource resource)
	{
		// A null resource gives a null request and response, and toStatus never dereferences
		// either of them.
		return toStatus(throwable, resource == null ? null : resource.getRequest(),
				resource == null ? null : resource.getResponse());
	}

	@Override
	public Representation toRepresentation(Status status, Request request, Response response)
	{
		// Starts from an empty Messages; callers that already collected messages use the
		// four-argument overload.
		return toRepresentation(status, request, response, new Messages());
	}

	public Representation toRepresentation(Status status, Request request, Response response,
			Messages messages)
	{
		Throwable throwable = status.getThrowable();

		// Read once; it drives both the message handling below and the choice of body format.
		MediaType mediaType = ResourceUtil.getMediaType(request);

		if (throwable != null) {
			// If a form validation error arrives after ERROR messages were already collected,
			// those messages are kept as they are and only logged at debug. Any other throwable
			// adds one ExceptionMessage built from it.
			if (shouldResolveError(throwable, messages)) {
				String message = resolveErrorMessage(throwable);
				String subject = resolveErrorSubject(throwable);
				messages.add(new ExceptionMessage(subject, message, throwable));
				logException(status, throwable);
			} else if (log.isDebugEnabled()) {
				for (Message message : messages.getMessages()) {
					log.debug("err: " + message.getMessage());
				}
			}
		} else {
			// When there is no throwable, a See Other on a JSON request becomes a 404: the
			// Location is cleared and an error message is added.
			if (MediaType.APPLICATION_JSON.isCompatible(mediaType)
					&& status.equals(Status.REDIRECTION_SEE_OTHER)) {
				// in case of REST API, redirection is unsupported
				response.setLocationRef((Reference) null);
				response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				messages.addError("Unsupported API request");
			} else {
				// For any other status, its description becomes the only error text.
				messages.addError(status.getDescription());
			}
		}
		Representation entity;
		if (MediaType.APPLICATION_JSON.isCompatible(mediaType)) {
			entity = jsonEntity(status.getThrowable(), messages);
		} else if (MediaType.TEXT_HTML.isCompatible(mediaType)) {
			// A request that already targets /static/error.page is not rendered through a template
			// again. It gets a 500 and a See Other to the static error.html with an empty body.
			if (request.getResourceRef().getRemainingPart().startsWith("/static/error.page")) {
				response.setStatus(Status.SERVER_ERROR_INTERNAL, "Fatal server error");
				response.redirectSeeOther(RequestUtils.getRootPath(request) + "/static/error.html");
				return new EmptyRepresentation();
			} else {
				entity = errorPage(status, messages, request, response);
			}
		} else {
			entity = defaultEntity(status.getThrowable());
		}
		return entity;
	}

	private boolean shouldResolveError(Throwable throwable, Messages messages)
	{
		// Returns false only for a FormValidationException when messages already hold an ERROR. A
		// form exception with an empty list is still resolved.
		return !isFormValidation(throwable) || !messages.contains(Message.Severity.ERROR);
	}

	/**
	 * Marker added to server-error logs whose throwable isRuntimeException classes as a runtime
	 * error.
	 */
	private static final Marker USER_ERROR = MarkerFactory.getMarker("USER_ERROR");

	private void logException(Status status, Throwable ex)
	{
		// Client errors log at debug with the stack trace. Server errors log at warn, with the
		// full stack trace only when debug is on or the exception is not an app exception;
		// otherwise only the resolved message is logged.
		if (status.isClientError()) {
			log.debug("client error: {}", ex.getMessage(), ex);
		} else {
			Marker ue = isRuntimeException(ex) ? USER_ERROR : null;
			if (log.isDebugEnabled() || !isAppException(ex)) {
				log.warn(ue, "server error", ex);
			} else {
				log.warn(ue, "server error: " + resolveErrorMessage(ex));
			}
		}
	}

	private String resolveErrorMessage(Throwable throwable)
	{
		String message;
		if (isAppException(throwable)) {
			// App exceptions show their localized text. Anything else shows only its simple class
			// name, for example "Unexpected server error: NullPointerException".
			message = throwable.getLocalizedMessage();
		} else {
			message = String.format("Unexpected server error: %s", throwable.getClass()
					.getSimpleName());
		}
		return message;
	}

	private static boolean isAppException(Throwable t)
	{
		// This set is not the complement of isRuntimeException. AppRuntimeException and
		// ConfigInvalidException count here but not there, and PasswordsValidationException counts
		// there but not here.
		return t instanceof AppException || t instanceof AppRuntimeException
				|| t instanceof ConfigValueException || t instanceof ConfigInvalidException;
	}

	private static boolean isFormValidation(Throwable throwable)
	{
		return throwable instanceof FormValidationException;
	}

	static boolean isRuntimeException(Throwable t)
	{
		boolean appException = t instanceof AppException || t instanceof PasswordsValidationException
				|| t instanceof ConfigValueException;
		// Null gives false. Any other throwable outside the three listed types counts as runtime,
		// which decides both the USER_ERROR marker and whether an ExceptionMessage carries
		// exception details.
		return t != null && !appException;
	}

	private Representation defaultEntity(Throwable t)
	{
		// Used for media types other than JSON and HTML: the resolved message as text, or an empty
		// body when there is no throwable.
		return t != null ? new StringRepresentation(resolveErrorMessage(t))
				: new EmptyRepresentation();
	}

	private Representation jsonEntity(Throwable t, Messages messages)
	{
		// Jackson serialises through the public getters, so the JSON holds "msg" and "exception"
		// keys.
		return new JacksonRepresentation<ErrorResponse>(new ErrorResponse(messages, t));
	}

	private Representation errorPage(Status status, Messages messages, Request request,
			Response response)
	{
		try {
			// errorMessages and the page model values are put into the composite's own model on
			// top of appDataModel.
			CompositeTemplateModel model = new CompositeTemplateModel(appDataModel);

			Locale locale = localeProvider.getCurrentLocale();

			PageModelProvider pageModel = new PageModelProvider(".ftl", "", localeProvider);
			pageModel.provide(request, response, model.getModel());

			model.getModel().put("errorMessages", messages.getMessages());

			// The remaining path without its query, so a query string cannot change the .page
			// check below.
			String url = request.getResourceRef().getRemainingPart(false, false);

			final Template pageTemplate;

			// Page requests such as /static/stations.page get error.ftl; every other URL gets
			// api_error.ftl.
			if (url.endsWith(".page")) {
				pageTemplate = freemarkerConfig.getTemplate("error.ftl", locale, "utf-8");
			} else {
				pageTemplate = freemarkerConfig.getTemplate("api_error.ftl", locale, "utf-8");
			}

			return new TemplateRepresentation(pageTemplate, model, MediaType.TEXT_HTML);
		} catch (IOException e) {
			// If a template cannot be loaded, the method falls through to Restlet's default status
			// representation.
			log.error("failed to read error.ftl", e);
		}

		return super.toRepresentation(status, request, response);
	}

	private Status resolveErrorStatus(Throwable throwable)
	{
		Status status;
		// Checks run in order and the first match wins, so the AppException branch only catches
		// types not matched above it.
		if (throwable instanceof AccessDeniedException) {
			status = Status.CLIENT_ERROR_FORBIDDEN;
		} else if (throwable instanceof RecordNotFoundException) {
			status = Status.CLIENT_ERROR_NOT_FOUND;
		} else if (throwable instanceof ResourceNotAvailableException) {
			status = Status.CLIENT_ERROR_GONE;
		} else if (throwable instanceof ConfigValueException
				|| throwable instanceof AppValidationException) {
			// Both invalid configuration values and validation failures map to 422.
			status = Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY;
		} else if (throwable instanceof ObsoleteApiException) {
			status = Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY;
		} else if (throwable instanceof AppException
				|| throwable instanceof JsonProcessingException) {
			// Other app exceptions and unreadable JSON map to 400. Everything else, including
			// null, maps to 500.
			status = Status.CLIENT_ERROR_BAD_REQUEST;
		} else {
			status = Status.SERVER_ERROR_INTERNAL;
		}
		return status;
	}

	private String resolveErrorSubject(Throwable throwable)
	{
		String subject;
		if (throwable instanceof AppException) {
			subject = ((AppException) throwable).getSubject();
		} else if (throwable instanceof AppRuntimeException) {
			subject = ((AppRuntimeException) throwable).getSubject();
		} else if (throwable instanceof ConfigValueException) {
			// Configuration errors use the config key as the message subject.
			subject = ((ConfigValueException) throwable).getKey();
		} else {
			subject = null;
		}
		return subject;
	}

	public static class ExceptionMessage extends Message
	{
		final ExceptionInfo exception;

		ExceptionMessage(String subject, String message, Throwable t)
		{
			super(Severity.ERROR, 0, subject, message);
			// Severity ERROR with code 0. Exception details are attached only for runtime errors;
			// app exceptions rely on their message alone.
			this.exception = isRuntimeException(t) ? new ExceptionInfo(t) : null;
		}

		public ExceptionInfo getException()
		{
			return exception;
		}
	}

	public static class ExceptionInfo
	{
		final Throwable ex;

		ExceptionInfo(Throwable t)
		{
			this.ex = t;
		}

		public String getMessage()
		{
			return ex.getMessage();
		}

		public String getName()
		{
			return ex.getClass().getName();
		}

		public ExceptionInfo getRootCause()
		{
			// Walks to the deepest cause, so a chain A→B→C returns info for C. Returns null, not
			// this exception, when ex has no cause.
			Throwable cause = ex.getCause();

			if (cause != null) {
				while (cause.getCause() != null) {
					cause = cause.getCause();
				}

				return new ExceptionInfo(cause);
			}

			return null;
		}
	}

	public static class ErrorResponse
	{
		final Messages messages;
		final ExceptionInfo exception;

		ErrorResponse(Messages msgs, Throwable t)
		{
			this.messages = msgs;
			// Unlike ExceptionMessage, any non-null throwable is exposed here, including app
			// exceptions.
			this.exception = t != null ? new ExceptionInfo(t) : null;
		}

		public List<Message> getMsg()
		{
			return messages.getMessages();
		}

		public ExceptionInfo getException()
		{
			return exception;
		}
	}

	private static final Logger log = LoggerFactory.getLogger(RequestStatusService.class);
}
