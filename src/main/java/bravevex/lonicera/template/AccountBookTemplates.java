/*
 * Reads account book templates from a JSON asset chosen by language and caches them in a static
 * list for lookup by type or as a default. The cover and logo URIs point into the app's files
 * directory, which copyTemplateAssets fills from the assets. Images resolve only after that copy
 * has run.
 */
package bravevex.lonicera.template;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.storage.accountbook.AccountBookType;
import bravevex.lonicera.util2.FileUtils2;
import bravevex.lonicera.util2.LocaleUtils2;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountBookTemplates {
    /**
     * Filled once by ensureLoaded and never reloaded, so the language used at the first lookup
     * applies for the life of the process.
     */
    private static List<AccountBookTemplate> templates;

    /**
     * Does not touch the cache. Any read or parse failure, including a missing JSON key, is
     * rethrown as a RuntimeException.
     */
    public static List<AccountBookTemplate> loadTemplates(Context context) {
        try {
            String templateJson;
            // The Chinese file is used when the locale is Chinese, and the English file for every
            // other language.
            if (LocaleUtils2.isChinese(context)) {
                templateJson = FileUtils2.readText(context.getAssets().open("account_book_template/template.json"), "utf-8");
            } else {
                templateJson = FileUtils2.readText(context.getAssets().open("account_book_template/template_en.json"), "utf-8");
            }

            // Strip a leading byte order mark.
            if (templateJson != null && templateJson.startsWith("\ufeff")) {
                templateJson = templateJson.substring(1);
            }
            JSONArray array = new JSONArray(templateJson);
            List<AccountBookTemplate> templates = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                AccountBookTemplate template = new AccountBookTemplate();
                template.name = object.getString("name");
                template.type = AccountBookType.fromId(object.getInt("type"));
                // The JSON path is appended as it stands: a cover of "/cover/a.png" becomes the
                // file account_book_template/cover/a.png under the files directory.
                template.coverUri = Uri.fromFile(new File(context.getFilesDir(), "/account_book_template" + object.getString("cover"))).toString();
                template.logoUri = Uri.fromFile(new File(context.getFilesDir(), "/account_book_template" + object.getString("logo"))).toString();
                template.description = object.getString("description");
                templates.add(template);
            }
            return templates;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first template with a matching type, or null when none matches or the list is
     * empty.
     */
    public static AccountBookTemplate getTemplate(Context context, AccountBookType type) {
        ensureLoaded(context);
        if (templates == null || templates.isEmpty()) {
            return null;
        }
        for (int i = 0; i < templates.size(); i++) {
            AccountBookTemplate template = templates.get(i);
            if (template.type == type) {
                return template;
            }
        }
        return null;
    }

    /**
     * The first entry in the JSON array is the default.
     */
    public static AccountBookTemplate getDefaultTemplate(Context context) {
        ensureLoaded(context);
        if (templates == null || templates.isEmpty()) {
            return null;
        }
        return templates.get(0);
    }

    /**
     * Files that already exist are skipped, so a changed asset with the same name does not replace
     * the copy on disk.
     */
    public static void copyTemplateAssets(Context context) {
        File root = new File(context.getFilesDir(), "account_book_template");
        root.mkdirs();
        File coverDirectory = new File(root, "cover");
        coverDirectory.mkdirs();
        File logoDirectory = new File(root, "logo");
        logoDirectory.mkdirs();
        try {
            String[] coverFiles = context.getAssets().list("account_book_template/cover");
            for (int i = 0; i < coverFiles.length; i++) {
                File coverFile = new File(coverDirectory, coverFiles[i]);
                if (!coverFile.exists()) {
                    FileUtils2.writeStream(coverFile, context.getAssets().open("account_book_template/cover/" + coverFiles[i]), false);
                }
            }

            String[] logoFiles = context.getAssets().list("account_book_template/logo");
            for (int i = 0; i < logoFiles.length; i++) {
                File coverFile = new File(logoDirectory, logoFiles[i]);
                if (!coverFile.exists()) {
                    FileUtils2.writeStream(coverFile, context.getAssets().open("account_book_template/logo/" + logoFiles[i]), false);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An empty list still counts as loaded, so a file with no templates is not read again.
     */
    private static void ensureLoaded(Context context) {
        if (templates == null) {
            templates = loadTemplates(context);
        }
    }
}
