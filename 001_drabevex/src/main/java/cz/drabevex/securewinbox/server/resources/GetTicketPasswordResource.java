/*
 * Checks a station ticket against the current date and the requesting station, platform and user,
 * then answers with a user name and generated password as a comma-separated plain-text body. The
 * ticket is found by the "ticket" query parameter. Each rejection is audited and answered with a
 * "500," or "501," code plus a message key. A success is audited as ticket use before the password
 * is generated.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.logging.AuditEventSAB;
import cz.drabevex.securewinbox.api.SecureConfig;
import cz.drabevex.securewinbox.beans.AgentConfig;
import cz.drabevex.securewinbox.config.enums.AgentPlatform;
import cz.drabevex.securewinbox.config.enums.PasswordTarget;
import cz.drabevex.securewinbox.ex.InvalidParamException;
import cz.drabevex.securewinbox.passwords.AdminPasswordGeneratorService;
import cz.drabevex.securewinbox.services.AuditService;
import cz.drabevex.securewinbox.tickets.Ticket;
import cz.drabevex.securewinbox.tickets.TicketService;
import cz.drabevex.securewinbox.utils.DateUtil;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.util.Calendar;

import javax.annotation.Resource;

import org.restlet.data.Reference;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * returns user name and password for a valid station ticket (response type = "OK")
 */
@Component
@Scope("prototype")
public class GetTicketPasswordResource extends ServerResourceBase {

	private static final Logger log = LoggerFactory.getLogger(GetTicketPasswordResource.class);

	@Resource
	private AdminPasswordGeneratorService passwordService;
	@Resource
	private TicketService ticketService;
	@Resource
	private SecureConfig secureConfig;
	@Resource
	private AuditService auditService;

	@Get
	public Representation cmd(Representation entity) throws InvalidParamException {
		String body;
		// Without initialized secure config no parameter or ticket is read, and the 501 answer is
		// returned.
		if (!secureConfig.isInitialized()) {
			body = "501,m:tickets.not.configured";
		} else {
			// station name, platform and user requesting the password
			String stationName = ResourceUtil.stringParam(getReference(), "station");
			AgentPlatform platform = ResourceUtil.enumParam(getReference(), "platform", AgentPlatform.WINDOWS);
			String userName = ResourceUtil.stringParam(getReference(), "user", "");

			final String ticketID = ResourceUtil.stringParam(getReference(), "ticket");
			final Calendar date = DateUtil.calendar(); // current date
			// A null ticket means an unknown ID and leads to the INVALID_TICKET audit at the end.
			final Ticket ticket = ticketService.get(ticketID);
			if (ticket != null) {
				if (log.isDebugEnabled()) {
					log.debug("requesting ticket password: configName={}, platform={}, stationName={}, date={}", ticket.getConfigName(), platform, stationName, ResourceUtil.stringParam(getReference(), "date", ""));
				}
				String ticketDesc = "ticket '" + ticket.getDescription() + '"';
				// The checks run in this order, and the first failing one decides the answer: date
				// range, platform, station, user.
				if (!ticketService.isTicketDateValid(ticket, date)) {
					auditService.audit(AuditEventSAB.REQUESTED_DATE_IS_OUT_OF_TICKET_RANGE, (AgentConfig) null, ticketDesc, stationName, DateUtil.printDate(date));
					body = "500,m:tickets.invalid.ticket";
				} else if (ticket.getPlatform() != null && ticket.getPlatform() != platform) {
					auditService.audit(AuditEventSAB.REQUESTED_PLATFORM_IS_DENIED, (AgentConfig) null, ticketDesc, platform);
					body = "500,m:tickets.invalid.ticket.platform";
				} else if (ValueUtil.isNotBlank(ticket.getStationName()) && !ticket.getStationName().equalsIgnoreCase(stationName)) {
					auditService.audit(AuditEventSAB.REQUESTED_STATION_IS_DENIED, (AgentConfig) null, ticketDesc, stationName);
					body = "500,m:tickets.invalid.ticket.station";
				} else if (ValueUtil.isNotBlank(ticket.getUserName()) && !ticket.getUserName().equalsIgnoreCase(userName)) {
					auditService.audit(AuditEventSAB.REQUESTED_USER_IS_DENIED, (AgentConfig) null, ticketDesc, userName);
					body = "500,m:tickets.invalid.ticket.user";
				} else {
					String configName = ticket.getConfigName();
					AgentConfig sc = secureConfig.getAgentConfig(configName);
					auditService.audit(AuditEventSAB.USE_STATION_TICKET, sc, ticketDesc, stationName, DateUtil.printDate(date));
					// The same Calendar that passed the validity check is used here, so the
					// password is generated for the date that was validated.
					String password = passwordService.getPasswordFor(date, stationName, userName, sc, platform);
					String user;
					// Target USER returns the configured admin user name for the platform; any
					// other target returns the requester's own user name.
					if (sc.getPasswordTarget(platform) == PasswordTarget.USER) {
						user = sc.getAdminUserName(platform);
					} else {
						user = userName;
					}
					// Both values are URL-encoded, so a comma inside a name or password becomes
					// "%2C" and cannot break the three-field "OK,user,password" body.
					body = "OK," + Reference.encode(user) + "," + Reference.encode(password);
				}
			} else {
				auditService.audit(AuditEventSAB.INVALID_TICKET, (AgentConfig) null, ticketID, stationName, DateUtil.printDate(date));
				body = "500,m:tickets.invalid.ticket.id";
			}
		}
		return new StringRepresentation(body);
	}

}
