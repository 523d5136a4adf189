/*
 * Measures MonospaceLayout at an exact width of 300 pixels and unbounded height. It checks that a
 * gone child takes no slot in the three columns and that a row is as tall as its child measured at
 * the column width.
 */
package bravevex.lonicera.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MonospaceLayoutTest {

    // Four cells in three columns, one of them gone: the three left fill one row, as they are laid out.
    @Test
    public void goneCellsTakeNoRow() {
        MonospaceLayout grid = new MonospaceLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 4; i++) {
            View cell = new View(RuntimeEnvironment.getApplication());
            cell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
            // The second of four 40-pixel cells is gone. If it kept a slot, the fourth cell would
            // start a second row and the height would be 80.
            cell.setVisibility(i == 1 ? View.GONE : View.VISIBLE);
            grid.addView(cell);
        }
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(40, grid.getMeasuredHeight());
    }

    // A wrapping label in a column is measured at the column's width, so the row is as tall as the wrapped text.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCellIsMeasuredAtItsColumnWidth() {
        // Native graphics mode gives real text layout, so whether the label wraps depends on
        // measured glyph widths.
        MonospaceLayout grid = new MonospaceLayout(RuntimeEnvironment.getApplication());
        TextView label = new TextView(RuntimeEnvironment.getApplication());
        label.setText("Restaurants and takeaway dinners with friends");
        grid.addView(label, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        TextView alone = new TextView(RuntimeEnvironment.getApplication());
        alone.setText(label.getText());
        // 100 pixels is one of three columns out of 300. The lone label measured at that width
        // must wrap, and its height must equal the grid's.
        alone.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Without wrapping, equal heights would not show that the grid narrowed the cell.
        assertTrue(alone.getLineCount() > 1);
        assertEquals(alone.getMeasuredHeight(), grid.getMeasuredHeight());
    }
}
