/*
 * Checks that a text colour applied under the night skin resolves to its night counterpart, and
 * under the default skin to the colour itself. The same TextView is used twice, so the second call
 * must also undo the first.
 */
package bravevex.lonicera.skin;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkinUtilsTest {

    @Test
    public void theNightSkinSwapsAColourForItsNightVariant() {
        Context context = RuntimeEnvironment.getApplication();
        TextView text = new TextView(context);
        SkinUtils.applyTextColor(text, context, R.color.skin_content_foreground, Skin.NIGHT);
        assertEquals(context.getResources().getColor(R.color.skin_content_foreground_night), text.getCurrentTextColor());
        SkinUtils.applyTextColor(text, context, R.color.skin_content_foreground, Skin.DEFAULT);
        assertEquals(context.getResources().getColor(R.color.skin_content_foreground), text.getCurrentTextColor());
    }
}
