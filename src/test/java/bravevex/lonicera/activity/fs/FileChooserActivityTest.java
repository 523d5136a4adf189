/*
 * Robolectric test of the file chooser in file mode and in directory mode, over a folder created
 * in Robolectric's external storage directory. open passes a title and a FileType, and picked
 * checks that the screen ended with RESULT_OK and returns its "file" extra. After each test the
 * app's statics are cleared.
 */
package bravevex.lonicera.activity.fs;

import static bravevex.lonicera.activity.transactions.Ui.tap;
import static bravevex.lonicera.activity.transactions.Ui.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.buxiang.jizhang.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import bravevex.lonicera.activity.transactions.Ui;

@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

    @After
    public void tearDown() {
        Ui.forgetStatics(); // app singletons outlive the test
    }

    private static File picked(Activity a) {
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
        return (File) Shadows.shadowOf(a).getResultIntent().getSerializableExtra("file");
    }

    private static FileChooserActivity open(FileType type) {
        return Ui.open(FileChooserActivity.class, new Intent().putExtra("title", "Choose").putExtra("type", type));
    }

    // A file is picked by walking into its folder; the folder chooser then opens there, makes a new folder
    // (an empty name is refused) and returns it.
    @Test
    public void choosesAFileAndCreatesAFolder() throws Exception {
        // A Statements folder with two CSV files gives the chooser something to walk into.
        File storage = Environment.getExternalStorageDirectory();
        File statements = new File(storage, "Statements");
        statements.mkdirs();
        new File(statements, "jan.csv").createNewFile();
        new File(statements, "feb.csv").createNewFile();

        FileChooserActivity a = open(FileType.FILE);
        tap(a.getWindow().getDecorView(), "Statements");
        // In file mode, tapping a file ends the chooser with that file as its result.
        tap(a.getWindow().getDecorView(), "jan.csv");
        assertEquals(new File(statements, "jan.csv"), picked(a));

        a = open(FileType.DIRECTORY);
        View root = a.getWindow().getDecorView();
        // New folder sits in the overflow menu; settle lets the menu show before its item is
        // tapped.
        a.findViewById(R.id.overflow_iv).performClick();
        Ui.settle();
        tap(top(a), "New folder");
        tap(top(a), "Done");
        // Done with the name left empty is refused with this toast.
        assertEquals("The folder could not be created", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.overflow_iv).performClick();
        Ui.settle();
        tap(top(a), "New folder");
        Ui.type(Ui.field(top(a), "New folder"), "2026");
        tap(top(a), "Done");
        // The new folder appears in the list and is tapped to open it.
        tap(root, "2026");
        tap(root, "@ic_done_white_24dp");
        // The folder is returned as the result and exists on disk as a directory.
        assertEquals(new File(statements, "2026"), picked(a));
        assertTrue(new File(statements, "2026").isDirectory());
    }
}
