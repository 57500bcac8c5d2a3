/*
 * Renames jOOQ-generated POJO classes from plural table names to singular ones, such as "Messages"
 * to "Message", and keeps the default names for every other generated artifact.
 */
package cz.drabevex.securewinbox.db;

import org.jooq.codegen.DefaultGeneratorStrategy;
import org.jooq.meta.Definition;
import org.jooq.codegen.GeneratorStrategy;

public class NamingStrategy extends DefaultGeneratorStrategy {
   @Override
   public String getJavaClassName(Definition definition, GeneratorStrategy.Mode mode) {
      String className = super.getJavaClassName(definition, mode);
      String result;
      if (mode == GeneratorStrategy.Mode.POJO) {
         // These two are listed explicitly because the generic "es" rule below would turn "Nodes"
         // into "Nod" and "Attributes" into "Attribut".
         if ("Nodes".equals(className)) {
            result = "Node";
         } else if ("Attributes".equals(className)) {
            result = "Attribute";
         } else if (className.endsWith("ies")) {
            result = className.substring(0, className.length()-3) + "y";
         } else if (className.endsWith("es")) {
            result = className.substring(0, className.length()-2);
         } else if (className.endsWith("s")) {
            result = className.substring(0, className.length()-1);
         } else {
            result = className;
         }
      } else {
         result = className;
      }
      return result;
   }
}
