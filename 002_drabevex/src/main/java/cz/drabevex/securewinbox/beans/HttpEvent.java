/*
 * Contract for an event that reports its name and a JSON rendering of itself.
 */
package cz.drabevex.securewinbox.beans;

public interface HttpEvent {
    String getEvent();
    String toJSON();
}
