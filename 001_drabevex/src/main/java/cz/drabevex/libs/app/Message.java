package cz.drabevex.libs.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One message for the user: its severity, a code, the form keys it refers to and its text. The text
 * may be a message key with the prefix "m:", translated where the message is shown; {@link #t}
 * gives a translation key with arguments of its own.
 */
public class Message {

	public enum Severity {
		INFO, SUCCESS, WARNING, ERROR
	}

	private final Severity severity;
	private final int code;
	private final List<String> keys = new ArrayList<>();
	private final String message;
	private String translationKey;
	private Object[] translationArgs;

	public Message(Severity severity, int code, String key, String message) {
		this.severity = severity;
		this.code = code;
		if (key != null) {
			keys.add(key);
		}
		this.message = message;
	}

	public Severity getSeverity() {
		return severity;
	}

	public int getCode() {
		return code;
	}

	/** The first key the message refers to, or null. */
	public String getKey() {
		return keys.isEmpty() ? null : keys.get(0);
	}

	public List<String> getKeys() {
		return keys;
	}

	public String getMessage() {
		return message;
	}

	public String getTranslationKey() {
		return translationKey;
	}

	public Object[] getTranslationArgs() {
		return translationArgs;
	}

	/** Adds one more key (form field) the message refers to. */
	public Message addKey(String key) {
		if (key != null && !keys.contains(key)) {
			keys.add(key);
		}
		return this;
	}

	/** Sets the translation key and its arguments. */
	public Message t(String key, Object... args) {
		this.translationKey = key;
		this.translationArgs = args;
		return this;
	}

	@Override
	public String toString() {
		return severity + (keys.isEmpty() ? "" : " " + keys) + ": " + message;
	}

	Message copyWithKey(String key) {
		Message m = new Message(severity, code, null, message);
		m.keys.addAll(keys);
		m.addKey(key);
		m.translationKey = translationKey;
		m.translationArgs = translationArgs == null ? null : Arrays.copyOf(translationArgs, translationArgs.length);
		return m;
	}
}
