package cz.drabevex.libs.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the current admin notifications by id and hands each new one to
 * {@link #sendAdminMessage(String, String)}.
 */
public abstract class AbstractAdminNotificationService implements AdminNotificationService {

	/** The current notifications' texts by id. */
	protected final Map<String, String> adminNotifications = new ConcurrentHashMap<>();

	@Override
	public void sendAdminNotification(String id, String subject, String text) {
		adminNotifications.put(id, text);
		sendAdminMessage(subject, text);
	}

	public abstract void sendAdminMessage(String subjectText, String bodyText);
}
