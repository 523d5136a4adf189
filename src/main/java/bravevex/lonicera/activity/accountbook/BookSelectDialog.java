/*
 * Lists every account book from the database as a checkable row and lets the caller preset or read
 * which books are left unchecked. The constructor loads the books, builds the list view and
 * redraws it; callers then preset the state with setExcludedIds, set a floor with setMinCount and
 * attach their action with setDoneButton. The selection lives only in each loaded book's locked
 * flag, where true means checked, and the adapter rows and both id methods all read that same
 * flag.
 */
package bravevex.lonicera.activity.accountbook;

import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;
import bravevex.lonicera.widget.WideTitleDialog;

/**
 * 选择账本的Dialog
 */
public class BookSelectDialog extends WideTitleDialog {
    private BaseAdapter adapter;
    /**
     * Filled by loadBooks and read directly by the adapter, so a change to it shows on screen only
     * after refresh.
     */
    private List<AccountBook> books = new ArrayList<>();
    /**
     * Fewest books that must stay checked; a tap that would uncheck a book while the checked count
     * is already at or below this value is refused.
     */
    private int minCount = 0;
    private TextView doneTv;
    private SQLiteDatabase db;

    public BookSelectDialog(BaseActivity activity, SQLiteDatabase db) {
        super(activity);
        this.db = db;
        loadBooks();
        initView();
        refresh();
    }

    /**
     * A null or empty list counts as containing nothing, so setExcludedIds(null) leaves every book
     * checked.
     */
    private boolean containsId(List<String> ids, String id) {
        if (ids == null || ids.isEmpty()) {
            return false;
        }
        return ids.contains(id);
    }

    /**
     * Clears before adding, so the list is replaced rather than appended to; a null or empty DAO
     * result leaves it empty.
     */
    private void loadBooks() {
        List<AccountBook> bookList = AccountBookDao.queryAll(db);
        books.clear();
        if (bookList != null && !bookList.isEmpty()) {
            books.addAll(bookList);
        }
    }

    private void refresh() {
        adapter.notifyDataSetChanged();
    }

    private void initView() {
        setTitle(R.string.accountbook);
        setContentView(R.layout.accountbook_select_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        doneTv = findViewById(R.id.done_tv);
        ListView listLv = findViewById(R.id.list_lv);
        adapter = new BookAdapter();
        listLv.setAdapter(adapter);
    }

    /**
     * Counts checked books, meaning those whose locked flag is set.
     */
    private int countSelected() {
        int count = 0;
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).locked) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds a new list of the ids of unchecked books, in list order. Example: books A, B, C with
     * only B unchecked give [B].
     */
    public List<String> getExcludedIds() {
        List<String> bookIds = new ArrayList<>();
        for (int i = 0; i < books.size(); i++) {
            AccountBook accountBook = books.get(i);
            if (!accountBook.locked) {
                bookIds.add(accountBook.id);
            }
        }

        return bookIds;
    }

    public void setMinCount(int count) {
        minCount = count;
    }

    public void setDoneButton(int resId, View.OnClickListener listener) {
        doneTv.setText(resId);
        doneTv.setOnClickListener(listener);
    }

    /**
     * Checks each book whose id is absent from bookIds and unchecks the rest, then redraws.
     * Example: [B] over A, B, C leaves A and C checked. With no books loaded it does nothing.
     */
    public void setExcludedIds(List<String> bookIds) {
        if (books == null || books.isEmpty()) {
            return;
        }

        for (int i = 0; i < books.size(); i++) {
            AccountBook accountBook = books.get(i);
            accountBook.locked = !containsId(bookIds, accountBook.id);
        }

        refresh();
    }

    private class BookAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return BookSelectDialog.this.books.size();
        }

        @Override
        public Object getItem(int position) {
            return BookSelectDialog.this.books.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as it is; the name, image and listener below are all
                // rebound on every call, so a reused row shows the current book.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.accountbook_select_dialog_item, null);
            }

            final AccountBook accountBook = BookSelectDialog.this.books.get(position);

            TextView nameTv = convertView.findViewById(R.id.name_tv);
            ImageView checkIv = convertView.findViewById(R.id.check_iv);

            checkIv.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground));

            nameTv.setText(accountBook.name);
            // A new listener is bound on each call so that it captures this row's book, not the
            // book a recycled view showed before.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only unchecking is limited. With minCount 1 and one book checked, tapping
                    // that book shows the minimum-count toast and leaves it checked. Checking an
                    // unchecked book is always allowed.
                    if (accountBook.locked && countSelected() <= minCount) {
                        Toast.makeText(getContext(), getContext().getString(R.string.com_select_min_count, minCount), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Flips the shared flag and redraws the whole list so this row's check image
                    // updates.
                    accountBook.locked = !accountBook.locked;
                    refresh();
                }
            });

            checkIv.setImageResource(accountBook.locked ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);

            return convertView;
        }

    }

}
