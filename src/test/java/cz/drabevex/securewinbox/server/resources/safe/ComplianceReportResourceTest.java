/*
 * Calls two private methods of ComplianceReportResource through reflection on a new instance, with
 * no Spring context or database. getComparator builds the comparator for the ENTROPY column in a
 * given order, and records sorted with it are compared by name. formatBoxName formats a private
 * box's name for a user whose id equals the box owner's id.
 */
package cz.drabevex.securewinbox.server.resources.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cz.drabevex.securewinbox.beans.ComplianceReportResult;
import cz.drabevex.securewinbox.db.pojos.SafeAccount;
import cz.drabevex.securewinbox.db.pojos.SafeBox;
import cz.drabevex.securewinbox.db.schema.tables.pojos.Box;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;
import cz.drabevex.securewinbox.forms.ComplianceReportForm;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

/**
 * The compliance report sorts its records by the column asked for; a record whose box key could
 * not be used has no entropy and still takes its place when the report is sorted by entropy.
 * The report's scope names a private box of another user with its owner, one of the user's own
 * by its name alone.
 */
public class ComplianceReportResourceTest {

    /**
     * One shared non-private box, id 7, backs every record; the id is set in the static block
     * after construction.
     */
    private static final SafeBox BOX = new SafeBox("Servers", null, null, false);

    static {
        BOX.setId(7);
    }

    private static ComplianceReportResult record(String name, Double entropy) {
        // Each record is a SafeAccount in box 7 with empty strings and lists; only the name and
        // entropy differ.
        ComplianceReportResult result = new ComplianceReportResult(new SafeAccount(name, BOX.getId(), 1), "", "", BOX, 1,
                Collections.emptyList(), Collections.emptyList());
        result.setEntropy(entropy);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<String> sorted(ComplianceReportForm.SortOrder order, ComplianceReportResult... records) throws Exception {
        Method getComparator = ComplianceReportResource.class.getDeclaredMethod("getComparator",
                ComplianceReportForm.SortColumn.class, ComplianceReportForm.SortOrder.class);
        getComparator.setAccessible(true);
        Comparator<ComplianceReportResult> comparator = (Comparator<ComplianceReportResult>) getComparator
                .invoke(new ComplianceReportResource(), ComplianceReportForm.SortColumn.ENTROPY, order);
        // Records come in mixed order, strong first, so a passing order is the comparator's work
        // and not the input's.
        List<ComplianceReportResult> list = new ArrayList<>(Arrays.asList(records));
        list.sort(comparator);
        List<String> names = new ArrayList<>();
        list.forEach(r -> names.add(r.getName()));
        return names;
    }

    @Test
    public void recordWithoutEntropyIsSortedByEntropyToo() throws Exception {
        ComplianceReportResult unreadable = record("unreadable", null);
        assertNull(unreadable.getEntropy());
        ComplianceReportResult weak = record("weak", 8.5);
        ComplianceReportResult strong = record("strong", 72.0);
        // Ascending gives null first, then 8.5, then 72.0; descending is the exact reverse, so a
        // missing entropy ranks lowest in both orders.
        assertEquals(Arrays.asList("unreadable", "weak", "strong"),
                sorted(ComplianceReportForm.SortOrder.ASCENDING, strong, unreadable, weak));
        assertEquals(Arrays.asList("strong", "weak", "unreadable"),
                sorted(ComplianceReportForm.SortOrder.DESCENDING, weak, unreadable, strong));
    }

    @Test
    public void ownPrivateBoxIsNamedWithoutItsOwner() throws Exception {
        User owner = new User();
        // 1000 lies outside the Integer cache of -128 to 127, so the two valueOf calls give
        // distinct objects with equal values.
        owner.setId(Integer.valueOf(1000));
        SafeBox box = new SafeBox("Mine", null, null, true);
        box.setOwnerUserId(Integer.valueOf(1000)); // the user's id as read from another row
        Method formatBoxName = ComplianceReportResource.class.getDeclaredMethod("formatBoxName",
                Box.class, User.class);
        formatBoxName.setAccessible(true);
        // The viewer owns the box, so the name carries no owner part, just Mine.
        assertEquals("Mine", formatBoxName.invoke(new ComplianceReportResource(), box, owner));
    }
}
