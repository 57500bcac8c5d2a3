/*
 * Marks a type with one path string; runtime retention lets reflection read the path while the
 * program runs.
 */
package cz.drabevex.securewinbox.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WebSocketPath {
    String value();
}
