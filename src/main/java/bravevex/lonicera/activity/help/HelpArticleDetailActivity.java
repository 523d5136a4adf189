/*
 * Displays one help article passed in the "article" extra: the title as plain text, and the
 * content rendered from HTML. For a logged-in account whose email equals one fixed address, an
 * edit action opens the add/edit screen for this article. `onCreate` loads the article before
 * building the views, and `initViews` reads the article's fields without a null check, so the
 * extra must be present.
 */
package bravevex.lonicera.activity.help;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Notice;
import bravevex.lonicera.util2.DensityUtils;

public class HelpArticleDetailActivity extends TitleActivity {
    private TextView titleTextView;
    private TextView contentTextView;

    private Notice article;

    private void loadArticle() {
        article = (Notice) getIntent().getSerializableExtra("article");
    }

    private void initViews() {
        setTitle(R.string.setting_best_practices);
        setMoreEnabled(false);

        // Editing is offered only to the operator account that may add and delete articles on
        // the list screen.
        boolean canEdit = getSettings().isLoggedIn() && "developer@mail.example".equals(getSettings().getEmail());
        if (canEdit) {
            ImageView editButton = addActionButton(R.drawable.ic_action_edit, 0, null, getString(R.string.com_edit));
            editButton.setPadding(DensityUtils.dpToPx(this, 12), 0, DensityUtils.dpToPx(this, 12), 0);
            editButton.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the article loaded in `onCreate` and its own order number to the
                    // editor screen.
                    ActivityNavigator.openAddHelpArticle(HelpArticleDetailActivity.this, article, article.orderNumber);
                }
            });
        }

        titleTextView = (TextView) findViewById(R.id.question_title_tv);
        contentTextView = (TextView) findViewById(R.id.question_content_tv);
        // An empty title or empty content leaves the layout's default text in place.
        if (!TextUtils.isEmpty(article.title)) {
            titleTextView.setText(article.title);
        }

        if (!TextUtils.isEmpty(article.content)) {
            // `Html.fromHtml` renders the `<br>` and `<hN>` tags written by the editor's
            // `getContent` as line breaks and headings.
            contentTextView.setText(Html.fromHtml(article.content));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_article_detail);

        loadArticle();
        initViews();
    }
}
