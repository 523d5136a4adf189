/*
 * Shows a titled three-column grid of category chips for picking a transaction category, ending
 * with an "all" chip. setData fills the list with up to maxCount caller categories and appends the
 * "all" entry (categoryId -2). selectCategory then marks one entry selected, inserting it or a "no
 * category" placeholder (categoryId -1) when it is not already in the list. The inner adapter
 * renders each entry from the shared categories list and its selected flag. A tap on a chip either
 * reports onAllSelected or runs selectCategory and reports onCategorySelected. setMaxCount must be
 * called before setData for it to limit how many entries are copied.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.widget.MonoLinearView;
import bravevex.lonicera.widget.ThrottledClickListener;

public class CategoryAttrView extends LinearLayout {
    private View divider; // 分割线
    private TextView nameTv; // 标题
    private MonoLinearView categoryLv; // 分类
    private BaseAdapter adapter;
    private List<Category2> categories = new ArrayList<>(); // 分类列表
    /**
     * Caps how many caller categories setData copies. With the default of 9, the grid holds at
     * most 10 entries after setData, counting the "all" chip.
     */
    private int maxCount = 9; // 最大数量
    private OnCategorySelectedListener selectedListener;
    private TransactionType categoryType;
    /**
     * Built once in the constructor and reused every time the "all" chip is rendered.
     */
    private final Drawable allBackground;

    public CategoryAttrView(Context context) {
        this(context, null);
    }

    public CategoryAttrView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CategoryAttrView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.transaction_add_attr_category, this, true);
        allBackground = getAllBackground();
        initViews();
    }

    private void initViews() {
        divider = findViewById(R.id.divider);
        nameTv = (TextView) findViewById(R.id.name_tv);
        categoryLv = (MonoLinearView) findViewById(R.id.category_lv);

        // The same 14dp gap is used for spacing in both directions between grid cells.
        int dVertical = DensityUtils.dpToPx(getContext(), 14.0F);
        categoryLv.setColumnCount(3);
        categoryLv.setDividerHorizontal(dVertical);
        categoryLv.setDividerVertical(dVertical);

        adapter = new CategoryAdapter();
        categoryLv.setAdapter(adapter);
    }

    /**
     * True when any entry carries the selected flag; selectCategory uses this to tell a first
     * selection from a change of selection.
     */
    private boolean hasSelected() {
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).selected) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by categoryId rather than equals, marks the match selected and swaps it to index 0,
     * so a first selection among the loaded categories moves to the front. Returns false for null
     * or when nothing matches.
     */
    private boolean selectExisting(Category2 selectedCategory) {
        if (selectedCategory == null) {
            return false;
        }
        for (int i = 0; i < categories.size(); i++) {
            Category2 category = categories.get(i);
            if (category.categoryId == selectedCategory.categoryId) {
                category.selected = true;
                Collections.swap(categories, 0, i);
                return true;
            }
        }
        return false;
    }

    private Drawable getAllBackground() {
        // States are checked in the order they are added, so the pressed shape must come before
        // the empty state set, which matches any state.
        StateListDrawable sld = new StateListDrawable();

        GradientDrawable pressedShape = new GradientDrawable();
        pressedShape.setCornerRadius(DensityUtils.dpToPx(getContext(), 8.0F));
        pressedShape.setColor(getContext().getResources().getColor(R.color.skin_content_background_press));
        sld.addState(new int[]{android.R.attr.state_pressed}, pressedShape);

        GradientDrawable normalShape = new GradientDrawable();
        normalShape.setCornerRadius(DensityUtils.dpToPx(getContext(), 8.0F));
        normalShape.setStroke(1, getContext().getResources().getColor(R.color.skin_content_divider));
        sld.addState(new int[]{}, normalShape);

        return sld;
    }

    public void setData(List<Category2> categoryList, TransactionType categoryType) {
        this.categoryType = categoryType;
        this.categories.clear();
        if (categoryList != null && !categoryList.isEmpty()) {
            // Copies only the first maxCount items; a null or empty list still yields a grid with
            // just the "all" chip.
            for (int i = 0; i < Math.min(maxCount, categoryList.size()); i++) {
                categories.add(categoryList.get(i));
            }
        }
        //添加全部选项
        Category2 all = new Category2();
        // -2 marks the "all" chip; the adapter and the click handler test this id.
        all.categoryId = -2L;
        all.name = getContext().getResources().getString(R.string.com_whole);
        categories.add(all);
        adapter.notifyDataSetChanged();
    }

    public void selectCategory(Category2 selectedCategory) {
        boolean hasSelected = hasSelected();
        // The block below is skipped only for a first selection that selectExisting found among
        // the loaded entries. A change of selection, a null argument, or a category not in the
        // list all go through the insertion and re-marking below.
        if (hasSelected || !selectExisting(selectedCategory)) {
            if (selectedCategory == null) {
                selectedCategory = new Category2();
                // -1 marks the "no category" placeholder. It is given the current categoryType so
                // the adapter picks the matching selected color.
                selectedCategory.categoryId = -1L;
                selectedCategory.name = getContext().getResources().getString(R.string.app_no_category);
                selectedCategory.type = categoryType;
            }
            // Presence here is checked with Category2.equals, while selectExisting matched by
            // categoryId.
            if (!categories.contains(selectedCategory)) {
                if (!hasSelected) {
                    categories.add(0, selectedCategory);
                } else {
                    // Example with maxCount 9 and 12 loaded categories: the list holds 10 entries
                    // (9 plus "all"). If a new category arrives while one is selected, index 7 is
                    // removed, leaving 9, and the new one is inserted at index 8, just before
                    // "all", giving 10 again.
                    if (categories.size() >= maxCount) {
                        categories.remove(maxCount - 2);
                    }
                    categories.add(categories.size() - 1, selectedCategory);
                }
            }
            for (int i = 0; i < categories.size(); i++) {
                Category2 element = categories.get(i);
                // Each entry's flag is rewritten so only entries equal to selectedCategory stay
                // marked. A placeholder left from an earlier null selection is dropped once a real
                // category is chosen, with i stepped back so the entry that shifts into its slot
                // is not skipped.
                element.selected = element.equals(selectedCategory);
                if (element.categoryId == -1L && selectedCategory.categoryId != -1L) {
                    categories.remove(i);
                    i--;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void setDivider(boolean show) {
        divider.setVisibility(show ? VISIBLE : GONE);
    }

    public void setDividerHeight(int height) {
        LinearLayout.LayoutParams params = (LayoutParams) divider.getLayoutParams();
        params.height = height;
        divider.setLayoutParams(params);
    }

    /**
     * Affects only later setData and selectCategory calls; the current list is not trimmed.
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setName(int nameResId) {
        nameTv.setText(nameResId);
    }

    public void setName(String name) {
        nameTv.setText(name);
    }

    public void setOnCategorySelectedListener(OnCategorySelectedListener listener) {
        this.selectedListener = listener;
    }

    /**
     * onAllSelected fires for the "all" chip without changing the selection. onCategorySelected
     * fires after selectCategory has already updated the list.
     */
    public interface OnCategorySelectedListener {
        void onCategorySelected(Category2 category);

        void onAllSelected();
    }

    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh item view is inflated on each call, without reusing convertView, so each
            // rendered chip gets its own click handler bound to that position's category.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.transaction_add_attr_category_item, null);
            final Category2 category = categories.get(position);

            final TextView categoryTv = (TextView) view.findViewById(R.id.category_tv);

            categoryTv.setText(category.name);

            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (category.categoryId == -2L) { //全部选项
                        if (selectedListener != null) {
                            selectedListener.onAllSelected();
                        }
                    } else {
                        // The selection is updated before the listener runs, so the listener sees
                        // the list already re-marked.
                        selectCategory(category);
                        if (selectedListener != null) {
                            selectedListener.onCategorySelected(category);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            // mutate gives this item its own drawable state, so setting a stroke here does not
            // alter other items drawn from the same resource.
            GradientDrawable shape = (GradientDrawable) getResources().getDrawable(R.drawable.app_shape_stroke_round).mutate();
            if (category.categoryId == -2L) { //全部选项
                ViewCompat.setBackground(categoryTv, allBackground);
                categoryTv.setTextColor(getContext().getResources().getColor(R.color.skin_hint_foreground));
            } else {
                if (category.selected) {
                    int color;
                    // Selected chips take their color from the category's type: green for INCOME,
                    // sky blue for TRANSFER, and red for any other type, including null.
                    if (category.type == TransactionType.INCOME) {
                        color = getContext().getResources().getColor(R.color.green);
                    } else if (category.type == TransactionType.TRANSFER) {
                        color = getContext().getResources().getColor(R.color.sky_blue);
                    } else {
                        color = getContext().getResources().getColor(R.color.red);
                    }
                    shape.setStroke(1, color);
                    categoryTv.setTextColor(color);
                } else {
                    shape.setStroke(1, getContext().getResources().getColor(R.color.skin_content_divider));
                    categoryTv.setTextColor(getContext().getResources().getColor(R.color.skin_content_foreground));
                }
                ViewCompat.setBackground(categoryTv, shape);
            }
            return view;
        }
    }
}
