/*
 * Shows the active tags from the main database in a list, where a long press starts
 * multi-selection and a plain tap either toggles selection or opens that tag's transactions. All
 * selection state lives in the selected flag of each Category in the tags list. The query methods
 * over that list (count, all-selected, has-selection) drive refreshView, which switches the title
 * bar between a normal mode with the FAB and a selection mode with rename and delete actions. Add,
 * rename and delete write through TagDao and then call refreshData(true); the list itself is only
 * rebuilt in onDataRefreshed.
 */
package bravevex.lonicera.activity.tag;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.database.TagDao;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.EditDialog;

public class TagActivity extends TitleActivity {

	/**
	 * The tag list view; it is hidden whenever tags is empty so that emptyView shows instead.
	 */
	private ListView listView;
	private BaseAdapter adapter;
	private TextView emptyView;
	private ConfirmDialog deleteDialog;
	private EditDialog renameDialog;
	private FloatingActionButton fab;
	private ImageView editButton;
	private ImageView deleteButton;

	/**
	 * Backing list for the adapter; it is cleared and refilled in place, so the adapter keeps
	 * reading the same instance.
	 */
	private List<Category> tags = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag);

		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Both dialogs are dismissed and dropped here so neither outlives the activity's window.
		if (deleteDialog != null) {
			deleteDialog.dismiss();
			deleteDialog = null;
		}
		if (renameDialog != null) {
			renameDialog.dismiss();
			renameDialog = null;
		}
	}

	@Override
	public void onBackPressed() {
		// With a selection active, back first leaves selection mode, and only a second press
		// closes the activity.
		if (hasSelection()) {
			clearSelection();
			refreshView();
			return;
		}

		super.onBackPressed();
	}

	private void initViews() {
		// Runs before any data is loaded, so the count shown here is 0 until refreshView rewrites
		// the title.
		setTitleText(getString(R.string.app_label) + " (" + tags.size() + ")");
		setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		setSlideMenu(false);
		addMenuLabel(getString(R.string.app_settings));

		emptyView = (TextView) findViewById(R.id.empty_tv);
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAddDialog();
			}
		});

		// The rename and delete actions start hidden and are shown only by refreshView while tags
		// are selected.
		editButton = addActionButton(R.drawable.ic_action_edit, R.drawable.skin_title_mask_background_transparent_selector, null, getString(R.string.com_rename));
		deleteButton = addActionButton(R.drawable.ic_action_trash, R.drawable.skin_title_mask_background_transparent_selector, null, getString(R.string.com_delete));
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showRenameDialog();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDeleteDialog();
			}
		});
		editButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);

		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddDialog();
			}
		});

		listView = (ListView) findViewById(R.id.lv);
		View footerView = LayoutInflater.from(this).inflate(R.layout.tag_list_footer, null);
		// The footer is added before setAdapter; the list view wraps the adapter at that point to
		// include it.
		listView.addFooterView(footerView);
		adapter = new TagAdapter();
		listView.setAdapter(adapter);
	}


	/**
	 * Brings every selection-dependent part of the screen up to date and must be called after any
	 * change to tags or to a selected flag. For example, with 5 tags and 2 selected, the title
	 * reads "2", rename stays hidden because it needs exactly one, delete shows and the FAB hides.
	 */
	private void refreshView() {
		if (tags.size() > 0) {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Skipped when the list is empty because the list view is hidden then anyway.
			adapter.notifyDataSetChanged();
		} else {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}

		int selected = getSelectedCount();
		if (selected > 0) {
			setTitleText(String.valueOf(getSelectedCount()));
			setTitleBackgroundColor(getResources().getColor(R.color.skin_title_mask));
			setActionBackground(R.drawable.skin_title_mask_background_transparent_selector);
			if (selected == 1) {
				editButton.setVisibility(View.VISIBLE);
			} else {
				editButton.setVisibility(View.GONE);
			}
			deleteButton.setVisibility(View.VISIBLE);
			hideFab();
		} else {
			setTitleText(getString(R.string.app_label) + " (" + tags.size() + ")");
			setTitleBackgroundColor(getResources().getColor(R.color.skin_title_background));
			setActionBackground(R.drawable.skin_title_background_transparent_selector);
			editButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			showFab();
		}

		updateTitleActions();
	}

	/**
	 * Rebuilds the overflow menu from scratch so that its items match the current state:
	 * select-all appears only when there are tags, and sync only when nothing is selected.
	 */
	private void updateTitleActions() {
		dismissTitleMenu();

		if (hasTags()) {
			addMenuItem(getString(R.string.com_select_all), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The same item toggles: when every tag is already selected it clears the
					// selection instead.
					if (isAllSelected()) {
						clearSelection();
					} else {
						selectAll();
					}

					refreshView();
				}
			});
		}

		if (canSync()) {
			addMenuItem(getString(R.string.app_sync), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					requireLogin();
				}
			});
		}

		setMoreEnabled(true);
	}

	/**
	 * Only marks the selected tags through TagDao and leaves tags untouched, so the caller must
	 * trigger a data refresh afterwards.
	 */
	private void deleteSelectedTags() {
		List<Category> selectedTags = getSelectedTags();
		if (selectedTags == null || selectedTags.isEmpty()) {
			return;
		}

		for (int i = 0; i < selectedTags.size(); i++) {
			Category tag = selectedTags.get(i);
			TagDao.markDeleted(getMainDatabase(), tag.id);
		}
	}

	/**
	 * Returns true when something was written. An unknown name is inserted with a newly generated
	 * id. An existing row whose checked flag is set has the flag cleared and is updated. An
	 * existing row without the flag leaves the database unchanged and returns false, which the
	 * caller reports as a duplicate name.
	 */
	private boolean addTag(String tagName) {
		SQLiteDatabase db = getMainDatabase();
		Category tag = TagDao.findByName(db, tagName);
		if (tag == null) {
			tag = new Category(TagDao.generateId(db), tagName);
			TagDao.insert(db, tag);
			return true;
		}

		if (tag.checked) {
			tag.checked = false;
			TagDao.update(db, tag);
			return true;
		}

		return false;
	}

	/**
	 * Renames the first selected tag, and refuses with false when any tag already has the new
	 * name. The caller must first ensure that a selection exists, since get(0) throws on an empty
	 * selection.
	 */
	private boolean renameSelectedTag(String newTagName) {
		SQLiteDatabase db = getMainDatabase();
		Category tag = getSelectedTags().get(0);
		Category existTag = TagDao.findByName(db, newTagName);
		if (existTag == null) {
			tag.name = newTagName;
			TagDao.update(db, tag);
			return true;
		}

		return false;
	}

	@Override
	public void onDataRefreshed() {
		super.onDataRefreshed();

		// Fresh Category objects come from the database, so any earlier selection is lost on each
		// refresh.
		this.tags.clear();
		List<Category> tags = TagDao.listActive(getMainDatabase());
		if (tags != null && !tags.isEmpty()) {
			this.tags.addAll(tags);
		}

		refreshView();
	}

	public int getSelectedCount() {
		int selectedCount = 0;
		for (int i = 0; i < this.tags.size(); i++) {
			Category tag = this.tags.get(i);
			if (tag.selected) {
				selectedCount++;
			}
		}
		return selectedCount;
	}

	public List<Category> getSelectedTags() {
		List<Category> selectedTags = new ArrayList<>();
		for (int i = 0; i < this.tags.size(); i++) {
			Category tag = this.tags.get(i);
			if (tag.selected) {
				selectedTags.add(tag);
			}
		}
		return selectedTags;
	}

	/**
	 * Only resets the flags; the caller must call refreshView to update the screen.
	 */
	public void clearSelection() {
		for (int i = 0; i < this.tags.size(); i++) {
			Category tag = this.tags.get(i);
			tag.selected = false;
		}
	}

	/**
	 * For an empty list this returns true, but select-all is offered only when hasTags is true.
	 */
	public boolean isAllSelected() {
		for (int i = 0; i < this.tags.size(); i++) {
			Category tag = this.tags.get(i);
			if (!tag.selected) {
				return false;
			}
		}
		return true;
	}

	public void selectAll() {
		for (int i = 0; i < this.tags.size(); i++) {
			Category tag = this.tags.get(i);
			tag.selected = true;
		}
	}

	public boolean canSync() {
		return !hasSelection();
	}

	public boolean hasTags() {
		return tags.size() > 0;
	}

	public boolean hasSelection() {
		for (int i = 0; i < this.tags.size(); i++) {
			Category tag = this.tags.get(i);
			if (tag.selected) {
				return true;
			}
		}
		return false;
	}

	public void showDeleteDialog() {
		// Any previous instance is dismissed first so only one confirm dialog is ever on screen.
		if (deleteDialog != null) {
			deleteDialog.dismiss();
		}
		deleteDialog = new ConfirmDialog(this);
		deleteDialog.setCancelable(true);
		deleteDialog.setCanceledOnTouchOutside(true);
		deleteDialog.setTitle(R.string.tag_delete_dialog_title);
		// The selected count is read when the dialog is built, so the message reflects the
		// selection at that moment.
		deleteDialog.setMessage(getString(R.string.tag_delete_dialog_hint, getSelectedCount()));
		deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteDialog.dismiss();
				deleteSelectedTags();
				showToast(R.string.com_deleted);
				refreshData(true);
			}
		});
		deleteDialog.show();
	}

	public void showRenameDialog() {
		List<Category> tags = getSelectedTags();
		if (tags == null || tags.isEmpty()) {
			return;
		}
		final Category tag = tags.get(0);

		if (renameDialog != null) {
			renameDialog.dismiss();
		}
		// Rename and add share this field, so opening either one dismisses the other.
		renameDialog = new EditDialog(this, true);
		renameDialog.setTitle(R.string.com_rename);
		renameDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
		// The field is prefilled with the current name and the cursor is placed at its end.
		ViewUtils.setTextAndSelectEnd(renameDialog.getEditText(), tag.name);
		renameDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				renameDialog.dismiss();
				// The name is trimmed, so input made only of spaces counts as empty.
				String tagName = renameDialog.getText().toString().trim();
				if (TextUtils.isEmpty(tagName)) {
					showToast(R.string.tag_name_hint);
					return;
				}
				// The selection is checked again when Done is pressed, because renameSelectedTag
				// needs at least one selected tag.
				if (!hasSelection()) {
					showToast(R.string.tag_no_selected);
					return;
				} else if (!renameSelectedTag(tagName)) {
					showToast(R.string.tag_name_exists);
					return;
				}

				refreshData(true);
			}
		});
		renameDialog.show();
	}

	public void showAddDialog() {
		if (renameDialog != null) {
			renameDialog.dismiss();
		}
		renameDialog = new EditDialog(this, true);
		renameDialog.setTitle(R.string.tag_add);
		renameDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
		renameDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				renameDialog.dismiss();
				// Unlike rename, the input is not trimmed here.
				String tagName = renameDialog.getText();
				if (TextUtils.isEmpty(tagName)) {
					showToast(R.string.tag_name_hint);
					return;
				}

				if (addTag(tagName)) {
					showToast(getString(R.string.tag_add_success));
					refreshData(true);
				} else {
					showToast(getString(R.string.tag_name_exists));
				}
			}
		});
		renameDialog.show();
	}

	/**
	 * Shared by the show and hide animations of the FAB.
	 */
	private static final Interpolator interpolator = new FastOutSlowInInterpolator();

	/**
	 * The clickable flag marks the FAB's logical state separately from its visibility, because a
	 * fading-out FAB is still VISIBLE until its animation ends. The early return applies only when
	 * the FAB is already fully shown.
	 */
	public void showFab() {
		if (fab == null || (fab.getVisibility() == View.VISIBLE && fab.isClickable())) {
			return;
		}

		fab.setVisibility(View.VISIBLE);

		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.design_fab_in);
		animation.setDuration(200);
		animation.setFillAfter(true);
		animation.setInterpolator(interpolator);
		fab.startAnimation(animation);

		fab.setClickable(true);
	}

	public void hideFab() {
		if (fab == null || fab.getVisibility() == View.GONE) {
			return;
		}

		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.design_fab_out);
		animation.setInterpolator(interpolator);
		animation.setDuration(200);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// If showFab ran during the fade-out it has set clickable back to true, and then
				// the FAB must stay visible rather than become GONE.
				if (!fab.isClickable()) {
					fab.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		fab.startAnimation(animation);

		// Set at once rather than at animation end, so the FAB ignores taps while it fades and
		// showFab sees it as hidden.
		fab.setClickable(false);
	}

	/**
	 * Renders tags in list order and wires the row gestures; it reads the activity's tags list and
	 * selected flags directly.
	 */
	private class TagAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return tags.size();
		}

		@Override
		public Object getItem(int position) {
			return tags.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(TagActivity.this);
				// Rows are recycled, so every field below, including the listeners and the icon
				// state, is reset for each position.
				view = inflater.inflate(R.layout.tag_list_item, null);
			}

			ImageView iconIV = (ImageView) view.findViewById(R.id.icon_iv);
			TextView titleTV = (TextView) view.findViewById(R.id.title_tv);
			TextView contentTV = (TextView) view.findViewById(R.id.content_tv);

			final Category item = tags.get(position);
			titleTV.setText(item.name);
			// The rank field supplies the number shown in the transaction-count text.
			contentTV.setText(getString(R.string.app_transactions_count, item.rank));


			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// While any tag is selected, a tap extends or shrinks the selection; otherwise
					// it opens the transactions filtered to this tag's id.
					if (hasSelection()) {
						item.selected = !item.selected;
						refreshView();
					} else {
						TransactionFilter filter = new TransactionFilter();
						filter.label = item.name;
						filter.addId(item.id);
						ActivityNavigator.openTransactions(TagActivity.this, filter);
					}
				}
			});

			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// A long press always toggles the flag, which is how selection mode starts
					// from an empty selection.
					item.selected = !item.selected;
					refreshView();
					return true;
				}
			});

			if (item.selected) {
				// The selected icon needs no tint, so the filter is cleared because the recycled
				// view may still carry it.
				iconIV.clearColorFilter();
				iconIV.setImageResource(R.drawable.ic_file_selected);
			} else {
				iconIV.setImageResource(R.drawable.ic_label_grey600_48dp);
				iconIV.setColorFilter(getResources().getColor(R.color.skin_folder_light));
			}

			return view;
		}
	}

}
