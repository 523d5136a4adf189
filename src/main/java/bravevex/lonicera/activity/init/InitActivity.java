/*
 * Shows the first-run screen, where a checkbox row toggles a flag and the OK button starts setup
 * work in the background. If the box is checked, the unlogin init task runs first and has the sync
 * task chained as its next task; otherwise only the sync task runs. When the sync task reports
 * completion, AccountLoadTask picks which account book becomes current. It then refreshes data and
 * closes the screen.
 */
package bravevex.lonicera.activity.init;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.buxiang.jizhang.R;

import java.util.List;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.task.InitUnloginTask;
import bravevex.lonicera.task.SyncTask;
import bravevex.lonicera.util2.BackgroundTask;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 这是初始启动界面
 */
public class InitActivity extends BaseActivity {

    private Button okButton;

    private RelativeLayout unloginLayout;

    private ImageView unloginCheckImage;

    /**
     * Checked by default, so unless the user unticks the row, startInit chains the unlogin init
     * task before the sync task.
     */
    private boolean agreed = true;

    private void initViews() {
        unloginLayout = (RelativeLayout) findViewById(R.id.unlogin_ll);
        unloginCheckImage = (ImageView) findViewById(R.id.unlogin_check_iv);
        unloginCheckImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

        unloginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag and swaps the row's image, so the image always matches
                // the value startInit will read.
                agreed = !agreed;
                unloginCheckImage.setImageResource(agreed ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);
            }

        });

        okButton = (Button) findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                startInit();
            }
        });
    }

    private void startInit() {
        BackgroundTask t1 = new InitUnloginTask(InitActivity.this);
        BackgroundTask t2 = new SyncTask(InitActivity.this);
        // Only t2 gets a listener, so in both branches the account-book load is triggered by the
        // sync task's completion and never by t1 directly.
        t2.setListener(new BackgroundTask.TaskListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onComplete() {
                AccountLoadTask t = new AccountLoadTask();
                t.execute();
            }

        });

        // 勾选时先执行 t1，完成后再执行 t2
        BackgroundTask t = t1;
        if (agreed) {
            t.nextTask = t2;
        } else {
            t = t2;
        }
        t.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init);

        initViews();
    }

    /**
     * Runs its query on AsyncTask's background thread and stores the result in the selected field,
     * which onPostExecute then applies on the main thread. With no account books or exactly one,
     * selected stays null and the current book is left unchanged.
     */
    private class AccountLoadTask extends AsyncTask<Void, Void, Void> {

        private AccountBook selected;

        @Override
        protected Void doInBackground(Void... params) {
            selected = null;
            List<AccountBook> accountBooks = AccountBookDao.queryAll(getDefaultDatabase());
            if (accountBooks == null || accountBooks.isEmpty()) {
                return null;
            }

            if (accountBooks.size() == 1) {
                return null;
            }

            // 有多个账本时，选中最近有记账的账本
            for (int i = 0; i < accountBooks.size(); i++) {
                AccountBook ab = accountBooks.get(i);
                // Fetches only the single most recent transaction of each book and writes its
                // createTime into sortIndex; a book with no transactions gets 0.
                List<Transaction> ts = TransactionDao.listRecentByCreateTime(getDatabase(ab.id), 1);
                if (ts == null || ts.isEmpty()) {
                    ab.sortIndex = 0;
                } else {
                    ab.sortIndex = ts.get(0).createTime;
                }
            }

            for (int i = 0; i < accountBooks.size(); i++) {
                AccountBook ab = accountBooks.get(i);
                // The comparison is strict, so on a tie the earlier book in the list wins.
                // Example: sortIndex values 0, 500, 500 select the second book.
                if ((selected == null) || (selected.sortIndex < ab.sortIndex)) {
                    selected = ab;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (selected != null) {
                getAccountManager().setCurrentAccountBookId(selected.id);
            }

            refreshData(true, false);
            finish();
        }

    }

}
