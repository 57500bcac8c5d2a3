/*
 * Resolves a ticket id from the request path into the stored ticket, the agent config it names
 * and, when possible, the station it names, each under its own JSON key. Lookups run in the order
 * ticket, config, station, and each later one uses fields of the ticket, so a missing ticket or
 * config ends the request with a validation error before anything later is read.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.beans.AgentConfig;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Station;
import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.AppValidationException;
import cz.drabevex.securewinbox.services.StationService;
import cz.drabevex.securewinbox.tickets.Ticket;
import cz.drabevex.securewinbox.tickets.TicketService;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import javax.annotation.Resource;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 
 * Retrieve ticket, agent config and station info based on the provided ticketId.
 * 
 */

@Component
@Scope("prototype")
public class TicketInfoResource extends APIResourceBase {

	@Resource
	private TicketService ticketService;
	@Resource
	private SecureConfig secureConfig;
	@Resource
	private StationService stationService;
	
	/**
	 * For specified ticketId returns the ticket, its agent config and, if platform and stationName are set, the station.
	 * 
	 * @throws AppException 
	 */
	@Get
	public Representation ticket() throws AppException {
		
		String ticketId = ResourceUtil.stringAttr(getRequest(), "ticketId");
		Ticket ticket = ticketService.get(ticketId);
		// An unknown id is reported as a validation error, and no "ticket" key is put in that
		// case.
		if (ticket == null) {
			throw new AppValidationException("Invalid ticket");
		}
		putResult("ticket", ticket);
		
		AgentConfig agentConfig = secureConfig.getAgentConfig(ticket.getConfigName());
		if (agentConfig == null) {
			throw new AppValidationException("Invalid Agent configuration");
		}
		putResult("config", agentConfig);
		
		// The station lookup runs only when the ticket names both a platform and a non-blank
		// station name; otherwise the result has no "station" key at all. When it does run, the
		// key is put with whatever the service returns.
		if (ticket.getPlatform() != null && ValueUtil.isNotBlank(ticket.getStationName())) {
			Station station = stationService.getByStationName(ticket.getConfigName(), ticket.getPlatform(), ticket.getStationName());
			putResult("station", station);
		}
			
		
		return jsonResult();
	}
}
