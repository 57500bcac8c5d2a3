package cz.drabevex.securewinbox.server.ws;

import cz.drabevex.securewinbox.api.SecureAnyBoxEvent;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Hands events to the connected browsers: an event with a target goes to the connections of that
 * user (by id), one without a target to every connection. The event is sent as JSON.
 */
public class SecureAnyBoxEventsManager {

	private static final Logger log = LoggerFactory.getLogger(SecureAnyBoxEventsManager.class);

	private final ObjectMapper mapper = new ObjectMapper();
	private final Set<SecureAnyBoxEventsEndpoint> endpoints = ConcurrentHashMap.newKeySet();

	public void register(SecureAnyBoxEventsEndpoint endpoint) {
		endpoints.add(endpoint);
	}

	public void unregister(SecureAnyBoxEventsEndpoint endpoint) {
		endpoints.remove(endpoint);
	}

	public void fire(SecureAnyBoxEvent event) {
		String json;
		try {
			json = mapper.writeValueAsString(event);
		} catch (JsonProcessingException e) {
			log.error("failed to serialize event '" + event.getName() + "'", e);
			return;
		}
		String target = event.getTarget();
		for (SecureAnyBoxEventsEndpoint endpoint : endpoints) {
			if (target == null || target.equals(String.valueOf(endpoint.getUserId()))) {
				endpoint.send(json);
			}
		}
	}
}
