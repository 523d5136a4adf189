/*
 * Form for creating or editing a help article. When the intent carries an "article" extra, the
 * fields are filled from it and saving sends an update request with its id; without one, defaults
 * are filled in and saving sends an add request. Content is typed as plain lines, and the heading
 * buttons wrap the current line in `<hN>` tags. On save, newlines touching heading tags are
 * dropped and the remaining line breaks become `<br>`; `setContent` turns `<br>` back into
 * newlines for editing. `onCreate` runs `loadArticle` before `initViews` because `initViews`
 * branches on `article`.
 */
package bravevex.lonicera.activity.help;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.buxiang.jizhang.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Notice;
import bravevex.lonicera.request.helparticle.HelpArticleAddRequest;
import bravevex.lonicera.request.helparticle.HelpArticleUpdateRequest;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.ViewUtils;

public class AddHelpArticleActivity extends TitleActivity {
    private EditText languageEditText;
    private EditText nameEditText;
    private EditText orderNumberEditText;
    private EditText contentEditText;
    private Notice article;

    private void loadArticle() {
        // Stays null when there is no extra, which puts the screen in add mode.
        article = (Notice) getIntent().getSerializableExtra("article");
    }

    private void initViews() {
        setTitleText("添加帮助文章");
        setMoreEnabled(false);

        ImageView doneButton = addActionButton(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_save));
        doneButton.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is checked at click time, against the article loaded in `onCreate`.
                if (article != null) {
                    updateArticle();
                } else {
                    saveNewArticle();
                }
            }
        });

        languageEditText = findViewById(R.id.language_et);
        nameEditText = findViewById(R.id.name_et);
        orderNumberEditText = findViewById(R.id.order_number_et);
        contentEditText = findViewById(R.id.content_et);

        if (article != null) {
            ViewUtils.setTextAndSelectEnd(languageEditText, article.language);
            ViewUtils.setTextAndSelectEnd(nameEditText, article.title);
            ViewUtils.setTextAndSelectEnd(orderNumberEditText, String.valueOf(article.orderNumber));

            setContent(article.content);
        } else {
            // New articles default to the language code of the app's language setting, and to the
            // "orderNumber" extra for the sort number. A missing extra gives 1, and a zero or
            // negative value is raised to 1 (for example, 0 becomes 1).
            ViewUtils.setTextAndSelectEnd(languageEditText,
                    getSettings().getAppLanguage().getLocale().getLanguage());
            int orderNumber = getIntent().getIntExtra("orderNumber", 1);
            if (orderNumber <= 0) {
                orderNumber = 1;
            }
            ViewUtils.setTextAndSelectEnd(orderNumberEditText, String.valueOf(orderNumber));
        }

        findViewById(R.id.h1_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertHeading(1);
            }
        });

        findViewById(R.id.h2_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertHeading(2);
            }
        });

        findViewById(R.id.h3_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertHeading(3);
            }
        });

        findViewById(R.id.h4_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertHeading(4);
            }
        });

        findViewById(R.id.h5_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertHeading(5);
            }
        });

        findViewById(R.id.h6_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertHeading(6);
            }
        });
    }

    /**
     * Reads and trims each field into an add request. If the order number is not an integer (an
     * empty field included), a toast appears and the method returns before any request or loading
     * dialog. The language text goes through `encryptValue`, and `encodeParam` with the token is
     * called only after every field has been set.
     */
    private void saveNewArticle() {
        HelpArticleAddRequest request = new HelpArticleAddRequest();
        request.encryptValue(languageEditText.getText().toString().trim());
        request.setTitle(nameEditText.getText().toString().trim());
        try {
            request.setOrderNumber(Integer.valueOf(orderNumberEditText.getText().toString().trim()));
        } catch (NumberFormatException e) {
            showToast("排序号必须是整数");
            return;
        }
        request.setContent(getContent());
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        // `onComplete` hides the loading dialog; only code 200 closes the screen, and any other
        // code leaves the form open with an error toast.
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int code, Void response) {
                if (code == 200) {
                    finish();
                    showToast("添加成功");
                } else {
                    showToast("添加出错");
                }
            }
        });
        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * Same flow as `saveNewArticle`, with the article id added. It is only reached when `article`
     * is non-null.
     */
    private void updateArticle() {
        HelpArticleUpdateRequest request = new HelpArticleUpdateRequest();
        request.setId(article.id);
        request.encryptValue(languageEditText.getText().toString().trim());
        request.setTitle(nameEditText.getText().toString().trim());
        try {
            request.setOrderNumber(Integer.valueOf(orderNumberEditText.getText().toString().trim()));
        } catch (NumberFormatException e) {
            showToast("排序号必须是整数");
            return;
        }
        request.setContent(getContent());
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int code, Void response) {
                if (code == 200) {
                    finish();
                    showToast("更新成功");
                } else {
                    showToast("更新出错");
                }
            }
        });
        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * Blank content is sent as null. Otherwise heading newlines are removed first, and then each
     * line break becomes `<br>`, with "\r\n" replaced first so that it yields one `<br>` rather
     * than two.
     */
    private String getContent() {
        String content = contentEditText.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        content = normalizeHeadings(content);
        return content.replaceAll("\r\n", "<br>").replaceAll("\n", "<br>").replaceAll("\r", "<br>");
    }

    /**
     * Wraps the text from the start of the cursor's line up to the cursor in heading tags of the
     * given level. Blank content does nothing, and if the text before the cursor already ends with
     * this level's end tag, nothing changes, so repeated taps don't nest tags. The field is
     * rewritten from the trimmed text.
     */
    private void insertHeading(int level) {
        String content = contentEditText.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            return;
        }
        String startTag = "<h" + level + ">";
        String endTag = "</h" + level + ">";

        int selectEnd = contentEditText.getSelectionEnd();
        // the cursor may lie beyond the trimmed text
        selectEnd = Math.max(0, Math.min(selectEnd, content.length()));
        String preText = content.substring(0, selectEnd);
        if (preText.endsWith(endTag)) {
            return;
        }

        // Because the content is trimmed, a newline can never sit at position 0, so index 0 here
        // means the cursor is on the first line.
        int index = preText.lastIndexOf('\n');
        if (index < 0) {
            index = 0;
        }

        // First-line case: everything before the cursor is wrapped, and the cursor is placed right
        // after the end tag.
        if (index == 0) {
            contentEditText.setText(startTag + preText + endTag + content.substring(selectEnd));
            try {
                contentEditText.setSelection((startTag + preText + endTag).length());
            } catch (Exception ignored) {
            }
            KeyboardUtils.showKeyboard(contentEditText);
            return;
        }

        // Example: "Intro\nTips" with the cursor at 10 and level 2 gives index 5 and the result
        // "Intro\n<h2>Tips</h2>", with the cursor after "</h2>".
        contentEditText.setText(preText.substring(0, index + 1) + startTag + preText.substring(index + 1) + endTag
                + content.substring(selectEnd));
        try {
            contentEditText.setSelection((preText.substring(0, index + 1) + startTag + preText.substring(index + 1) + endTag)
                    .length());
        } catch (Exception ignored) {
        }
        KeyboardUtils.showKeyboard(contentEditText);
    }

    /**
     * Strips every newline directly before or after an opening or closing h1–h6 tag, so that
     * `getContent` does not add `<br>` next to headings. Example: "Intro\n<h2>Tips</h2>\nMore"
     * becomes "Intro<h2>Tips</h2>More".
     */
    private String normalizeHeadings(String content) {
        if (TextUtils.isEmpty(content)) {
            return content;
        }

        Pattern pattern = Pattern.compile("\n*</?h[1-6]>\n*");
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            String tag = matcher.group();
            if (!tag.contains("\n")) {
                continue;
            }

            String newTag = tag.replaceAll("\n", "");
            content = content.substring(0, matcher.start()) + newTag + content.substring(matcher.end());
            // After each rewrite, the matcher restarts from the beginning of the new string. The
            // loop ends because every rewrite removes at least one newline, and matches with no
            // newline are simply passed over.
            matcher.reset(content);
        }

        return content;
    }

    /**
     * Reverses only the `<br>` conversion. Newlines removed around headings on save are not
     * restored, so "<h2>Tips</h2>More" shows on one line.
     */
    private void setContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            content = content.replaceAll("<br>", "\n");
        }
        ViewUtils.setTextAndSelectEnd(contentEditText, content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_article_add);

        loadArticle();
        initViews();
    }
}
