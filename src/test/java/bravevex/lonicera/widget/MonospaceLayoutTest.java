package bravevex.lonicera.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonospaceLayoutTest {

    // Four cells in three columns, one of them gone: the three left fill one row, as they are laid out.
    @Test
    public void goneCellsTakeNoRow() {
        MonospaceLayout grid = new MonospaceLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 4; i++) {
            View cell = new View(RuntimeEnvironment.getApplication());
            cell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
            cell.setVisibility(i == 1 ? View.GONE : View.VISIBLE);
            grid.addView(cell);
        }
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(40, grid.getMeasuredHeight());
    }
}
