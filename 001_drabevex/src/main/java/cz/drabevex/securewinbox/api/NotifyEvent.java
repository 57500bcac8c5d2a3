/*
 * Event named "notify" carrying a message; its target is the user id as text.
 */
package cz.drabevex.securewinbox.api;

public class NotifyEvent extends BaseSecureAnyBoxEvent {

    private final String message;
    public NotifyEvent(Integer userId, String message) {
        // A null userId gives a null target instead of throwing.
        super("notify",userId != null ? userId.toString() : null);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
