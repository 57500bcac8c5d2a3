package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.app.Message;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.config.enums.AgentPlatform;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.ex.FormValidationException;
import cz.drabevex.securewinbox.tickets.Ticket;
import cz.drabevex.securewinbox.tickets.TicketService;
import cz.drabevex.securewinbox.utils.DateUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.Map;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Options;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Resource for managing tickets.
 */
@Component
@Scope("prototype")
public class TicketsResource extends APIResourceBase {
	
	@Resource
	private TicketService ticketService;
	
	/**
	 * List all tickets.<br>
	 * <br>
	 * <code>GET /api/tickets</code>
	 * 
	 * @return JSON result with field "tickets"
	 */
	@Get
	public Representation tickets() {
		putResult("tickets", ticketService.list());
		return jsonResult();
	}
	
	/**
	 * Save ticket attributes. If id is valid, update existing ticket. 
	 * If id is blank (null or empty string), create new ticket.<br>
	 * <br>
	 * <code>POST|PUT /api/tickets</code>
	 * 
	 * @param entity JSON data
	 * @return JSON result with field "tickets"
	 * @throws AppException when there are no such tickets, form validation error and so on.
	 */
	@Post @Put
	public Representation save(Representation entity) throws AppException {
		Map<String, Object> values = ResourceUtil.parseJSON(entity);
		// A missing, null or empty id means create. A non-string id fails on the cast.
		String id = (String) values.get("id");
		boolean newTicket = ValueUtil.isBlank(id);
		Ticket ticket;
		
		if (newTicket) {
			ticket = ticketService.create();
		} else {
			// This returns null for an unknown id, and convertAndValidate rejects that.
			ticket = ticketService.get(id);
		}
		
		convertAndValidate(ticket, values, newTicket);
		// Reached only when validation threw nothing, so invalid input is never saved.
		ticketService.save(ticket);
		
		putResult("tickets", ticketService.list());
		if (newTicket) {
			this.messages.addSuccess(Localized.msg("m:tickets.create.success", ticket.getId()));
		} else {
			this.messages.addSuccess(Localized.msg("m:tickets.save.success", ticket.getId()));
		}
		
		return jsonResult();
	}
	
	/**
	 * Creates new empty ticket.<br>
	 * <br>
	 * <code>OPTIONS /api/tickets</code>
	 *  
	 * @return JSON result with field "ticket"
	 */
	@Options
	public Representation newTicket() {
		// Returns an empty template for the form. Nothing is saved here.
		Ticket ticket = ticketService.create();
		putResult("ticket", ticket);
		return jsonResult();
	}
	
	/**
	 * Delete ticket by id.<br>
	 * <br>
	 * <code>DELETE /api/tickets/{ticketId}</code>
	 * 
	 * @return JSON result with field "tickets"
	 */
	@Delete
	public Representation deleteTicket() throws AppException {
		String ticketId = ResourceUtil.stringAttr(getRequest(), "ticketId");
		ticketService.delete(ticketId);
		// The whole list is returned after the delete so the UI can refresh.
		putResult("tickets", ticketService.list());
		messages.addSuccess(Localized.msg("m:tickets.delete.success", ticketId));
		return jsonResult();
	}
	
	/**
	 * Convert data from JSON values and validate them.
	 * 
	 * @throws AppException 
	 */
	private void convertAndValidate(Ticket ticket, Map<String, Object> values, boolean newTicket) throws AppException {
		
		// This runs before any setter, so an unknown id fails here instead of dereferencing null.
		if (!newTicket && ticket == null)
			throw new AppValidationException("Save failed ticket ID must exist.");
		
		ticket.setConfigName(ResourceUtil.stringAttr(values, "configName"));
		ticket.setPlatform(ResourceUtil.optionalEnumAttr(values, "platform", AgentPlatform.class));
		// The optional text fields default to an empty string. Platform may stay null.
		ticket.setStationName(ResourceUtil.stringAttr(values, "stationName", ""));
		ticket.setUserName(ResourceUtil.stringAttr(values, "userName", ""));
		ticket.setDescription(ResourceUtil.stringAttr(values, "description", ""));
		ticket.setValidFrom(JsonUtils.parseDate((String) values.get("validFrom")));
		ticket.setValidUntil(JsonUtils.parseDate((String) values.get("validUntil")));
		
		// do validation
		if (ValueUtil.isBlank(ticket.getConfigName())) {
			this.messages.addError("configName", "m:cfg.err.valuemissing");
		}
		if (ticket.getValidFrom() == null) {
			this.messages.addError("validFrom", "m:cfg.err.valuemissing");
		}
		if (ticket.getValidUntil() == null) {
			this.messages.addError("validUntil", "m:cfg.err.valuemissing");
		}
		if (DateUtil.isNotBefore(ticket.getValidFrom(), ticket.getValidUntil())) {
			this.messages.addError("validUntil", "m:tickets.validuntil.error");
		}
		
		// A single throw comes after every check, so each field error gets its message first.
		if (messages.contains(Message.Severity.ERROR)) {
			throw new FormValidationException();
		}
	}
}
