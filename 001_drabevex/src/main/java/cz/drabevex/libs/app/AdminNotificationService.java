package cz.drabevex.libs.app;

/**
 * Tells the administrators about a problem. A notification is kept under its id; a later one with
 * the same id replaces it.
 */
public interface AdminNotificationService {

	void sendAdminNotification(String id, String subject, String text);
}
