/*
 * A build-time tool that produces the jOOQ schema classes. It first applies the Flyway H2
 * migration scripts to a database. It then runs jOOQ code generation against that database, using
 * SABGenerator for code output and SABStrategy for naming. Three columns are bound to application
 * types through converters. The migration has to come first because the generator reads the tables
 * from the live database.
 */
package cz.drabevex.securewinbox.db;

import cz.drabevex.securewinbox.config.enums.AgentPlatform;
import cz.drabevex.securewinbox.db.types.AgentPlatformConverter;
import cz.drabevex.securewinbox.db.types.BoxType;
import cz.drabevex.securewinbox.db.types.BoxTypeConverter;
import cz.drabevex.securewinbox.db.types.LauncherType;
import cz.drabevex.securewinbox.db.types.LauncherTypeConverter;

import org.flywaydb.core.Flyway;
import org.jooq.codegen.GenerationTool;
import org.jooq.meta.jaxb.Configuration;
import org.jooq.meta.jaxb.CustomType;
import org.jooq.meta.jaxb.Database;
import org.jooq.meta.jaxb.ForcedType;
import org.jooq.meta.jaxb.Generate;
import org.jooq.meta.jaxb.Generator;
import org.jooq.meta.jaxb.Jdbc;
import org.jooq.meta.jaxb.Strategy;
import org.jooq.meta.jaxb.Target;

/**
 * Database entities and tables generator.
 *
 */
public final class DbGen
{
   private DbGen()
   {
   }

   /**
    * args[0] is the H2 database directory and args[1] the output directory. Without args[1] the
    * generator's default target directory is used.
    */
   public static void main(String... args) throws Exception
   {
      String db;
      if (args.length > 0) {
         // The schema is created in a database named "empty" inside the given directory.
         db = "jdbc:h2:" + removeQuotes(args[0]) + "/empty";
      } else {
         db = "jdbc:h2:d:/Temp/test";
      }
      // Loads the H2 JDBC driver before Flyway and jOOQ open connections through DriverManager.
      Class.forName("org.h2.Driver");

      Flyway flyway = new Flyway();
      flyway.setLocations("classpath:cz/drabevex/securewinbox/db/sql/h2");
      // Connects as "sa" with an empty password; the empty array passes no extra connection-init
      // SQL.
      flyway.setDataSource(db, "sa", "", new String[0]);
      // Brings the database to the latest script version, so the generated classes match the
      // current migrations.
      flyway.migrate();

      Configuration configuration = new Configuration()
            .withJdbc(new Jdbc()
                  .withDriver("org.h2.Driver")
                  .withUrl(db)
                  .withUser("sa")
                  .withPassword(""))
            .withGenerator(new Generator()
               .withName(SABGenerator.class.getName())
               .withGenerate(new Generate()
                  .withDaos(false) //Turn off DAOs generation
                  .withPojos(true))
               .withStrategy(new Strategy()
                  .withName(SABStrategy.class.getName())
               )
               .withDatabase(new Database()
                  .withName("org.jooq.meta.h2.H2Database")
                  .withIncludes(".*")
                  .withExcludes("")
                  .withCustomTypes(
                     new CustomType()
                        .withName(BoxType.class.getName())
                        .withConverter(BoxTypeConverter.class.getName()),
                     new CustomType()
                        .withName(AgentPlatform.class.getName())
                        .withConverter(AgentPlatformConverter.class.getName()),
                     new CustomType()
                        .withName(LauncherType.class.getName())
                        .withConverter(LauncherTypeConverter.class.getName())
                  )
                  .withForcedTypes(
                     new ForcedType()
                        .withName(BoxType.class.getName())
                        .withExpression(".*boxes\\.type.*"),
                     new ForcedType()
                        .withName(AgentPlatform.class.getName())
                        .withExpression(".*stations\\.platform.*"),
                     new ForcedType()
                        .withName(LauncherType.class.getName())
                        .withExpression(".*accounts\\.launcher.*")
                  )
                  .withInputSchema("PUBLIC")
               )
               .withTarget(new Target()
                  .withPackageName("cz.drabevex.securewinbox.db.schema")
                  .withDirectory(args.length > 1 ? removeQuotes(args[1]) : new Target().getDirectory())));

      GenerationTool.generate(configuration);
   }

   /**
    * Removes the surrounding quotes from an argument, if it starts with one.
    */
   private static String removeQuotes(String val)
   {
      // Assumes a non-empty argument whose closing quote is its last character; "\"C:\\db\""
      // becomes C:\db, and an unquoted value is returned unchanged.
      if (val.charAt(0) == '"') {
         return val.substring(1, val.length() - 1);
      }

      return val;
   }
}
