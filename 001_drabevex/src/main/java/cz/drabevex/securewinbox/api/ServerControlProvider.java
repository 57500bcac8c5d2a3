package cz.drabevex.securewinbox.api;

/**
 * The reason stored by setRestartReason is read back with getRestartReason. isMarkedForRestart
 * reports whether a restart is pending.
 */
public interface ServerControlProvider {

	/**
	 * @return Vrati jednoznacne id pro aktualni instalaci.
	 */
	public String getInstID();

	/**
	 * @return Vrati jednoznacne id pro aktualni context.
	 */
	public String getContextID();

	/**
	 * Zastavi vsechny komponenty a spusti je znovu.
	 * 
	 */
	public void restart();

	/**
	 * Zastavi vsechny komponenty a spusti je znovu.
	 * 
	 */
	public void softRestart();

	/**
	 * Nastavi duvod pro restart
	 * 
	 * @param ex duvod restartu
	 */
	public void setRestartReason(Exception ex);

	/**
	 * Vraci duvod pro restart
	 * 
	 */
	public Exception getRestartReason();

	/**
	 * @return Vraci true pokud server nebezi.
	 */
	public boolean isNotRunning();

	/**
	 * @return true pokud je aplikace oznacena k restartu.
	 */
	public boolean isMarkedForRestart();

}
