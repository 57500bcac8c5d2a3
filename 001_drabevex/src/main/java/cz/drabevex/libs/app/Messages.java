package cz.drabevex.libs.app;

import java.util.ArrayList;
import java.util.List;

import cz.drabevex.libs.app.Message.Severity;

/**
 * The messages collected while a request, a validation or a check runs, in the order they came.
 */
public class Messages {

	private final List<Message> messages = new ArrayList<>();

	public List<Message> getMessages() {
		return messages;
	}

	public Message add(Message message) {
		messages.add(message);
		return message;
	}

	/** Adds all messages of another collection. */
	public void add(Messages other) {
		messages.addAll(other.getMessages());
	}

	/** Adds all messages of another collection, each also referring to the given key. */
	public void add(Messages other, String key) {
		for (Message m : other.getMessages()) {
			messages.add(m.copyWithKey(key));
		}
	}

	public boolean contains(Severity severity) {
		for (Message m : messages) {
			if (m.getSeverity() == severity) {
				return true;
			}
		}
		return false;
	}

	public Message addError(String message) {
		return addError(null, message);
	}

	public Message addError(String key, String message) {
		return add(new Message(Severity.ERROR, 0, key, message));
	}

	public Message addWarning(String message) {
		return addWarning(null, message);
	}

	public Message addWarning(String key, String message) {
		return add(new Message(Severity.WARNING, 0, key, message));
	}

	public Message addInfo(String message) {
		return addInfo(null, message);
	}

	public Message addInfo(String key, String message) {
		return add(new Message(Severity.INFO, 0, key, message));
	}

	public Message addSuccess(String message) {
		return addSuccess(null, message);
	}

	public Message addSuccess(String key, String message) {
		return add(new Message(Severity.SUCCESS, 0, key, message));
	}

	@Override
	public String toString() {
		return messages.toString();
	}
}
