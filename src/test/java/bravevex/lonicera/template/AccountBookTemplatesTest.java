package bravevex.lonicera.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import bravevex.lonicera.storage.accountbook.AccountBookType;

@RunWith(RobolectricTestRunner.class)
public class AccountBookTemplatesTest {

    // Choosing a template for a new book: one template per book type, the standard one first, and
    // each cover and logo points at a file copied out of the assets.
    @Test
    public void templatesCoverEveryBookTypeWithCopiedImages() {
        Context context = RuntimeEnvironment.getApplication();
        // The list is kept per process: an earlier test's book creation cached it under that test's files dir.
        ReflectionHelpers.setStaticField(AccountBookTemplates.class, "templates", null);
        AccountBookTemplates.copyTemplateAssets(context);

        List<AccountBookTemplate> templates = AccountBookTemplates.loadTemplates(context);
        assertEquals(AccountBookType.values().length, templates.size());
        assertEquals(AccountBookType.STANDARD, AccountBookTemplates.getDefaultTemplate(context).type);
        // The list just loaded (the cached one keeps an earlier test's files folder).
        for (AccountBookTemplate template : templates) {
            assertEquals(template.type, AccountBookTemplates.getTemplate(context, template.type).type);
            assertTrue(new File(Uri.parse(template.coverUri).getPath()).isFile());
            assertTrue(new File(Uri.parse(template.logoUri).getPath()).isFile());
        }
    }
}
