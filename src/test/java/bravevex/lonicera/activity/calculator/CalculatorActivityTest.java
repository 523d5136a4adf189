/*
 * Robolectric tests for the calculator screen: keys are pressed in order and the display text is
 * read after each batch. With hasNextStep in the intent, OK starts the add-transaction screen with
 * the value; without it, OK returns the value to the caller as the activity result.
 */
package bravevex.lonicera.activity.calculator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravevex.lonicera.activity.transactions.Ui;
import bravevex.lonicera.activity.transactions.add.AddTransactionActivity;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {

    @After
    public void tearDown() {
        Ui.forgetStatics(); // app singletons outlive the test
    }

    /**
     * Sets the calculator class on the given intent and runs the whole create-to-resume lifecycle
     * through setup().
     */
    private CalculatorActivity open(Intent intent) {
        return Robolectric.buildActivity(CalculatorActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), CalculatorActivity.class)).setup().get();
    }

    /**
     * Clicks each key in order and returns what the display shows afterwards; with no keys it just
     * reads the display.
     */
    private static String press(Activity a, int... keys) {
        for (int key : keys) {
            a.findViewById(key).performClick();
        }
        return ((TextView) a.findViewById(R.id.tv_value)).getText().toString();
    }

    // Keys build the expression, "=" computes it, OK hands the amount on to the add screen (openCalculatorWithValue).
    @Test
    public void typedAmountGoesOnToTheAddScreen() {
        CalculatorActivity a = open(new Intent().putExtra("value", 0d).putExtra("hasNextStep", true));
        // 1200 is shown with a thousands separator.
        assertEquals("1,200", press(a, R.id.bt_01, R.id.bt_02, R.id.bt_00, R.id.bt_00));
        // Backspace drops the last 0 (120); then "+3" is appended to the expression.
        assertEquals("120+3", press(a, R.id.bt_backspace, R.id.bt_add, R.id.bt_03));
        assertEquals("123", press(a, R.id.bt_equal));
        press(a, R.id.bt_ok);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AddTransactionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(123, next.getDoubleExtra("value", 0), 0);
        // The currency passed on is USD, the code the test environment yields.
        assertEquals("USD", next.getStringExtra("currencyCode"));
    }

    // Dividing by zero shows the error and keeps the screen; a start value past 10^7 (exponent form) is taken as given.
    @Test
    public void divisionByZeroAndLargeStartValues() {
        CalculatorActivity a = open(new Intent().putExtra("value", 0d));
        // 8 ÷ 0 shows the error text in place of a value.
        assertEquals("Cannot divide by zero", press(a, R.id.bt_08, R.id.bt_div, R.id.bt_00, R.id.bt_equal));
        a = open(new Intent().putExtra("value", 12345678.5));
        assertEquals("1.23456785E+7", press(a));
        // Without hasNextStep, OK ends the screen with the start value as its result.
        press(a, R.id.bt_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(12345678.5, shadowOf(a).getResultIntent().getDoubleExtra("value", 0), 0);
    }
}
