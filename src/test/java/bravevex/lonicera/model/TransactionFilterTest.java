/*
 * Checks that a transaction filter turns its fields into one SQL where clause joined by "and", and
 * that an empty filter yields an empty string.
 */
package bravevex.lonicera.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransactionFilterTest {

    @Test
    public void conditionsJoinWithAndAndTheCallersClauseStaysGrouped() {
        TransactionFilter filter = new TransactionFilter();
        filter.type = TransactionType.EXPENSE;
        // Millisecond bounds are cut to seconds: 1700000000123 becomes 1700000000 and
        // 1700086399999 becomes 1700086399.
        filter.minDatePosted = 1700000000123L;
        filter.maxDatePosted = 1700086399999L;
        filter.month = 0;
        filter.categoryIds = Arrays.asList(3L, 0L);
        // With parents included, the categories also match by parent id, but id 0 is left out of
        // that part, giving "in (3)".
        filter.includeParentCategory = true;
        // The caller's or-clause must come back in parentheses, so the joining "and" cannot bind
        // into it.
        filter.whereClause = "outAccountId=5 or inAccountId=5";
        assertEquals("type=1 and datePosted>=1700000000 and datePosted<=1700086399 and nMonth=0"
                        + " and (categoryId in (3,0) or nParentCategoryId in (3))"
                        + " and (outAccountId=5 or inAccountId=5)",
                filter.buildWhereClause(null));
        assertEquals("", new TransactionFilter().buildWhereClause(null));
    }
}
