/*
 * Dialog for picking several tags from the active tag list, with a search box that can also match
 * an existing tag or create a new one. Each keystroke runs updateList, which rebuilds a
 * SparseArray of groups keyed 0 (create a tag), 1 (exact match) and 2 (all tags). GroupAdapter
 * reads those groups and keeps them all expanded. Picks are stored in the selected flag of the
 * Category objects in tags, and callers read them back through getSelectedTags after
 * setDoneButton's listener fires. The constructor order matters: tags must be loaded and the views
 * built before the first updateList.
 */
package bravevex.lonicera.activity.tag;

import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.database.TagDao;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.widget.WideTitleDialog;

public class TagSelectDialog extends WideTitleDialog {

	private TextView doneButton;
	private ExpandableListView tagListView;
	private EditText searchEditText;
	private BaseExpandableListAdapter adapter;

	/**
	 * The trimmed search text used to build the latest groups, or null after a pick or dismiss.
	 */
	private String keyword;
	private List<Category> tags = new ArrayList<>();
	/**
	 * The SparseArray keeps its keys in ascending order, so the groups always show as create,
	 * match, then all.
	 */
	private SparseArray<List<Category>> groupedTags = new SparseArray<>();
	private SQLiteDatabase database;

	public TagSelectDialog(BaseActivity activity, SQLiteDatabase db) {
		super(activity);

		this.database = db;
		loadTags();
		initViews();
		updateList();
	}

	public void setDoneButton(int textId, View.OnClickListener listener) {
		doneButton.setText(textId);
		doneButton.setOnClickListener(listener);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Clearing the text fires afterTextChanged, so the list is rebuilt without a keyword for
		// the next time the dialog is shown.
		searchEditText.setText(null);
		keyword = null;
	}

	/**
	 * Searches only the in-memory list with a case-sensitive exact match, not the database.
	 */
	private Category findTagByName(String name) {
		if (tags == null || tags.isEmpty()) {
			return null;
		}

		for (int i = 0; i < tags.size(); i++) {
			Category tag = tags.get(i);
			if (tag.name.equals(name)) {
				return tag;
			}
		}
		return null;
	}

	/**
	 * Mirrors the add logic of the tag screen. It returns the row that is now active: the new tag
	 * once inserted, or the existing tag after its checked flag is cleared. It returns null when
	 * an existing tag has no checked flag, which the caller reports as a duplicate.
	 */
	private Category saveTag(Category tag) {
		Category existTag = TagDao.findByName(database, tag.name);
		if (existTag == null) {
			TagDao.insert(database, tag);
			return tag;
		}

		if (existTag.checked) {
			existTag.checked = false;
			TagDao.update(database, existTag);
			return existTag;
		}

		return null;
	}

	private void loadTags() {
		List<Category> tags = TagDao.listActive(database);
		this.tags.clear();
		if (tags != null && !tags.isEmpty()) {
			this.tags.addAll(tags);
		}
	}

	// Group keys: 0 = create a new tag, 1 = exact match of the keyword, 2 = all tags
	private void updateList() {
		keyword = searchEditText.getText().toString().trim();
		groupedTags.clear();

		if (tags != null && !tags.isEmpty()) {
			// Group 2 holds the tags list itself rather than a copy, so later inserts into tags
			// show here too.
			groupedTags.put(2, tags);
		}

		// Groups 0 and 1 exclude each other. For example, with a tag "food" present, typing "food"
		// gives groups 1 and 2, while typing "foo" gives groups 0 and 2.
		if (!TextUtils.isEmpty(keyword)) {
			Category tag = findTagByName(keyword);
			if (tag != null) {
				List<Category> existedTagList = new ArrayList<>(1);
				existedTagList.add(tag);
				groupedTags.put(1, existedTagList);
			} else {
				List<Category> newTagHintTagList = new ArrayList<>(1);
				// This candidate gets a fresh id on every keystroke without a match, but nothing
				// is stored until its row is clicked.
				newTagHintTagList.add(new Category(TagDao.generateId(database), keyword));
				groupedTags.put(0, newTagHintTagList);
			}
		}

		adapter.notifyDataSetChanged();
	}

	private class GroupAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return groupedTags.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// The group's key (0, 1 or 2), not its position, decides the header text and the row
			// behaviour.
			return groupedTags.keyAt(groupPosition);
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				view = inflater.inflate(R.layout.tag_select_dialog_group_item, null);
			}
			int group = (int) getGroup(groupPosition);
			TextView groupTV = (TextView) view.findViewById(R.id.group_tv);
			if (group == 0) {
				groupTV.setText(getContext().getResources().getString(R.string.tag_create));
			} else if (group == 1) {
				groupTV.setText(getContext().getResources().getString(R.string.tag_select));
			} else if (group == 2) {
				groupTV.setText(getContext().getResources().getString(R.string.tag_all));
			}

			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groupedTags.valueAt(groupPosition).size();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groupedTags.valueAt(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				view = inflater.inflate(R.layout.tag_select_dialog_list_item, null);
			}

			View dividerView = view.findViewById(R.id.divider);
			// The last row of each group has no divider.
			if (childPosition >= getChildrenCount(groupPosition) - 1) {
				dividerView.setVisibility(View.GONE);
			} else {
				dividerView.setVisibility(View.VISIBLE);
			}

			final int group = (int) getGroup(groupPosition);
			final Category tag = (Category) getChild(groupPosition, childPosition);

			TextView tagTV = (TextView) view.findViewById(R.id.tag_tv);
			ImageView checkIV = (ImageView) view.findViewById(R.id.check_iv);
			checkIV.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground_secondary));
			if (group == 0) {
				tagTV.getPaint().setFakeBoldText(true);
				tagTV.setText(getContext().getResources().getString(R.string.tag_create_tag, tag.name));
				checkIV.setVisibility(View.INVISIBLE);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						KeyboardUtils.hideKeyboard(searchEditText);

						// The saved tag goes to the front of tags already selected, and the search
						// is reset so that the list returns to the all-tags view with it on top.
						Category savedTag = saveTag(tag);
						if (savedTag != null) {
							savedTag.selected = true;
							tags.add(0, savedTag);
							searchEditText.setText(null);
							keyword = null;
							updateList();
						} else {
							Toast.makeText(getContext(), R.string.tag_name_exists, Toast.LENGTH_SHORT).show();
						}
					}
				});

			} else if (group == 1) {
				tagTV.getPaint().setFakeBoldText(true);
				tagTV.setText(getContext().getResources().getString(R.string.tag_select_tag, tag.name));
				checkIV.setVisibility(View.INVISIBLE);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						KeyboardUtils.hideKeyboard(searchEditText);
						// Choosing the exact match only selects it, and never deselects it.
						tag.selected = true;
						searchEditText.setText(null);
						keyword = null;
						updateList();
					}
				});

			} else if (group == 2) {
				tagTV.getPaint().setFakeBoldText(false);
				tagTV.setText(tag.name);
				checkIV.setVisibility(View.VISIBLE);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Rows in the all-tags group toggle, and rebuilding the list redraws the
						// check icon.
						tag.selected = !tag.selected;
						updateList();
					}
				});

				if (tag.selected) {
					checkIV.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_015);
				} else {
					checkIV.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_000);
				}
			}

			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Every rebuild re-expands all groups, since group positions change with the keyword.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();

			for (int i = 0; i < getGroupCount(); i++) {
				tagListView.expandGroup(i);
			}
		}
	}


	private void initViews() {
		setTitle(R.string.app_label);
		setContentView(R.layout.tag_select_dialog);
		// The keyboard starts hidden, and the window pans rather than resizes when it appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		doneButton = (TextView) findViewById(R.id.done_tv);
		tagListView = (ExpandableListView) findViewById(R.id.tag_lv);
		tagListView.setGroupIndicator(null);
		tagListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v,
			                            int groupPosition, long id) {
				// Consuming group clicks keeps the headers from collapsing their groups.
				return true;
			}
		});

		adapter = new GroupAdapter();
		tagListView.setAdapter(adapter);

		searchEditText = (EditText) findViewById(R.id.search_et);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				updateList();
			}
		});
		searchEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
	}

	public ArrayList<Category> getSelectedTags() {
		ArrayList<Category> selectedTags = new ArrayList<>();
		for (int i = 0; i < tags.size(); i++) {
			Category tag = tags.get(i);
			if (tag.selected) {
				selectedTags.add(tag);
			}
		}
		return selectedTags;
	}

	/**
	 * A null or empty list returns at once and leaves any existing selection as it is. Otherwise
	 * each loaded tag is selected only when the list contains it, which depends on Category's
	 * equality.
	 */
	public void setSelectedTags(List<Category> selectedTags) {
		if (selectedTags == null || selectedTags.isEmpty()) {
			return;
		}

		for (int i = 0; i < tags.size(); i++) {
			Category tag = tags.get(i);
			tag.selected = selectedTags.contains(tag);
		}

		updateList();
	}

}
