/*
 * Shows a dropdown menu in a PopupWindow anchored below a view, with rows built from a list of
 * items that each hold text and a click listener. Items can be added, removed by text, or cleared;
 * each change notifies the adapter so an open popup refreshes. Tapping a row that has a listener
 * runs the listener and then dismisses the popup. Rows flagged as selected get a solid highlight
 * color, and all other rows get a pressable transparent selector.
 */
package bravevex.lonicera.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

public class PopupMenu {

	/**
	 * The activity supplies the inflater context and the resources used for row colors.
	 */
	private Activity activity;

	private PopupWindow popupWindow;

	private ListView listView;

	private BaseAdapter adapter;

	private List<MenuItem> items = new ArrayList<>();

	private int layoutId = R.layout.popup_menu;
	private int itemLayoutId = R.layout.popup_menu_item;

	public PopupMenu(Activity activity) {
		this.activity = activity;
		initView();
	}

	private void initView() {
		View view = LayoutInflater.from(activity).inflate(layoutId, null);
		listView = view.findViewById(R.id.pop_lv);

		popupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		// A focusable popup takes key input from the window beneath it, so the back key goes to
		// the popup.
		popupWindow.setFocusable(true);
		// The empty BitmapDrawable gives the window a background without drawing anything visible.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		adapter = new MenuAdapter();
		listView.setAdapter(adapter);
	}

	public PopupWindow getPopupWindow() {
		return popupWindow;
	}

	public void show(View view, int xoff, int yoff) {
		// A call made while the popup is already showing is ignored; it does not move the popup to
		// the new anchor.
		if (!popupWindow.isShowing()) {
			popupWindow.showAsDropDown(view, xoff, yoff);
		}
	}

	public void removeItem(String text) {
		// Every item with matching text is removed, not only the first. Stepping i back after a
		// removal rechecks the item that slid into slot i. For example, removing B from [A, B, B,
		// C] removes index 1, then finds the second B at index 1 again and removes it too.
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = items.get(i);
			if (item.text.equals(text)) {
				items.remove(i);
				i--;
			}
		}
		adapter.notifyDataSetChanged();
	}

	public void addItem(String text, View.OnClickListener listener) {
		items.add(new MenuItem(text, listener));
		adapter.notifyDataSetChanged();
	}

	public void clearItems() {
		items.clear();
		adapter.notifyDataSetChanged();
	}

	private class MenuAdapter extends BaseAdapter {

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(itemLayoutId, null);
			}
			final MenuItem item = items.get(position);

			TextView textView = convertView.findViewById(R.id.name_tv);
			textView.setText(item.text);

			// The listener is rebound on every call, so a recycled row triggers the item now at
			// its position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (item.listener != null) {
						item.listener.onClick(view);
						dismiss();
					}
				}
			});

			// Both branches set a background, so a recycled row never keeps the previous item's
			// highlight.
			if (item.selected) {
				convertView.setBackgroundColor(activity.getResources().getColor(
						R.color.skin_content_background_selected));
			} else {
				convertView
						.setBackgroundResource(R.drawable.skin_content_background_transparent_selector);
			}
			return convertView;
		}
	}

	public void dismiss() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	public static class MenuItem {
		public String text;
		public View.OnClickListener listener;
		/**
		 * When true, the row uses the selected background color instead of the pressable selector.
		 */
		public boolean selected;

		public MenuItem(String text, View.OnClickListener listener) {
			this.text = text;
			this.listener = listener;
		}

	}
}
