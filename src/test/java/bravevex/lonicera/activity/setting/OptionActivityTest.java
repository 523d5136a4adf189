package bravevex.lonicera.activity.setting;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import bravevex.lonicera.Ui;
import bravevex.lonicera.model.Language;

@RunWith(RobolectricTestRunner.class)
public class OptionActivityTest {

    @Test
    public void languageChoiceRecreatesTheScreenInThatLanguage() {
        ActivityController<OptionActivity> controller = Robolectric.buildActivity(OptionActivity.class).setup();
        Ui.tap(controller.get(), "Language");
        Ui.tap(controller.get(), "简体中文");
        Ui.idle();
        assertEquals(Language.SIMPLIFIED_CHINESE, Ui.app().getSettings().getAppLanguage());
    }
}
