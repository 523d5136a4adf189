/*
 * Robolectric tests of the settings screens: the hub's entries, theme and language choices,
 * entry-form switches, the About page, and a scan that checks the Chinese strings against the
 * English ones. Each test builds activities with `setup()` and drives them through the shared `Ui`
 * helpers, which tap by visible text and read started intents and toasts. The tests change
 * app-wide settings such as skin, language and sign-in, so `reset()` must run after each one to
 * put those settings back before the next test.
 */
package bravevex.lonicera.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.buxiang.jizhang.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import bravevex.lonicera.TestApp;
import bravevex.lonicera.Ui;
import bravevex.lonicera.model.Language;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.skin.Skin;

/** Settings hub, skin, language, entry-form fields, about pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Runs after every test: clears the app state through `TestApp.reset()`, then puts language
     * and skin back to their defaults, since the theme and language tests change both.
     */
    @After
    public void reset() {
        TestApp.reset();
        Ui.app().getSettings().setAppLanguage(Language.SYSTEM);
        Ui.app().getSettings().setAppSkinStyle(Skin.DEFAULT);
    }

    /**
     * Stores an account with a user id and token in the settings, which is what the hub and theme
     * screens check to count the user as signed in.
     */
    private static void signIn() {
        UserAccount account = new UserAccount();
        account.userId = 7;
        account.token = "token";
        Ui.app().getSettings().setUserAccount(account);
    }

    @Test
    public void hubListsAccountManagementOnlyWhenSignedInAndOpensOptions() {
        // The hub is built before `signIn()`, so it must hide the account entry; after signing in,
        // a new instance is built because this one already laid out its list.
        SettingActivity hub = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(Ui.shows(hub, "Account management"));
        Ui.tap(hub, "Options");
        // Stripping everything up to the last dot turns the started class name into its simple
        // name, so the check does not depend on the package.
        assertEquals("OptionActivity", Ui.started(hub).replaceAll(".*\\.", ""));
        signIn();
        assertTrue(Ui.shows(Robolectric.buildActivity(SettingActivity.class).setup().get(), "Account management"));
    }

    @Test
    public void darkSkinIsForMembersOnly() throws Exception {
        OptionActivity options = Robolectric.buildActivity(OptionActivity.class).setup().get();
        Ui.tap(options, "Theme");
        Ui.tap(options, "Dark");
        // Without a paid membership, choosing Dark must open the membership screen and leave the
        // skin unchanged; the regex keeps only the part of the class name after `.activity.`.
        assertEquals("vip.VipMemberActivity", Ui.started(options).replaceAll(".*\\.activity\\.", ""));
        assertEquals(Skin.DEFAULT, Ui.app().getSettings().getSkinStyle());

        signIn();
        TestApp.setPaid();
        // A new options screen is built after `setPaid()` so the paid state is read when the
        // screen is created.
        options = Robolectric.buildActivity(OptionActivity.class).setup().get();
        Ui.tap(options, "Theme");
        Ui.tap(options, "Dark");
        assertEquals(Skin.NIGHT, Ui.app().getSettings().getSkinStyle());
    }

    @Test
    public void languageChoiceRecreatesTheScreenInThatLanguage() {
        ActivityController<OptionActivity> options = Robolectric.buildActivity(OptionActivity.class).setup();
        Ui.tap(options.get(), "Language");
        Ui.tap(options.get(), "简体中文");
        assertEquals(Language.SIMPLIFIED_CHINESE, Ui.app().getSettings().getAppLanguage());
        // The locale of the recreated screen's resources shows the language change is applied to
        // the screen, not only saved.
        assertEquals("zh", options.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(Ui.shows(Robolectric.buildActivity(SettingActivity.class).setup().get(), "选项"));
        // Setting US directly (no tap) checks that a newly built hub follows the stored language
        // back to English.
        Ui.app().getSettings().setAppLanguage(Language.US);
        assertTrue(Ui.shows(Robolectric.buildActivity(SettingActivity.class).setup().get(), "Options"));
    }

    /** Each Chinese string takes the English one's format arguments in the same order (String.format fails otherwise). */
    @Test
    public void chineseStringsKeepTheFormatArguments() throws Exception {
        Configuration config = new Configuration();
        config.setLocale(Locale.SIMPLIFIED_CHINESE);
        Resources english = Ui.app().getResources();
        Resources chinese = Ui.app().createConfigurationContext(config).getResources();
        int translated = 0;
        // Goes through every string resource id by reflection and resolves it once under the
        // default configuration and once under the Chinese locale.
        for (Field field : R.string.class.getFields()) {
            String en = english.getString(field.getInt(null)), zh = chinese.getString(field.getInt(null));
            assertEquals(field.getName(), arguments(en), arguments(zh));
            // A string that reads the same in both languages counts as untranslated; requiring
            // more than 1000 differences shows the Chinese resources really loaded, otherwise both
            // sides would be English and the argument check would pass trivially.
            translated += en.equals(zh) ? 0 : 1;
        }
        assertTrue(translated > 1000);
    }

    /**
     * Matches one format specifier: an optional position such as `1$`, flags, width, an optional
     * precision and one of s, d, f, x or %. For example, `%1$s paid %2$.2f` gives `%1$s` and
     * `%2$.2f`.
     */
    private static final Pattern ARGUMENT = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[sdfx%]");

    /**
     * Lists the specifiers in the order they appear. Comparing the two lists checks both the count
     * and the order, so a reordered or missing argument fails.
     */
    private static List<String> arguments(String text) {
        List<String> arguments = new ArrayList<>();
        for (Matcher m = ARGUMENT.matcher(text); m.find(); ) {
            arguments.add(m.group());
        }
        return arguments;
    }

    @Test
    public void entryFormFieldsAreSwitchedOnAndOff() {
        DisplayOptionActivity display = Robolectric.buildActivity(DisplayOptionActivity.class).setup().get();
        // Reads the current value first so the test holds whatever the default is: one tap must
        // flip it.
        boolean time = Ui.app().getSettings().isDisplayTransactionTime();
        Ui.tap(display, "Show transaction time");
        assertEquals(!time, Ui.app().getSettings().isDisplayTransactionTime());
        Ui.app().getAccount().setUseSecondaryCategory(true);
        // A new screen is built after subcategories are switched on, so the dependent option is
        // laid out. Tapping Subcategories then switches them off, and that option must disappear.
        display = Robolectric.buildActivity(DisplayOptionActivity.class).setup().get();
        Ui.tap(display, "Subcategories");
        assertFalse(Ui.shows(display, "Parent category selectable"));
    }

    @Test
    public void aboutCopiesTheGroupAndOpensTheTerms() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Ui.tap(about, "QQ group");
        // Tapping the group row must both show the toast and put the exact group number on the
        // system clipboard as the first item.
        assertEquals("Copied", Ui.toast());
        ClipboardManager clipboard = (ClipboardManager) Ui.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("000000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Ui.tap(about, "Privacy policy");
        // `Ui.open` builds the privacy screen from the intent the About page started, so its text
        // view is filled as it would be on a device.
        PrivacyActivity privacy = Ui.open(about, PrivacyActivity.class);
        assertTrue(Ui.text(privacy, R.id.privacy_tv).startsWith("Privacy policy"));
    }
}
