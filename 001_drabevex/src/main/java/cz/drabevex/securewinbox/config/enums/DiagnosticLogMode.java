/*
 * Three diagnostic logging levels, plus shared SLF4J markers that tag log events as audit, station
 * or safebox output so that logging configuration can route them separately.
 */
package cz.drabevex.securewinbox.config.enums;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public enum DiagnosticLogMode
{
   DEFAULT,
   DETAILED,
   DEBUG;

   public static final Marker AUDIT_LOG = MarkerFactory.getMarker("AUDIT");
   public static final Marker STATION_LOG = MarkerFactory.getMarker("STATION");
   public static final Marker SAFEBOX_LOG = MarkerFactory.getMarker("SAFEBOX");
}
