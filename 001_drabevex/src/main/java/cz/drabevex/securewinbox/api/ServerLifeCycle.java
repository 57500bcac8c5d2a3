/*
 * Spring SmartLifecycle whose default is to start automatically; the asynchronous stop calls
 * stop() and then runs the callback, skipping it when null.
 */
package cz.drabevex.securewinbox.api;

import org.springframework.context.SmartLifecycle;

public interface ServerLifeCycle extends SmartLifecycle {

	@Override
	default boolean isAutoStartup() {

		return true;
	}

	@Override
	default void stop(Runnable callback) {

		stop();
		if (callback != null) {
			callback.run();
		}
	}

}
