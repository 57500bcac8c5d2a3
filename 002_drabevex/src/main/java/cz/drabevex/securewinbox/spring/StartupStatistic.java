/*
 * Holds one named time measurement; the long delta is boxed into Long, and no setter changes
 * either value after construction.
 */
package cz.drabevex.securewinbox.spring;

public class StartupStatistic {

	private String name;
	private Long time;
	
	public StartupStatistic(String name, long deltaT) {
		super();
		this.name = name;
		this.time = deltaT;
	}
	
	public Long getTime() {
		return time;
	}
	
	public String getName() {
		return name;
	}
}
