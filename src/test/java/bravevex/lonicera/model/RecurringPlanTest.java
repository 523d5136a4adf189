package bravevex.lonicera.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class RecurringPlanTest {

    // The next run counts from the first date: a plan started on 31 January runs on the last day of
    // February, then on 31 March again, and has no next run once all are done.
    @Test
    public void monthlyRunsKeepTheirDayOfMonth() {
        RecurringPlan plan = new RecurringPlan();
        plan.maxCount = 3;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2023, Calendar.JANUARY, 31, 9, 0);
        plan.datePosted = (int) (c.getTimeInMillis() / 1000);
        plan.advance();
        c.setTimeInMillis(plan.nextTime());
        assertEquals(Calendar.FEBRUARY, c.get(Calendar.MONTH));
        assertEquals(28, c.get(Calendar.DAY_OF_MONTH));
        plan.advance();
        c.setTimeInMillis(plan.nextTime());
        assertEquals(31, c.get(Calendar.DAY_OF_MONTH));
        plan.advance();
        assertEquals(-1, plan.nextTime());
    }
}
