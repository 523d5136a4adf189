/*
 * Lists text entries in a titled dialog, where each entry carries its own click listener. addItem
 * appends to the shared items list and notifies the adapter. The adapter's getView delegates to
 * the overridable bindItemView, so subclasses can change how rows look while the list stays the
 * only source of row data. While the list is empty, the ListView is hidden and the empty text view
 * is shown in its place.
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

public class ListDialog extends TitleDialog {

	private BaseAdapter adapter;

	private ListView listView;
	private TextView emptyView;

	/**
	 * Backs the adapter, so an index into this list is the row position.
	 */
	protected List<ListItem> items = new ArrayList<ListItem>();

	public static class ListItem {
		public ListItem(String text, View.OnClickListener listener) {
			this.text = text;
			this.listener = listener;
		}

		public View.OnClickListener listener;
		public String text;

	}

	public ListDialog(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		setContentView(R.layout.app_list_dialog);

		listView = findViewById(R.id.list_dialog_lv);
		emptyView = findViewById(R.id.empty_tv);

		adapter = new ItemAdapter();
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyView);
	}

	protected View bindItemView(int position, View view, ViewGroup parent) {
		// The ListView may pass back a row view it no longer shows; a new row is inflated only
		// when none is offered.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(
					R.layout.app_list_dialog_item, null);
		}

		final ListItem item = items.get(position);

		TextView textView = view.findViewById(R.id.name_tv);
		textView.setText(item.text);

		// A new listener is set on every bind, so a recycled row acts on the item now at its
		// position rather than the one it showed before.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A row whose listener is null does nothing and leaves the dialog open; otherwise
				// the listener runs before the dialog is dismissed.
				if (item.listener != null) {
					item.listener.onClick(view);
					ListDialog.this.dismiss();
				}
			}
		});
		return view;
	}

	private class ItemAdapter extends BaseAdapter {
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
			// The position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return bindItemView(position, convertView, parent);
		}
	}

	public void addItem(String text, View.OnClickListener listener) {
		items.add(new ListItem(text, listener));
		adapter.notifyDataSetChanged();
	}

}
