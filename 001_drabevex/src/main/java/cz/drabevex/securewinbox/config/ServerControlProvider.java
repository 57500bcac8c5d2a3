/*
 * Contract with an ID getter, a restart call, an Exception setter and getter, and two boolean
 * status checks.
 */
package cz.drabevex.securewinbox.config;

public interface ServerControlProvider {

    String getInstID();

    void restart();

    void setRestartReason(Exception ex);

    Exception getRestartReason();

    boolean isNotRunning();

    boolean isMarkedForRestart();
}
