package cz.drabevex.securewinbox.kshield;

/**
 * The KShield poll sockets as {@link KShieldAuthManager} sees them.
 */
public final class KShieldWebSocketServer {

	/**
	 * An open poll socket of one client address, woken when the KShield login state of that
	 * address changes.
	 */
	public interface PollEndpoint {

		boolean isActive();

		void signal();
	}

	private KShieldWebSocketServer() {
	}
}
