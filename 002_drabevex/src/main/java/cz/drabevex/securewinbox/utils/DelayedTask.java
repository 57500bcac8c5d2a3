package cz.drabevex.securewinbox.utils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Naplanuje vykonani tasku s danym zpozdenim. Naplanovanou praci lze planovat
 * znovu nez se provede.
 *
 */
public class DelayedTask {
	private final Object planLock = new Object();
	private final Logger log;
	private ScheduledExecutorService scheduler;
	private Runnable task;
	private String name;
	private long delay;
	private long maxDelay;
	private TimeUnit timeUnit;
	
	ScheduledFuture<?> plannedTask;
	
	public DelayedTask(ScheduledExecutorService scheduler, Runnable task, String name,
			long delay, long maxDelay, TimeUnit timeUnit, Logger log) {
		this.scheduler = scheduler;
		this.task = task;
		this.name = name;
		this.delay = delay;
		this.maxDelay = maxDelay;
		this.timeUnit = timeUnit;
		this.log = log;
	}
	
	/**
	 * Naplanuje vykonani tasku s danym zpozdenim. Volat lze vicekrat.
	 * Pokud je uloha jiz naplanovana se zbyvajicim zpozdenim do maxDelay, ponecha se;
	 * jinak se puvodni planovani zrusi a uloha se naplanuje znovu.
	 */
	public void plan() {
		synchronized (planLock) {
			boolean skip = false;

			// existuje nastavena nejaka planovana uloha?
			if (plannedTask != null) {
				if (!plannedTask.isDone() && (plannedTask.getDelay(timeUnit) <= maxDelay) && (plannedTask.getDelay(timeUnit) > 0)) {
					// je delay mensi nez danny, jdi dal a nechme to
					// dopadnout podle toho co bylo planovano

					if (log.isTraceEnabled())
						log.trace(name + ": already scheduled in: " + plannedTask.getDelay(timeUnit) + " " + timeUnit.name().toLowerCase());

					skip = true;
				}
				else if (!plannedTask.isDone() && plannedTask.cancel(false) && log.isDebugEnabled())
					log.debug(name + ": cancelled execution scheduled in: " + plannedTask.getDelay(timeUnit) + " " + timeUnit.name().toLowerCase());
			}

			if (!skip) {
				if (log.isDebugEnabled())
					log.debug(name + ": scheduling in " + delay + " " + timeUnit.name().toLowerCase());

				this.plannedTask = scheduler.schedule(task, delay, timeUnit);
			}
		}
	}
}
