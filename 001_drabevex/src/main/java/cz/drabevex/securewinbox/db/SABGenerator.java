/*
 * Customises jOOQ code generation. SMALLINT columns become Integer instead of a short type.
 * Generated table POJOs get a toString built from their id and name columns. Two tables get extra
 * members in their generated POJOs. SABStrategy supplies the class names used here, so toString
 * and the footers use the singular POJO names.
 */
package cz.drabevex.securewinbox.db;

import cz.drabevex.securewinbox.utils.TextUtil;

import org.jooq.Name;
import org.jooq.meta.ColumnDefinition;
import org.jooq.meta.DataTypeDefinition;
import org.jooq.meta.Database;
import org.jooq.meta.Definition;
import org.jooq.codegen.GeneratorStrategy;
import org.jooq.codegen.JavaGenerator;
import org.jooq.codegen.JavaWriter;
import org.jooq.meta.SchemaDefinition;
import org.jooq.meta.TableDefinition;

/**
 * JOOQ generator for secure-audit-box.
 *
 */
public class SABGenerator extends JavaGenerator
{
   @Override
   protected String getJavaType(DataTypeDefinition type, GeneratorStrategy.Mode udtMode)
   {
      // Both overrides map SMALLINT to Integer, keeping the POJO member type and the table field's
      // data type consistent.
      if ("SMALLINT".equalsIgnoreCase(type.getType())) {
         return Integer.class.getName();
      }
      return super.getJavaType(type, udtMode);
   }

   @Override
   protected String getTypeReference(Database db, SchemaDefinition schema, String type, int precision, int scale,
      int length, boolean nullable, boolean identity, String defaultValue, Name userType)
   {
      if ("SMALLINT".equalsIgnoreCase(type)) {
         return super.getTypeReference(db, schema, "INTEGER", precision, scale,
            length, nullable, identity, defaultValue, userType);
      }

      return super.getTypeReference(db, schema, type, precision, scale,
         length, nullable, identity, defaultValue, userType);
   }

   protected void generatePojoToString(Definition tableOrUDT, JavaWriter out)
   {
      // Only tables are handled; any other definition gets no toString.
      if (tableOrUDT instanceof TableDefinition) {
         boolean hasId = false;
         String name = null;
         for (ColumnDefinition column : ((TableDefinition) tableOrUDT).getColumns()) {
            String columnName = column.getName();
            // Takes the "id" column and the first column called "name" or "username", and stops
            // scanning once both are found.
            if (!hasId && "id".equals(columnName)) {
               hasId = true;
            } else if (name == null && ("name".equals(columnName) || "username".equals(columnName))) {
               name = columnName;
            }

            if (hasId && name != null) {
               break;
            }
         }

         // A table without an id column gets no toString. With id and name in a POJO named Box,
         // the output looks like Box[id=5,name=main]; without a name column, it is Box[id=5].
         if (hasId) {
            final String className = getStrategy().getJavaClassName(tableOrUDT, GeneratorStrategy.Mode.POJO);
            out.println();
            out.tab(1).println("public String toString() {");
            out.tab(2).println("return \"" + className + "[id=\" + this.id + \"" + (name != null ? "," + name + "=\" + this." + name + " + \"" : "") + "]\";");
            out.tab(1).println("}");
         }

         return;
      }
   }

   protected void generatePojoClassFooter(TableDefinition table, JavaWriter out)
   {
      // The boxes POJO gets an extra Integer boxAcl property that has no column behind it. The
      // domains POJO gets a copy() method.
      if ("boxes".equalsIgnoreCase(table.getName())) {
         addField(Integer.class.getSimpleName(), "boxAcl", out);
      } else if ("domains".equalsIgnoreCase(table.getName())) {
         out.println();
         out.tab(1).println("@Override");
         // @Override needs a supertype of the generated Domain that declares copy(); SABStrategy
         // adds ReadOnlyDomain to that class's implements list. The body also relies on a Domain
         // constructor that takes a Domain.
         out.tab(1).println("public Domain copy() {");
         out.tab(2).println("return new Domain(this);");
         out.tab(1).println("}");
      }
   }

   /**
    * Writes a private field and its setter and getter. The accessor names are made by prefixing
    * set or get to TextUtil.makeFirstUppercase(fieldName).
    */
   private void addField(String fieldType, String fieldName, JavaWriter out)
   {
      out.println();
      out.tab(1).println("private %s %s;", fieldType, fieldName);
      out.println();
      out.tab(1).println("public void %s(%s %s) {", "set" + TextUtil.makeFirstUppercase(fieldName), fieldType, fieldName);
      out.tab(2).println("this.%s = %s;", fieldName, fieldName);
      out.tab(1).println("}");
      out.println();
      out.tab(1).println("public %s %s() {", fieldType, "get" + TextUtil.makeFirstUppercase(fieldName));
      out.tab(2).println("return this.%s;", fieldName);
      out.tab(1).println("}");
   }
}
