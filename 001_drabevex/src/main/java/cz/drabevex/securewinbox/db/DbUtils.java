/*
 * Helpers for jOOQ queries. forEach streams a query's records lazily in batches through a
 * closeable cursor and hands each one to a callback that may throw a checked exception. Conditions
 * accumulates WHERE predicates that are ANDed together, and it can fold everything collected so
 * far into a single OR. There are also helpers to list a table's fields minus some, and to
 * recognise integrity-constraint failures from H2.
 */
package cz.drabevex.securewinbox.db;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.h2.jdbc.JdbcSQLException;
import org.jetbrains.annotations.NotNull;
import org.jooq.Condition;
import org.jooq.Cursor;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.ResultQuery;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.TableImpl;

public final class DbUtils
{
   private DbUtils()
   {
   }

   public static <R extends Record, T, E extends Exception> void forEach(ResultQuery<R> query, EntityTask<T, E> task, Class<T> entityType) throws E
   {
      // Maps each record to the entity class with record.into before handing it to the task.
      forEach(query, record -> task.accept(record.into(entityType)));
   }

   public static <R extends Record, E extends Exception> void forEach(ResultQuery<R> query, EntityTask<R, E> task) throws E
   {
      // A fetch size of 1000 lets the driver pull rows in batches while iterating.
      // try-with-resources closes the lazy cursor and its result set even when the task throws.
      try (CloseableCursor<R> cursor = DbUtils.cursor(query.fetchSize(1000))) {
         for (R record : cursor) {
            task.accept(record);
            // Stop iterating once the thread has been interrupted.
            if (Thread.interrupted()) {
               break;
            }
         }
      }
   }

   public static <R extends Record> CloseableCursor<R> cursor(ResultQuery<R> query)
   {
      // fetchLazy keeps the result set open while iterating, so the caller must close the returned
      // cursor.
      return new CloseableCursor<>(query.fetchLazy());
   }

   @FunctionalInterface
   public interface EntityTask<T, E extends Exception>
   {
      void accept(T item) throws E;
   }

   /**
    * Returns the table's fields in their declared order, skipping every field that is equal to one
    * in the exclusion list.
    */
   public static <R extends Record> Field<?>[] fieldsExcept(TableImpl<R> table, Field<?>... fields)
   {
      List<Field<?>> filtered = new ArrayList<>(table.fields().length - fields.length);
      List<Field<?>> exclude = Arrays.asList(fields);

      for (Field<?> field : table.fields()) {
         if (!exclude.contains(field)) {
            filtered.add(field);
         }
      }

      return filtered.toArray(new Field[filtered.size()]);
   }

   public static class Conditions
   {
      /**
       * Created lazily on the first add. Entries are ANDed together when combined.
       */
      private List<Condition> conds;

      public static Conditions get()
      {
         return new Conditions();
      }

      public static Conditions get(Condition... conds)
      {
         return get().and(conds);
      }

      public Conditions add(Condition cond)
      {
         getConds().add(cond);
         return this;
      }

      public Conditions and(Condition... andConds)
      {
         for (Condition cond : andConds) {
            add(cond);
         }

         return this;
      }

      /**
       * An empty argument adds nothing, because normalize returns null for it.
       */
      public void and(Conditions conditions)
      {
         Condition currentCond = conditions.normalize();
         if (currentCond != null) {
            and(currentCond);
         }
      }

      /**
       * Adds a single OR-group entry: addOred(a, b, c) stores (a or b or c), which is then ANDed
       * with the other entries.
       */
      public Conditions addOred(Condition cond, Condition... additional)
      {
         Condition currentCond = cond;
         for (Condition cnd : additional) {
            currentCond = currentCond.or(cnd);
         }

         getConds().add(currentCond);
         return this;
      }

      /**
       * Collapses the current entries into one condition and ORs the new ones onto it. With
       * entries [a, b], or(c) leaves the single entry ((a and b) or c). On an empty list, the
       * result is just c ORed with any additional conditions.
       */
      public Conditions or(Condition cond, Condition... additional)
      {
         Condition currentCond = normalize();
         if (currentCond == null) {
            currentCond = cond;
         } else {
            currentCond = currentCond.or(cond);
         }

         for (Condition cnd : additional) {
            currentCond = currentCond.or(cnd);
         }

         getConds().clear();
         getConds().add(currentCond);

         return this;
      }

      public void or(Conditions conditions)
      {
         Condition currentCond = conditions.normalize();
         if (currentCond != null) {
            or(currentCond);
         }
      }

      /**
       * ANDs all entries left to right and returns null when there are none, so callers must treat
       * null as "no condition".
       */
      private Condition normalize()
      {
         Condition currentCond = null;
         for (Condition cond : build()) {
            if (currentCond == null) {
               currentCond = cond;
            } else {
               currentCond = currentCond.and(cond);
            }
         }

         return currentCond;
      }

      private List<Condition> getConds()
      {
         if (conds == null) {
            conds = new ArrayList<>(5);
         }

         return conds;
      }

      /**
       * Returns the live internal list rather than a copy once anything has been added; when
       * nothing has been added, it returns an immutable empty list.
       */
      public List<Condition> build()
      {
         if (conds == null) {
            return Collections.emptyList();
         }

         return conds;
      }
   }

   public static boolean isReferenceIntegrityError(DataAccessException e)
   {
      Throwable cause = e.getCause();
      // SQLSTATE class "23" is the SQL standard's integrity-constraint-violation class. That
      // covers foreign-key, unique and not-null failures, not only reference errors.
      if (cause instanceof JdbcSQLException && ((JdbcSQLException) cause).getSQLState().startsWith("23")) {
         return true;
      }

      return false;
   }



   /**
    * Wraps a jOOQ Cursor so that it can drive a for-each loop and also be closed by
    * try-with-resources.
    */
   public static class CloseableCursor<R extends Record> implements Closeable, Iterable<R>
   {
      private final Cursor<R> cursor;

      CloseableCursor(Cursor<R> cursor)
      {
         this.cursor = cursor;
      }

      @Override
      public void close()
      {
         cursor.close();
      }

      @Override
      @NotNull
      public Iterator<R> iterator()
      {
         return cursor.iterator();
      }
   }
}
