/*
 * Lays out a list of TransactionItem entries and keeps their dividers consistent. Each entry's
 * views go either into the attribute container or the handle layout, at indices taken from the
 * entry and clamped to the current child count. refresh calls onItemClick on every entry and then
 * updateDividers. updateDividers walks the visible attribute views in order and shows a divider
 * only when visible content comes before it.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.widget.AutoLinefeedLayout;

/**
 * 属性列表视图
 */
public class AttrListView extends LinearLayout {
    // 属性条目列表
    private List<TransactionItem> attrs = new ArrayList<>();

    private LinearLayout attrContainer; // 属性容器
    private AutoLinefeedLayout handleLayout; // 操作按钮容器

    /**
     * Delegates to the two-argument constructor, so both paths inflate the layout and initialize
     * the child views.
     */
    public AttrListView(Context context) {
        this(context, null);
    }

    public AttrListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view, so the findViewById calls in initChildViews find
        // its children; that call must come after inflation.
        inflater.inflate(R.layout.transaction_add_attr_list, this, true);

        initChildViews();
    }

    /**
     * 获取控件的name
     */
    private String getResourceName(View view) {
        try {
            // Returns null for a view whose id has no resource entry, for example a view without
            // an id.
            return getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * 添加控件
     */
    private void addViewAt(ViewGroup parent, View child, int position) {
        // Clamps the index to the end: with 5 children, position 8 becomes index 5, which appends.
        int index = position > parent.getChildCount()? parent.getChildCount() : position;
        parent.addView(child, index);
    }

    /**
     * 初始化子视图态
     */
    private void initChildViews() {
        attrContainer = (LinearLayout) findViewById(R.id.attr_ll);
        handleLayout = (AutoLinefeedLayout) findViewById(R.id.handle_ll);
        // Uses 12dp gaps between the action buttons, both horizontally and vertically.
        handleLayout.setDividerHorizontal(DensityUtils.dpToPx(getContext(), 12.0F));
        handleLayout.setDividerVertical(DensityUtils.dpToPx(getContext(), 12.0F));
    }
    
    /**
     * 是否含有图片
     */
    private boolean hasImageValue() {
        // The first ImageAttrView found decides the result; without one, false is returned.
        for (int i = 0; i < attrContainer.getChildCount(); i++) {
            View view = attrContainer.getChildAt(i);
            if (!(view instanceof ImageAttrView)) {
                continue;
            }

            return ((ImageAttrView) view).hasImages();
        }

        return false;
    }

    /**
     * 获取控件列表
     */
    private List<View> getViews() {
        List<View> ret = new ArrayList<>();

        for (int i = 0; i < attrContainer.getChildCount(); i++) {
            // Each container child is cast to a ViewGroup whose first child is also a ViewGroup.
            // The children of visible ones are flattened, in order, into one list.
            ViewGroup group = (ViewGroup) attrContainer.getChildAt(i);
            if (group.getVisibility() != VISIBLE) {
                continue;
            }

            ViewGroup item = (ViewGroup) group.getChildAt(0);
            if (item.getVisibility() != VISIBLE) {
                continue;
            }

            for (int j = 0; j < item.getChildCount(); j++) {
                ret.add(item.getChildAt(j));
            }
        }

        return ret;
    }

    /**
     * 刷新列表
     */
    public void refresh() {
        // Every entry is run through onItemClick before the dividers are recomputed, so
        // updateDividers sees the entries' updated visibility.
        for (int i = 0; i < attrs.size(); i++) {
            TransactionItem attr = attrs.get(i);
            attr.onItemClick();
        }

        updateDividers();
    }

    /**
     * 添加交易属性条目
     */
    public void addAttr(TransactionItem attr) {
        // An entry with a check view adds only that view to the handle layout, and its divider
        // setting is not touched here.
        if (attr.getCheckView() != null) {
            addViewAt(handleLayout, attr.getCheckView(), attr.getSecondaryId());
        }else{
            addViewAt(attrContainer, attr.getItemView(), attr.getPrimaryId());
            if (attr.getHandleView() != null) {
                addViewAt(handleLayout, attr.getHandleView(), attr.getSecondaryId());
            }

            // Only the first entry placed in the attribute container hides its top divider.
            if (attrs.isEmpty()) {
                attr.setDividerVisible(false);// 第一个属性条目隐藏上分割线
            }
        }

        attrs.add(attr);
    }

    /**
     * 更新分割线
     */
    public void updateDividers() {
        // preVisible is true once a visible non-divider view has appeared since the last divider
        // that was shown.
        boolean preVisible = false; // 记录是否有可见条目
        boolean hasImage = hasImageValue();

        List<View> views = getViews();
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            String resourceName = getResourceName(view);

            // The image area (when it has images) and the category content reset preVisible, so a
            // divider right after them is hidden.
            if ("image_ll".equals(resourceName) && hasImage) {
                preVisible = false;
                continue;
            }

            if ("category_attr_content_ll".equals(resourceName)) {
                preVisible = false;
                continue;
            }

            String name;
            try {
                name = getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {// 没有id的控件
                if (view.getVisibility() != VISIBLE) {
                    continue;
                }

                preVisible = true;
                continue;
            }

            // 这个控件没有名称
            if (TextUtils.isEmpty(name)) {
                if (view.getVisibility() != VISIBLE) {
                    continue;
                }

                preVisible = true;
                continue;
            }

            if (!name.endsWith("divider")) {
                if (view.getVisibility() != VISIBLE) {
                    continue;
                }

                preVisible = true;
                continue;
            }

            // Example: for [visible content, divider, hidden content, divider], the divider at
            // index 1 is shown and resets preVisible, and the divider at index 3 is hidden because
            // it is last.
            if (i == 0 || i == views.size() - 1 || !preVisible) {
                view.setVisibility(GONE);
                continue;
            }

            view.setVisibility(VISIBLE);
            preVisible = false;
        }
    }

    /**
     * 清除属性列表
     */
    public void clearAttrs() {
        // Empties both containers and the entry list, so entries can be added again from position
        // zero.
        attrContainer.removeAllViews();
        handleLayout.removeAllViews();
        attrs.clear();
    }
}
