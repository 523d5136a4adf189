/*
 * Builds the backup settings list in a fixed order: a row summarising which account books are
 * backed up, a row for local backups, one row per saved WebDAV config showing its name and
 * username, and a last row to add a WebDAV service. The first row opens a book dialog whose Done
 * button saves the excluded book ids to the account manager and then calls onDataRefreshed.
 */
package bravevex.lonicera.activity.backup;

import android.view.View;

import com.buxiang.jizhang.R;

import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.accountbook.BookSelectDialog;
import bravevex.lonicera.activity.setting.AbstractOptionActivity;
import bravevex.lonicera.backup.WebDavBackupConfig;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;

/**
 * 备份设置页面
 */
public class BackupActivity extends AbstractOptionActivity {

    /**
     * The one open book dialog; replaced on each open and dismissed in onDestroy.
     */
    private BookSelectDialog accountBookDialog;

    /**
     * Returns the names of account books not in the excluded id list, in query order, joined by "
     * , "; it touches no views. For books A, B, C with B excluded the result is "A , C".
     */
    private String initViews() {
        List<AccountBook> all = AccountBookDao.queryAll(getDefaultDatabase());
        // A null or empty book list gives an empty summary; excluding every book does too.
        if (all == null || all.isEmpty()) {
            return "";
        }

        List<String> excludeIds = getAccountManager().getNotAllowBackupAccountBookIds();

        StringBuilder builder = new StringBuilder();
        // Starts false and turns true after the first kept name, so only later names are preceded
        // by the separator.
        boolean first = false;
        for (int i = 0; i < all.size(); i++) {
            AccountBook accountBook = all.get(i);
            if (excludeIds != null && !excludeIds.isEmpty() && excludeIds.contains(accountBook.id)) {
                continue;
            }
            if (first) {
                builder.append(" , ");
            } else {
                first = true;
            }
            builder.append(accountBook.name);
        }

        return builder.toString();
    }


    private void showAccountBookDialog() {
        if (accountBookDialog != null) {
            accountBookDialog.dismiss();
        }
        accountBookDialog = new BookSelectDialog(this, getDefaultDatabase());

        accountBookDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                accountBookDialog.dismiss();
                // The excluded ids are read after dismiss and saved as the account manager's list
                // of books not allowed in backups.
                List<String> excludeIds = accountBookDialog.getExcludedIds();
                getAccountManager().setNotAllowBackupAccountBookIds(excludeIds);
                onDataRefreshed();
            }
        });
        accountBookDialog.setMinCount(1);
        // The dialog opens with the currently saved exclusions preselected.
        accountBookDialog.setExcludedIds(getAccountManager().getNotAllowBackupAccountBookIds());
        accountBookDialog.show();
    }


    @Override
    public String getOptionsTitle() {
        return getString(R.string.backup);
    }

    @Override
    public void loadOptions() {
        // The summary is computed when options load, from the exclusions saved at that moment.
        options.add(new OptionItem(getString(R.string.backup_allow_account_books), initViews(), false, false, new OptionClickListener() {
            @Override
            public void onClick2(View v, OptionItem optionItem) {
                showAccountBookDialog();
            }
        }));
        options.add(new OptionItem(getString(R.string.backup_local), getString(R.string.backup_local_hint), false, false, new OptionClickListener() {
            @Override
            public void onClick2(View v, OptionItem optionItem) {
                ActivityNavigator.openBackupGroup(BackupActivity.this);
            }
        }));

        // WebDAV rows sit between the local row and the add row, one per saved config in stored
        // order; a null or empty list adds none.
        List<WebDavBackupConfig> configs = getAccountManager().getWebDavBackupConfigs();
        if (configs != null && !configs.isEmpty()) {
            for (int i = 0; i < configs.size(); i++) {
                final WebDavBackupConfig config = configs.get(i);
                options.add(new OptionItem(config.getName(), config.getUsername(), false, false, new OptionClickListener() {
                    @Override
                    public void onClick2(View v, OptionItem optionItem) {
                        ActivityNavigator.openWebDavBackupGroup(BackupActivity.this, config.getId());
                    }
                }));
            }
        }


        options.add(new OptionItem(getString(R.string.backup_webdav), getString(R.string.backup_webdav_hint), false, false, new OptionClickListener() {
            @Override
            public void onClick2(View v, OptionItem optionItem) {
                ActivityNavigator.openAddWebDav(BackupActivity.this);
            }
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity.
        if (accountBookDialog != null) {
            accountBookDialog.dismiss();
            accountBookDialog = null;
        }
    }
}
