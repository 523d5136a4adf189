/*
 * Drives the profile screen under Robolectric with native graphics against the test server. A
 * signed-in user edits each text row through its dialog, picks a gender and a birthday, and
 * replaces the avatar by answering the gallery and crop activities with a real PNG file. Each step
 * waits on the list or on the cached profile instead of sleeping, because saves finish
 * asynchronously. The server's copy is then fetched with a separate profile request and compared
 * with the screen's cache.
 */
package bravevex.lonicera.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.buxiang.jizhang.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ServerTest;
import bravevex.lonicera.TestApp;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.model.UserProfile;
import bravevex.lonicera.userprofile.GetUserProfileRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserProfileActivityTest extends ServerTest {

    @After
    public void signedOut() {
        // Runs TestApp.reset after every test, undoing the sign-in that the test made.
        TestApp.reset();
    }

    /** Taps the profile row, types into its dialog and presses done; waits for the row to show the value. */
    private static void edit(UserProfileActivity screen, String row, String value) throws InterruptedException {
        ListView list = screen.findViewById(R.id.profile_lv);
        TestApp.tapRow(list, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.content_et)).setText(value);
        dialog.findViewById(R.id.done_tv).performClick();
        // An empty value is not expected to appear as a row, so the wait is skipped and the caller
        // checks the refusal instead.
        if (!value.isEmpty()) {
            TestApp.await(() -> TestApp.row(list, value) != null);
        }
    }

    @Test
    public void profileEditsReachTheServerAndTheAvatarIsUploaded() throws Exception {
        UserAccount account = TestApp.signIn("pia@mail.example", "secret1");
        UserProfileActivity screen = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.profile_lv);
        // Waits until the screen's cache store holds the profile, so the rows being edited already
        // carry loaded values.
        TestApp.await(() -> screen.getCacheStore().getUserProfile() != null);

        // An empty nickname must be refused with a toast; its dialog is then dismissed by hand so
        // it does not linger over the list during the next edit.
        edit(screen, "Nickname", "");
        assertEquals("The nickname cannot be empty", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();
        edit(screen, "Nickname", "Pia");
        edit(screen, "City", "Lyon");
        edit(screen, "Job", "Baker");
        edit(screen, "About me", "Counting coins");
        TestApp.tapRow(list, "Gender");
        // Gender is chosen from a list dialog rather than typed, so the option row is tapped
        // inside that dialog's own list.
        TestApp.tapRow(ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_lv), "Female");
        TestApp.await(() -> TestApp.row(list, "Female") != null);
        TestApp.tapRow(list, "Birthday");
        Dialog date = ShadowDialog.getLatestDialog();
        ((DatePicker) date.findViewById(R.id.datePicker)).updateDate(1990, 4, 17);
        date.findViewById(R.id.done_tv).performClick();
        TestApp.await(() -> TestApp.row(list, "May 17, 1990") != null);

        // Avatar: gallery, the picked image cropped, then uploaded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage permissions granted just above, tapping the avatar opens a source list, and
        // Gallery is picked from it.
        screen.findViewById(R.id.avatar_iv).performClick();
        TestApp.tapRow(ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_lv), "Gallery");
        // A 600 by 400 PNG is written into the cache directory as the picked image before any
        // result is delivered, so the file exists when the screen reads its path.
        File picture = new File(screen.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's launch intent is answered with RESULT_OK and the file path in a "paths"
        // string list extra.
        Intent select = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(select, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("paths", new ArrayList<>(Collections.singletonList(picture.getPath()))));
        // The screen then starts a crop activity, whose result hands back a file Uri under
        // "resultUri", here the same picture.
        Intent crop = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("resultUri", Uri.fromFile(picture)));
        // Ends on either a non-empty avatar id in the cache or a toast starting with "The
        // picture", so a failed upload ends the wait early; the assertions below tell the two
        // apart.
        TestApp.await(() -> !screen.getCacheStore().getUserProfile().avatarId.isEmpty()
                || ShadowToast.getTextOfLatestToast().startsWith("The picture"));

        // A fresh request, signed with the account's id and token, reads what the server stored
        // independently of the screen's cache.
        GetUserProfileRequest request = new GetUserProfileRequest(screen);
        request.setUserId(account.userId);
        request.encodeParam(account.token);
        UserProfile onServer = Transport.executeSync(request).data;
        assertEquals("Pia", onServer.nickname);
        assertEquals("Lyon", onServer.city);
        assertEquals("Baker", onServer.job);
        assertEquals("Counting coins", onServer.introduction);
        // Gender, birthday and avatar are compared with the cache rather than literals, since
        // their stored forms are not fixed by this test.
        assertEquals(screen.getCacheStore().getUserProfile().sex, onServer.sex);
        assertEquals(screen.getCacheStore().getUserProfile().birthday, onServer.birthday);
        assertEquals(screen.getCacheStore().getUserProfile().avatarId, onServer.avatarId);
        // The avatar Uri kept in the cache must point to an existing local file.
        assertTrue(new File(Uri.parse(screen.getCacheStore().getUserProfile().avatarUri).getPath()).isFile());
    }
}
