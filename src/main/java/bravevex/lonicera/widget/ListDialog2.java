/*
 * Shows a titled dialog holding a scrollable list of text rows, each with its own click callback.
 * The rows live in items, and DialogItemAdapter feeds them to the ListView by handing each row to
 * getItemView, which subclasses may override to change the row layout. addItem appends a row and
 * refreshes the list. Tapping a row runs its listener and then dismisses the dialog. While items
 * is empty, the list shows the empty_tv view instead.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

public class ListDialog2 extends WideTitleDialog {

    private ListView listView;
    private TextView emptyView;
    private BaseAdapter adapter;
    /**
     * Changing this list outside addItem does not refresh the ListView, because only addItem
     * notifies the adapter.
     */
    protected List<DialogItem> items = new ArrayList<DialogItem>();

    public ListDialog2(Context context) {
        super(context);
        // This runs after WideTitleDialog's constructor has built its frame, so the setContentView
        // below places app_list_dialog inside that frame's content area.
        initView();
    }

    private void initView() {
        setContentView(R.layout.app_list_dialog);
        listView = (ListView) findViewById(R.id.list_dialog_lv);
        emptyView = (TextView) findViewById(R.id.empty_tv);
        adapter = new DialogItemAdapter();
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
    }

    protected View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are recycled, so a new row is inflated only when the ListView offers no old
            // one. The click listener is rebound on every call so that a reused row never fires an
            // earlier item's callback.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_list_dialog_item, null);
        }
        final DialogItem item = items.get(position);
        TextView nameView = (TextView) convertView.findViewById(R.id.name_tv);
        nameView.setText(item.text);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row with a null listener does nothing when tapped and leaves the dialog open;
                // otherwise the callback runs before dismiss.
                if (item.listener != null) {
                    item.listener.onClick(v);
                    ListDialog2.this.dismiss();
                }
            }
        });
        return convertView;
    }

    public void selectItem(int position) {
        listView.setSelection(position);
    }

    public void addItem(String text, View.OnClickListener listener) {
        items.add(new DialogItem(text, listener));
        adapter.notifyDataSetChanged();
    }

    private class DialogItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are the row positions; no stable ids are kept.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, convertView, parent);
        }
    }

    public static class DialogItem {
        public String text;
        public View.OnClickListener listener;

        public DialogItem(String text, View.OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }

}
