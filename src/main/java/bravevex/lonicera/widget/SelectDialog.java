/*
 * Lets the user pick Selectable items from a list, in single-choice or multi-choice mode depending
 * on minCount and maxCount. In single-choice mode, where both bounds are 1, the done button is
 * hidden. Tapping a row then selects only that item, reports it, and dismisses the dialog. In
 * multi-choice mode, each tap toggles an item's flag, and the done button checks the selected
 * count against the bounds. An out-of-range count shows a toast and keeps the dialog open;
 * otherwise the selected items are reported sorted by timestamp. Selection state is stored on the
 * item objects themselves, so the caller's objects are changed.
 */
package bravevex.lonicera.widget;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.Selectable;
import bravevex.lonicera.util2.NumberUtils;

public class SelectDialog extends WideTitleDialog {

	public interface OnSelectListener {
		void onSelected(List<Selectable> selectedItems);
	}

	/**
	 * Elements are stored as Object and cast back to Selectable on every read; setItems is the
	 * only method that fills the list.
	 */
	private List<Object> items = new ArrayList<>();

	private BaseAdapter adapter;

	private TextView doneView;

	private OnSelectListener listener;

	/**
	 * The defaults of 1 and MAX_VALUE give multi-choice mode that requires at least one pick.
	 */
	private int minCount = 1;
	private int maxCount = Integer.MAX_VALUE;

	public SelectDialog(BaseActivity baseActivity) {
		super(baseActivity);
		initView6();
	}

	private boolean isSingleChoice() {
		// With min 1 and max 1 this returns true. With min 0 and max 1 it returns false, so that
		// dialog uses the toggle-and-done flow even though at most one item may be chosen.
		return this.minCount == this.maxCount && this.maxCount == 1;
	}

	private void initView6() {
		setContentView(R.layout.app_select_dialog);

		setCancelable(true);
		setCanceledOnTouchOutside(true);

		doneView = findViewById(R.id.done_tv);
		ListView listView = findViewById(R.id.list_lv);

		adapter = new OptionAdapter();
		listView.setAdapter(adapter);

		doneView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a listener, the count bounds are never checked, and done simply
				// dismisses the dialog.
				if (listener != null) {
					int selectedCount = countSelected();
					// For example, with minCount 2 and one item checked, the minimum-count toast
					// appears and the dialog stays open with its selection unchanged.
					if (selectedCount < minCount) {
						Toast.makeText(getContext(),
								getContext().getString(R.string.com_select_min_count, minCount),
								Toast.LENGTH_SHORT).show();
						return;
					}
					if (selectedCount > maxCount) {
						Toast.makeText(getContext(),
								getContext().getString(R.string.com_select_max_count, maxCount),
								Toast.LENGTH_SHORT).show();
						return;
					}
					listener.onSelected(getSelectedItems());
				}
				dismiss();
			}
		});
	}

	private List<Selectable> getSelectedItems() {
		List<Selectable> selectedItems = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			Selectable item = (Selectable) items.get(i);
			if (item.isSelected()) {
				selectedItems.add(item);
			}
		}

		// An empty result skips the sort and is returned as an empty list, never null. Otherwise
		// items are ordered by their getTimestamp values through NumberUtils.compare.
		if (!selectedItems.isEmpty()) {
			Collections.sort(selectedItems, new Comparator<Selectable>() {
				@Override
				public int compare(Selectable o1, Selectable o2) {
					return NumberUtils.compare(o1.getTimestamp(), o2.getTimestamp());
				}
			});
		}
		return selectedItems;
	}

	private int countSelected() {
		int count = 0;
		for (int i = 0; i < items.size(); i++) {
			Selectable item = (Selectable) items.get(i);
			if (item.isSelected()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Forces single-choice mode by setting both bounds to 1 and hiding the done button.
	 */
	public void initView() {
		this.minCount = 1;
		this.maxCount = 1;
		doneView.setVisibility(View.GONE);
	}

	public void setMinCount(int minCount) {
		this.minCount = minCount;
		// Visibility is recomputed from both bounds on every setter call, so setting min and max
		// in either order ends in the same state. For example, setMinCount(1) followed by
		// setMaxCount(1) hides the button on the second call.
		doneView.setVisibility(isSingleChoice() ? View.GONE : View.VISIBLE);
	}

	/**
	 * The references are copied into the dialog's own list, so later changes to the caller's list
	 * do not appear until setItems is called again, although the selection flags on the items are
	 * shared.
	 */
	public void setItems(List<? extends Selectable> items) {
		this.items.clear();
		// Null or empty input leaves the list cleared and still refreshes the view.
		if (items == null || items.isEmpty()) {
			adapter.notifyDataSetChanged();
			return;
		}
		this.items.addAll(items);
		adapter.notifyDataSetChanged();
	}

	public void setOnSelectListener(OnSelectListener listener) {
		this.listener = listener;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
		doneView.setVisibility(isSingleChoice() ? View.GONE : View.VISIBLE);
	}

	private class OptionAdapter extends BaseAdapter {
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
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.app_select_dialog_item, null);
			}

			final Selectable selectable = (Selectable) items.get(position);

			TextView nameView = convertView.findViewById(R.id.name_tv);
			ImageView checkView = convertView.findViewById(R.id.check_iv);

			// The check icon is tinted with the skin foreground color on every bind.
			checkView.setColorFilter(getContext().getResources().getColor(
					R.color.skin_content_foreground));

			nameView.setText(selectable.getTitle(getContext()));

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The mode is checked at tap time, so changing the bounds while the dialog is
					// open changes how the next tap behaves.
					if (isSingleChoice()) {
						// All other items are deselected first, so afterwards only the tapped item
						// is flagged as selected.
						updateSelection(selectable);
						if (listener != null) {
							List<Selectable> selectables = new ArrayList<>();
							selectables.add(selectable);
							listener.onSelected(selectables);
						}
						dismiss();
					} else {
						// Toggling redraws every row so the check icons match the flags; the count
						// is not checked until done is tapped.
						selectable.setSelected(!selectable.isSelected());
						adapter.notifyDataSetChanged();
					}
				}
			});

			// Both branches set the icon, so a recycled row never shows the previous item's check
			// state.
			if (selectable.isSelected()) {
				checkView.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_015);
			} else {
				checkView.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_000);
			}
			return convertView;
		}
	}

	/**
	 * Items are compared by reference, so an equal but distinct object is deselected.
	 */
	private void updateSelection(Selectable selectedItem) {
		for (int i = 0; i < items.size(); i++) {
			Selectable item = (Selectable) items.get(i);
			item.setSelected(item == selectedItem);
		}
	}
}
