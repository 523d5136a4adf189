/*
 * Shows a list of help articles fetched from the server, and for one fixed logged-in account also
 * lets the user add and delete articles. onCreate builds the views and adapter first, then
 * loadArticles sends the list request. Its callback replaces the contents of the shared articles
 * list and tells the adapter, which reads that same list for every row. Tapping a row opens its
 * detail and tapping the footer copies a text to the clipboard. For the privileged account, a long
 * press asks for confirmation before deleteArticle sends a delete request.
 */
package bravevex.lonicera.activity.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Notice;
import bravevex.lonicera.request.helparticle.HelpArticleDeleteRequest;
import bravevex.lonicera.request.helparticle.HelpArticleListRequest;
import bravevex.lonicera.util2.ClipboardUtils;
import bravevex.lonicera.util2.LocaleUtils2;
import bravevex.android.sdk.network.CachePolicy;
import bravevex.android.sdk.network.Transport;

public class HelpArticleListActivity extends TitleActivity {

    private ListView listView;

    private BaseAdapter adapter;

    /**
     * Backing store that ArticleAdapter reads on every getCount and getView call; loadArticles
     * replaces its contents in place, so the adapter keeps the same list reference.
     */
    List<Notice> articles = new ArrayList<>();

    private void loadArticles() {
        HelpArticleListRequest request = new HelpArticleListRequest();
        // The language code passed to the request through encryptValue is "zh" for a Chinese
        // locale and "en" for any other.
        request.encryptValue(LocaleUtils2.isChinese(getApplicationContext()) ? "zh" : "en");
        request.setCache(getCacheStore());
        request.setCachePolicy(CachePolicy.NETWORK_PRIOR);
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                // Closes the loading dialog that was opened just before the request was enqueued.
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int code, List<Notice> result) {
                // Any code other than 200, or a null or empty result, leaves the current list and
                // adapter untouched, so rows already on screen stay there.
                if (code == 200 && result != null && !result.isEmpty()) {
                    articles.clear();
                    articles.addAll(result);
                    refreshArticles();
                }
            }
        });
        showLoadingDialog();
        Transport.enqueue(request);
    }

    final void refreshArticles() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Gives the sort number for a new article: one past the orderNumber of the last list entry, or
     * 1 when the list is empty. For example, a last orderNumber of 7 gives 8. Only the last
     * element is read, not the maximum, so the result depends on the last entry carrying the
     * highest number.
     */
    private int nextSortIndex() {
        if (articles == null || articles.isEmpty()) {
            return 1;
        }
        return articles.get(articles.size() - 1).orderNumber + 1;
    }

    private void setupViews() {
        setTitle(R.string.setting_best_practices);
        setMoreEnabled(false);

        // The add button and its handler are set up only for a logged-in account whose email
        // equals one fixed value; every other user gets no add action.
        if (getSettings().isLoggedIn() && "developer@mail.example".equals(getSettings().getEmail())) {
            setAddEnabled(true);
            setAddClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openAddHelpArticle(HelpArticleListActivity.this,
                            null, nextSortIndex());
                }
            });
        }

        listView = (ListView) findViewById(R.id.lv);
        listView.setEmptyView(findViewById(R.id.empty_tv));
        View footerView = LayoutInflater.from(this).inflate(R.layout.help_article_list_footer,
                null);
        // Tapping the footer copies a string resource to the clipboard and confirms with a toast.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardUtils.copyText(getApplicationContext(), getString(R.string.setting_about_contact_qq_group_number));
                showToast(R.string.com_copied);
            }
        });
        // On older platform versions addFooterView must be called before setAdapter, which is why
        // the adapter is attached only after it.
        listView.addFooterView(footerView);
        adapter = new ArticleAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Sends a delete request for one article by its id. On code 200 the activity finishes and
     * shows a success toast. Any other code shows an error toast and leaves the screen open.
     */
    private void deleteArticle(Notice article) {
        HelpArticleDeleteRequest request = new HelpArticleDeleteRequest();
        request.setUserId(getSettings().getUserId());
        request.encodeParam(getSettings().getToken());
        request.setId(article.id);
        request.setCallback(request.new ActivityCallback(this) {
            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int code, Void result) {
                if (code == 200) {
                    finish();
                    showToast("删除成功");
                } else {
                    showToast("删除出错");
                }
            }
        });
        showLoadingDialog();
        Transport.enqueue(request);
    }

    /**
     * The views and adapter must exist before loadArticles runs, because its callback calls
     * refreshArticles, which uses adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_article);
        setupViews();
        loadArticles();
    }

    /**
     * Maps articles to rows. The item id is simply the position.
     */
    private class ArticleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Object getItem(int position) {
            return articles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and a reused convertView keeps its old listeners, so both
            // listeners below are reassigned on every bind to point at the current notice.
            if (convertView == null) {
                convertView = LayoutInflater.from(HelpArticleListActivity.this).inflate(R.layout.help_article_list_item, null);
            }
            final Notice notice = articles.get(position);
            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            nameTv.setText(notice.title);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openHelpArticleDetail(HelpArticleListActivity.this, notice);
                }
            });
            // The long-press delete uses the same account check as the add button. For anyone else
            // the listener is set to null, so a recycled row never keeps one from an earlier bind.
            convertView.setOnLongClickListener(getSettings().isLoggedIn() && "developer@mail.example".equals(getSettings().getEmail()) ? new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showConfirmDialog("您确定要删除该帮助文章吗？", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteArticle(notice);
                        }
                    });
                    // Returning true consumes the long press so the row's normal click does not
                    // also fire.
                    return true;
                }
            } : null);
            return convertView;
        }
    }

}
