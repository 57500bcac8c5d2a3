/*
 * Names the generated jOOQ classes. In POJO mode, plural table names become singular class names
 * by suffix rules, with special cases where those rules would cut too much. The Domain POJO is
 * also made to implement ReadOnlyDomain. Other generation modes keep jOOQ's default names.
 */
package cz.drabevex.securewinbox.db;

import java.util.List;

import org.jooq.codegen.DefaultGeneratorStrategy;
import org.jooq.meta.Definition;
import org.jooq.codegen.GeneratorStrategy;

/**
 * Naming strategy for secure-audit-box entities.
 *
 */
public class SABStrategy extends DefaultGeneratorStrategy
{
   @Override
   public List<String> getJavaClassImplements(Definition definition, GeneratorStrategy.Mode mode)
   {
      List<String> classImplements = super.getJavaClassImplements(definition, mode);

      if (mode == GeneratorStrategy.Mode.POJO) {
         // Uses the singularised name, so the check must be made against "Domain", not "Domains".
         String className = getJavaClassName(definition, mode);
   
         if ("Domain".equals(className)) {
            classImplements.add("cz.drabevex.securewinbox.api.ReadOnlyDomain");
         }
      }

      return classImplements;
   }

   @Override
   public String getJavaClassName(Definition tableOrUDT, GeneratorStrategy.Mode mode)
   {
      final String className = super.getJavaClassName(tableOrUDT, mode);
      final String result;
      if (mode == GeneratorStrategy.Mode.POJO) {
         // These names are listed explicitly because the "es" rule would turn them into "Nod",
         // "Attribut" and "UserAuthSit".
         if ("Nodes".equals(className)) {
            result = "Node";
         } else if ("Attributes".equals(className)) {
            result = "Attribute";
         } else if ("UserAuthSites".equals(className)) {
            result = "UserAuthSite";
         } else if (className.endsWith("ies")) {
            result = className.substring(0, className.length() - 3) + "y";
         } else if (className.endsWith("es")) {
            result = className.substring(0, className.length() - 2);
         } else if (className.endsWith("s")) {
            result = className.substring(0, className.length() - 1);
         } else {
            result = className;
         }
      } else {
         result = className;
      }
      return result;
   }
}
