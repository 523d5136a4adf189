package bravevex.lonicera;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.buxiang.jizhang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void appResourcesAreReadFromTheResourceApk() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("bravevex.lonicera", context.getPackageName());
        assertEquals("Lonicera", context.getString(R.string.app_name));
    }
}
