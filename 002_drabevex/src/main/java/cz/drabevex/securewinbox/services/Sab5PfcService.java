/*
 * Gathers a snapshot of usage counts into a Pfc object. generatePfc counts stations, boxes by
 * type, users with a valid key pair and domains. It then fills the time-window activity counts
 * from audit records, and finally the deleted counts through fillDeleted. Activity windows are
 * built from local midnights by upToTimestamp and fromTimestamp, which give half-open ranges that
 * meet without overlapping. Deleted counts are worked out groups first, then safeboxes, then
 * records, because each level reuses the ID set of the level above. Pfc's setters are private, so
 * only this service can fill it.
 */
package cz.drabevex.securewinbox.services;

import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.securewinbox.db.schema.Tables;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.db.types.BoxType;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.jooq.Configuration;
import org.jooq.Record2;
import org.jooq.Result;
import org.jooq.impl.DSL;

/**
 * Collects usage statistics about stations, boxes, records, domains and users.
 */
public class Sab5PfcService extends ServiceBase {

  /**
   * Filled by resource injection rather than by the constructor, so it is null until the container
   * has injected it; generatePfc needs it for the domain count.
   */
  @Resource
  private DomainService domainService;

  /**
   * Injected the same way as domainService; used to list users and to test each user's key pair.
   */
  @Resource
  private UserService userService;

  public Sab5PfcService(Configuration configuration, Configuration longTransactionConfiguration) {
    super(configuration, longTransactionConfiguration);
  }

  /**
   * Every count is a separate query run on each call, and nothing is cached, so the figures
   * reflect the database at the moment each query runs.
   */
  public Pfc generatePfc() {
    Pfc pfc = new Pfc();

    // stations
    pfc.setStations(db().select(DSL.count()).from(Tables.STATIONS).fetchOne(0, int.class));

    // safeboxes
    pfc.setSafeboxes(db().select(DSL.count()).from(Tables.BOXES).where(Tables.BOXES.TYPE.in(BoxType.SAFEBOX, BoxType.WHITEBOX)).fetchOne(0, int.class));

    // groups
    pfc.setSafeboxGroups(db().select(DSL.count()).from(Tables.BOXES).where(Tables.BOXES.TYPE.eq(BoxType.SAFEBOX_GROUP)).fetchOne(0, int.class));

    // records
    pfc.setRecords(db().select(DSL.count()).from(Tables.BOXES).where(Tables.BOXES.TYPE.eq(BoxType.ACCOUNT)).fetchOne(0, int.class));

    // users
    List<User> users = userService.list();
    /// removes users without key pair
    users.removeIf(u -> !userService.hasValidKeyPair(u));
    // Only users that still have a valid key pair are counted here, while the activity counts
    // below include any username found in audit records.
    pfc.setUsers(users.size());

    // active users
    pfc.setUsers0to90daysActive(usersActive(0, 90));
    // The windows are contiguous. The 0 to 90 window ends at tomorrow's midnight and starts at
    // midnight 90 days back. The 91 to 180 window ends at exactly that midnight, so no audit entry
    // falls into two windows.
    pfc.setUsers91to180daysActive(usersActive(91, 180));
    pfc.setUsers181to360daysActive(usersActive(181, 360));

    // active records
    pfc.setRecords0to90daysActive(recordsActive(0, 90));
    pfc.setRecords91to180daysActive(recordsActive(91, 180));
    pfc.setRecords181to360daysActive(recordsActive(181, 360));

    // domains
    pfc.setDomains(domainService.list().size());

    // deleted stuff
    fillDeleted(pfc);

    return pfc;
  }

  /**
   * Counts distinct usernames that have any audit record with a timestamp in [from, upTo).
   * daysInPastTo is the near edge and daysInPastFrom the far edge. For (0, 90), the range runs
   * from midnight 90 days ago up to, but not including, next midnight, so today is included.
   */
  private int usersActive(int daysInPastTo, int daysInPastFrom) {
    Timestamp upTo = upToTimestamp(daysInPastTo);
    Timestamp from = fromTimestamp(daysInPastFrom);
    int ret = db().select(DSL.count()).
      from(
        DSL.selectDistinct(Tables.AUDIT_RECORDS.USERNAME)
        .from(Tables.AUDIT_RECORDS)
        .where(
            Tables.AUDIT_RECORDS.TIMESTAMP.greaterOrEqual(from)
            .and(Tables.AUDIT_RECORDS.TIMESTAMP.lessThan(upTo))
        )
      )
      .fetchOne(0, int.class);

    return ret;
  }

  /**
   * Audit actions that count as touching a record; recordsActive accepts only these actions, and
   * only from the SAFE source.
   */
  private static Collection<String> recordAuditEvents = Arrays.asList(
    "GET_PASSWORD", "SEARCH_PASSWORD", "CHANGE_PASSWORD", "VIEW_RECORD", "CREATE_RECORD", "EDIT_RECORD",
    "MOVE_RECORD", "MOVE_RECORD_FROM", "DELETE_RECORD", "UNDELETE_RECORD", "TRASH_RECORD");

  /**
   * Counts distinct record keys taken from audit descriptions in the window, so several actions on
   * one record within a window count once.
   */
  private int recordsActive(int daysInPastTo, int daysInPastFrom) {
    Timestamp upTo = upToTimestamp(daysInPastTo);
    Timestamp from = fromTimestamp(daysInPastFrom);

    Result<Record2<String, String>> auditRecs = db()
      .select(Tables.AUDIT_RECORDS.ACTION, Tables.AUDIT_RECORDS.DESCRIPTION)
      .from(Tables.AUDIT_RECORDS)
      .where(
        Tables.AUDIT_RECORDS.TIMESTAMP.greaterOrEqual(from)
        .and(Tables.AUDIT_RECORDS.TIMESTAMP.lessThan(upTo))
      )
      .and(Tables.AUDIT_RECORDS.SOURCE.eq("SAFE"))
      .and(Tables.AUDIT_RECORDS.ACTION.in(recordAuditEvents))
      .fetch();

    Set<String> accessedRecords = new HashSet<>();
    auditRecs.forEach(r -> {
      String desc = r.component2();
      // Only message-key descriptions of the form m:key[args] carry record arguments; any other
      // description is skipped.
      if (desc.startsWith("m:")) {
        int argStart = desc.indexOf('[');
        if (argStart != -1) {
          // Uses the last ']' so that brackets inside the arguments stay in the substring; when no
          // ']' follows the '[', the entry is skipped.
          int argEnd = desc.lastIndexOf(']');
          if (argEnd > argStart) {
            List<String> col = Multivalue.parse(desc.substring(argStart + 1, argEnd), ',');
            // different extraction for move
            String action = r.component1();
            if ("MOVE_RECORD".equals(action)) {
              // The longer prefix must be tested first, because it also starts with
              // m:audit.move.record. The move.move message names the record in its first argument,
              // and any other move message names it in the second.
              if (desc.startsWith("m:audit.move.record.move")) {
                if (!col.isEmpty()) {
                  accessedRecords.add(col.get(0));
                }
              } else if (desc.startsWith("m:audit.move.record")) {
                if (col.size() > 1) {
                  accessedRecords.add(col.get(1));
                }
              }
            } else {
              // For every other action, MOVE_RECORD_FROM included, the arguments are joined with
              // '/'. For example, [box,acct] becomes box/acct, so the same argument list yields
              // the same key whichever action logged it.
              StringBuilder sb = new StringBuilder();
              col.forEach(c -> {
                if (sb.length() > 0) {
                  sb.append('/');
                }
                sb.append(c);
              });
              accessedRecords.add(sb.toString());
            }
          }
        }
      }
    });

    // Move messages with neither prefix, or with too few arguments, add no key and so are not
    // counted.
    return accessedRecords.size();
  }

  /**
   * Order matters here: groups must be known before safeboxes, and safeboxes before records,
   * because each later set is widened with the children of the earlier one. Using sets keeps an
   * item that is both flagged and inside a deleted parent from being counted twice.
   */
  private void fillDeleted(Pfc pfc) {
    // deleted groups
    Set<Integer> groups = new HashSet<>();
    groups.addAll(db().select(Tables.BOXES.ID).from(Tables.BOXES)
      .where(Tables.BOXES.TYPE.eq(BoxType.SAFEBOX_GROUP).and(Tables.BOXES.DELETED.isTrue())).fetchInto(Integer.class));
    pfc.setSafeboxGroupsDeleted(groups.size());

    // deleted safeboxes
    Set<Integer> safeboxes = new HashSet<>();
    /// safeboxes deleted
    safeboxes.addAll(db().select(Tables.BOXES.ID).from(Tables.BOXES)
      .where(Tables.BOXES.TYPE.in(BoxType.SAFEBOX, BoxType.WHITEBOX).and(Tables.BOXES.DELETED.isTrue())).fetchInto(Integer.class));
    /// safeboxes in deleted groups count as deleted
    safeboxes.addAll(db().select(Tables.BOXES.ID).from(Tables.BOXES)
      .where(Tables.BOXES.TYPE.in(BoxType.SAFEBOX, BoxType.WHITEBOX).and(Tables.BOXES.PARENT_ID.in(groups)))
      .fetchInto(Integer.class));
    // Includes safeboxes that are not flagged themselves but sit directly under a deleted group.
    pfc.setSafeboxesDeleted(safeboxes.size());

    // deleted records
    Set<Integer> records = new HashSet<>();
    /// records deleted
    records.addAll(db().select(Tables.BOXES.ID).from(Tables.BOXES)
      .where(Tables.BOXES.TYPE.eq(BoxType.ACCOUNT).and(Tables.BOXES.DELETED.isTrue()))
      .fetchInto(Integer.class));
    /// records in deleted safeboxes count as deleted
    records.addAll(db().select(Tables.BOXES.ID).from(Tables.BOXES)
      .where(Tables.BOXES.TYPE.eq(BoxType.ACCOUNT).and(Tables.BOXES.PARENT_ID.in(safeboxes)))
      .fetchInto(Integer.class));
    // The widening follows parent IDs from the safebox set only. A record therefore counts as
    // deleted when it is flagged, or when its direct parent is a flagged safebox or a safebox
    // inside a deleted group.
    pfc.setRecordsDeleted(records.size());
  }

  /**
   * Returns local midnight at the start of the day after the day daysToPast days ago, which is the
   * exclusive end of a window. For 0 it is tomorrow's midnight; for 91 it is midnight 90 days ago.
   * Calendar uses the default time zone, and Timestamp.valueOf accepts a month and day without
   * leading zeros.
   */
  private Timestamp upToTimestamp(int daysToPast) {
    Calendar calTo = Calendar.getInstance();
    calTo.add(Calendar.DAY_OF_YEAR, (daysToPast * -1) + 1);
    int year = calTo.get(Calendar.YEAR);
    int month = calTo.get(Calendar.MONTH) + 1;
    int day = calTo.get(Calendar.DAY_OF_MONTH);

    return Timestamp.valueOf(year + "-" + month + "-" + day + " 00:00:00");
  }

  /**
   * Returns local midnight of the day daysToPast days ago, which is the inclusive start of a
   * window. For 90 it is the same midnight that upToTimestamp(91) returns, which is why adjacent
   * windows meet.
   */
  private Timestamp fromTimestamp(int daysToPast) {
    Calendar calFrom = Calendar.getInstance();
    calFrom.add(Calendar.DAY_OF_YEAR, (daysToPast * -1));
    int yearTo = calFrom.get(Calendar.YEAR);
    int monthTo = calFrom.get(Calendar.MONTH) + 1;
    int dayTo = calFrom.get(Calendar.DAY_OF_MONTH);

    return Timestamp.valueOf(yearTo + "-" + monthTo + "-" + dayTo + " 00:00:00");
  }

  /**
   * Holder of the counts; each active getter derives its value as total minus deleted.
   */
  public static class Pfc {
    private int stations;

    /**
     * Counts every SAFEBOX and WHITEBOX row, whether flagged deleted or not.
     */
    private int safeboxes;
    private int safeboxesDeleted;

    private int safeboxGroups;
    private int safeboxGroupsDeleted;

    private int records;
    private int recordsDeleted;
    private int records0to90daysActive;
    private int records91to180daysActive;
    private int records181to360daysActive;

    private int domains;

    private int users;
    private int users0to90daysActive;
    private int users91to180daysActive;
    private int users181to360daysActive;

    private void setStations(int stations) {
      this.stations = stations;
    }

    private void setSafeboxes(int safeboxes) {
      this.safeboxes = safeboxes;
    }

    private void setSafeboxesDeleted(int safeboxesDeleted) {
      this.safeboxesDeleted = safeboxesDeleted;
    }

    private void setSafeboxGroups(int safeboxGroups) {
      this.safeboxGroups = safeboxGroups;
    }

    private void setSafeboxGroupsDeleted(int safeboxGroupsDeleted) {
      this.safeboxGroupsDeleted = safeboxGroupsDeleted;
    }
    
    private void setRecords(int records) {
      this.records = records;
    }

    private void setRecordsDeleted(int recordsDeleted) {
      this.recordsDeleted = recordsDeleted;
    }

    private void setRecords0to90daysActive(int records0to90daysActive) {
      this.records0to90daysActive = records0to90daysActive;
    }

    private void setRecords91to180daysActive(int records91to180daysActive) {
      this.records91to180daysActive = records91to180daysActive;
    }

    private void setRecords181to360daysActive(int records181to360daysActive) {
      this.records181to360daysActive = records181to360daysActive;
    }

    private void setDomains(int domains) {
      this.domains = domains;
    }

    private void setUsers(int users) {
      this.users = users;
    }

    private void setUsers0to90daysActive(int users0to90daysActive) {
      this.users0to90daysActive = users0to90daysActive;
    }

    private void setUsers91to180daysActive(int users91to180daysActive) {
      this.users91to180daysActive = users91to180daysActive;
    }

    private void setUsers181to360daysActive(int users181to360daysActive) {
      this.users181to360daysActive = users181to360daysActive;
    }

    public int getStations() {
      return stations;
    }

    public int getSafeboxes() {
      return safeboxes;
    }

    public int getSafeboxesDeleted() {
      return safeboxesDeleted;
    }

    public int getSafeboxesActive() {
      // The deleted count also covers safeboxes inside a deleted group, so this subtracts that
      // wider set from the total of all safebox rows.
      return safeboxes - safeboxesDeleted;
    }

    public int getSafeboxGroups() {
      return safeboxGroups;
    }

    public int getSafeboxGroupsDeleted() {
      return safeboxGroupsDeleted;
    }

    public int getSafeboxGroupsActive() {
      return safeboxGroups - safeboxGroupsDeleted;
    }

    public int getRecords() {
      return records;
    }

    public int getRecordsDeleted() {
      return recordsDeleted;
    }

    public int getRecordsActive() {
      // The total counts ACCOUNT rows in any state, so active means the total minus records that
      // are flagged or that sit under a deleted safebox.
      return records - recordsDeleted;
    }

    public int getRecords0to90daysActive() {
      return records0to90daysActive;
    }

    public int getRecords91to180daysActive() {
      return records91to180daysActive;
    }

    public int getRecords181to360daysActive() {
      return records181to360daysActive;
    }

    public int getDomains() {
      return domains;
    }

    public int getUsers() {
      return users;
    }

    public int getUsers0to90daysActive() {
      return users0to90daysActive;
    }

    public int getUsers91to180daysActive() {
      return users91to180daysActive;
    }

    public int getUsers181to360daysActive() {
      return users181to360daysActive;
    }
  }
}
