/*
 * Event with a name and a target, both set once in the constructor; the final getters stop
 * subclasses from changing them.
 */
package cz.drabevex.securewinbox.api;

public class BaseSecureAnyBoxEvent implements SecureAnyBoxEvent {

	private final String name;

	private final String target;

	public BaseSecureAnyBoxEvent(String name, String target) {
		super();
		this.name = name;
		this.target = target;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final String getTarget() {
		return target;
	}

}
