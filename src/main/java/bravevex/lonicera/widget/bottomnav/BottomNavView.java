/*
 * Shows up to five tabs in a row at a fixed height, each tab the same width. Callers add Item
 * descriptions with addItem and must then call rebuildItems. rebuildItems returns the old item
 * views to a pool, builds one BottomNavItemView per Item, and applies the stored colors and badge
 * and dot styles. A tap goes through the shared click listener to selectItem, which recolours the
 * items and notifies the selected or reselected listener. onMeasure divides the width evenly and
 * hands leftover pixels to the first items, and onLayout places the items in order for either
 * layout direction. Only the selected position is saved in instance state.
 */
package bravevex.lonicera.widget.bottomnav;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pools;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.util2.DensityUtils;

public class BottomNavView extends ViewGroup {
    /**
     * Caps the item count in addItem and also sizes both the view pool and the widths array.
     */
    private static final int MAX_ITEM_COUNT = 5;

    /**
     * Holds released item views for getNewItem to reuse; views released beyond five are not kept.
     */
    private final Pools.Pool<BottomNavItemView> itemPool = new Pools.SynchronizedPool<>(MAX_ITEM_COUNT);

    /**
     * After rebuildItems this array matches items index for index. It is null before the first
     * rebuild or when there are no items, which is why the methods below check it for null.
     */
    private BottomNavItemView[] itemViews;
    private List<Item> items = new ArrayList<>();
    /**
     * Index into items and itemViews; rebuildItems clamps it, and an empty list resets it to 0.
     */
    private int selectedPosition = 0;
    private final int maxItemWidth;
    private final int itemHeight;

    /**
     * These style values are remembered so that rebuildItems can apply them to views it creates
     * later.
     */
    private int iconTintColor;
    private int textColor;
    private int selectedColor;
    private int itemBackground;
    private int badgeColor;
    private int dotColor;
    private int badgeTextColor;
    private float badgeTextSize;

    /**
     * Scratch array refilled on each measure pass, one width per child.
     */
    private int[] widths;
    private OnItemSelectedListener onItemSelectedListener;
    private OnItemReselectedListener onItemReselectedListener;

    private final View.OnClickListener itemClickListener;

    public BottomNavView(Context context) {
        this(context, null);
    }

    public BottomNavView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomNavView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // maxItemWidth caps each tab's width; itemHeight is the fixed height of the bar and of
        // every tab.
        maxItemWidth = DensityUtils.dpToPx(context, 512.0f);
        itemHeight = DensityUtils.dpToPx(context, 56.0f);

        widths = new int[MAX_ITEM_COUNT];

        itemClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                BottomNavItemView itemView = (BottomNavItemView) v;
                int position = itemView.getPosition();

                // rebuildItems sets each view's position to its index, and a tap goes through
                // setSelectedPosition, so it counts as a user action.
                setSelectedPosition(position);
            }
        };
    }


    /**
     * The selected item gets selectedColor on both icon and label. Every other item is reset to
     * the normal tint and text color, which clears the color of the previous selection.
     */
    private void updateItemColors() {
        if (this.itemViews == null) {
            return;
        }

        for (int i = 0; i < itemViews.length; i++) {
            BottomNavItemView itemView = itemViews[i];
            if (i == selectedPosition) {
                itemView.setSelectedColor(selectedColor);
            } else {
                itemView.setIconTintColor(iconTintColor);
                itemView.setTextColor(textColor);
            }

        }
    }

    /**
     * A pooled view may still show a dot, a badge or old colors from earlier use, so these are
     * reset before reuse.
     */
    private BottomNavItemView getNewItem() {
        BottomNavItemView itemView = itemPool.acquire();
        if (itemView == null) {
            itemView = new BottomNavItemView(getContext());
        }

        itemView.hideDot();
        itemView.hideBadge();
        itemView.setIconTintColor(iconTintColor);
        itemView.setTextColor(textColor);
        return itemView;
    }


    /**
     * Returns null only for an empty list; any other index is passed straight to List.get.
     */
    public String getItemText(int index) {
        if (items.isEmpty()) {
            return null;
        }
        return items.get(index).text;
    }


    /**
     * Items added since the last call appear only after this runs. Old views are released to the
     * pool before new ones are acquired, so the same views can be reused.
     */
    public void rebuildItems() {
        removeAllViews();

        if (itemViews != null) {
            for (BottomNavItemView item : itemViews) {
                itemPool.release(item);
            }
        }

        if (items.isEmpty()) {
            selectedPosition = 0;
            itemViews = null;
            return;
        }

        itemViews = new BottomNavItemView[items.size()];

        // Keeps the selection inside the new list; for example, position 4 with three items
        // becomes 2.
        selectedPosition = Math.min(items.size() - 1, selectedPosition);

        for (int i = 0; i < items.size(); i++) {
            BottomNavItemView itemView = getNewItem();
            itemViews[i] = itemView;

            Item item = items.get(i);
            itemView.setIcon(item.icon);
            itemView.setText(item.text);
            itemView.setPosition(i);
            itemView.setIconTintColor(iconTintColor);
            itemView.setTextColor(textColor);
            itemView.setDotColor(dotColor);
            itemView.setBadgeColor(badgeColor);
            itemView.setBadgeTextColor(badgeTextColor);
            itemView.setBadgeTextSize(badgeTextSize);
            itemView.setItemBackground(itemBackground);
            itemView.setIconScaleX(item.scaleX);
            itemView.setIconScaleY(item.scaleY);
            itemView.setOnClickListener(itemClickListener);

            // All other items keep the normal tint and text color set above.
            if (i == selectedPosition) {
                itemView.setSelectedColor(selectedColor);
            }

            addView(itemView);
        }
    }

    public void addItem(int icon, int title) {
        Item item = new Item(icon, getContext().getString(title));
        addItem(item);
    }

    public void addItem(int icon, int title, float scaleX, float scaleY) {
        Item item = new Item(icon, getContext().getString(title), scaleX, scaleY);
        addItem(item);
    }

    /**
     * The position is stored without a range check; the listener calls below index itemViews and
     * items with it. Selecting the current position again fires only the reselected listener and
     * leaves colors as they are. A new position recolours the items and fires the selected
     * listener. Listeners are called only when fromUser is true.
     */
    public void selectItem(int position, boolean fromUser) {
        boolean isReselected = selectedPosition == position;
        selectedPosition = position;
        if (isReselected) {
            if (onItemReselectedListener != null && fromUser) {
                onItemReselectedListener.onItemReselected(itemViews[position], items.get(position));
            }
        } else {
            updateItemColors();
            if (onItemSelectedListener != null && fromUser) {
                onItemSelectedListener.onItemSelected(itemViews[position], items.get(position));
            }
        }
    }

    /**
     * A null item throws IllegalArgumentException, and a sixth item throws RuntimeException; the
     * item shows only after rebuildItems.
     */
    public void addItem(Item item) {
        if (item == null) {
            throw new IllegalArgumentException("item is null.");
        }

        if (items.size() >= MAX_ITEM_COUNT) {
            throw new RuntimeException("max item count:" + MAX_ITEM_COUNT);
        }

        items.add(item);
    }


    /**
     * Does nothing before the views are built or when the position is out of range.
     */
    public void showDot(int position) {
        if (this.itemViews == null) {
            return;
        }

        if (position < 0 || position >= this.itemViews.length) {
            return;
        }
        this.itemViews[position].showDot();
    }


    public void hideDot(int position) {
        if (this.itemViews == null) {
            return;
        }

        if (position < 0 || position >= this.itemViews.length) {
            return;
        }
        this.itemViews[position].hideDot();
    }


    public int getBottomNavItemCount() {
        return items.size();
    }


    public Item getSelectedItem() {
        if (items.isEmpty()) {
            return null;
        }
        return items.get(selectedPosition);
    }

    /**
     * Returns null until rebuildItems has built the views.
     */
    public BottomNavItemView getSelectedItemView() {
        if (this.itemViews == null) {
            return null;
        }
        return this.itemViews[selectedPosition];
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    /**
     * Places the visible children edge to edge at their measured widths, each at full height; gone
     * children take no space. In RTL the row starts at the right edge, so with width 216 and three
     * 72 px children the first child spans 144 to 216.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int width = r - l;
        int height = b - t;
        int used = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            final int childWidth = child.getMeasuredWidth();

            if (ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                child.layout(width - used - childWidth, 0, width - used, height);
            } else {
                child.layout(used, 0, childWidth + used, height);
            }
            used += childWidth;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxAvailable = MeasureSpec.getSize(widthMeasureSpec);
        int total = getChildCount();
        int heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
        // Each item width is the available width divided by the child count, capped at
        // maxItemWidth; a count of zero becomes 1 to avoid dividing by zero. Example: 1081 px with
        // three children gives 360 each and extra 1, so widths are 361, 360, 360.
        int itemWidth = Math.min(maxAvailable / (total == 0 ? 1 : total), maxItemWidth);
        int extra = maxAvailable - itemWidth * total;

        // Spread the remaining pixels over the first items
        for (int i = 0; i < total; i++) {
            widths[i] = itemWidth;
            // Each item gets at most one extra pixel, so when maxItemWidth caps the width, the
            // remaining space stays unused.
            if (extra > 0) {
                widths[i]++;
                extra--;
            }
        }

        int used = 0;
        for (int i = 0; i < total; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int widthSpec = MeasureSpec.makeMeasureSpec(widths[i], MeasureSpec.EXACTLY);
            child.measure(widthSpec, heightSpec);

            // The measured width is written back into the child's layout params.
            child.getLayoutParams().width = child.getMeasuredWidth();
            used += child.getMeasuredWidth();
        }

        // The reported width is the sum of the children's widths. Because heightSpec is EXACTLY,
        // the height always resolves to itemHeight whatever the parent allows.
        setMeasuredDimension(resolveSizeAndState(used , MeasureSpec.makeMeasureSpec(used, MeasureSpec.EXACTLY), 0),
                resolveSizeAndState(itemHeight, heightSpec, 0));
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // The saved position is applied only if the item views already exist when state is
        // restored. The selected listener is then called directly, outside selectItem's fromUser
        // rule.
        if (this.itemViews == null) {
            return;
        }

        this.selectedPosition = savedState.selectedPosition;
        updateItemColors();
        if (this.onItemSelectedListener != null) {
            this.onItemSelectedListener.onItemSelected(this.itemViews[selectedPosition], this.items.get(selectedPosition));
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // With no item views, only the superclass state is returned, so a later restore takes the
        // first branch of onRestoreInstanceState.
        if (this.itemViews == null) {
            return superState;
        }

        SavedState savedState = new SavedState(superState);
        savedState.selectedPosition = selectedPosition;
        return savedState;
    }

    /**
     * Applies the tint to every existing item, the selected one included, and stores it for views
     * built later.
     */
    public void setIconTintColor(int color) {
        this.iconTintColor = color;
        if (this.itemViews == null) {
            return;
        }

        for (BottomNavItemView item : this.itemViews) {
            item.setIconTintColor(color);
        }
    }


    public void setItemBackground(int backgroundRes) {
        this.itemBackground = backgroundRes;
        if (this.itemViews == null) {
            return;
        }

        for (BottomNavItemView item : this.itemViews) {
            item.setItemBackground(backgroundRes);
        }

    }

    public void setItemBadgeColor(int color) {
        this.badgeColor = color;
        if (this.itemViews == null) {
            return;
        }

        for (BottomNavItemView item : this.itemViews) {
            item.setBadgeColor(color);
        }

    }

    public void setItemBadgeTextColor(int color) {
        this.badgeTextColor = color;
        if (this.itemViews == null) {
            return;
        }

        for (BottomNavItemView item : this.itemViews) {
            item.setBadgeTextColor(color);
        }

    }


    public void setItemBadgeTextSize(float sizeInSp) {
        this.badgeTextSize = sizeInSp;
        if (this.itemViews == null) {
            return;
        }

        for (BottomNavItemView item : this.itemViews) {
            item.setBadgeTextSize(sizeInSp);
        }
    }


    public void setItemDotColor(int color) {
        this.dotColor = color;
        if (this.itemViews == null) {
            return;
        }

        for (BottomNavItemView item : this.itemViews) {
            item.setDotColor(color);
        }
    }

    /**
     * Stores the color and, if views exist, recolours them so the current selection shows it.
     */
    public void setItemSelectedColor(int color) {
        this.selectedColor = color;
        if (this.itemViews == null) {
            return;
        }

        updateItemColors();

    }

    /**
     * Sets the label color on every item, the selected one included.
     */
    public void setItemTextColor(int color) {
        this.textColor = color;
        if (this.itemViews == null) {
            return;
        }

        for (BottomNavItemView item : this.itemViews) {
            item.setTextColor(color);
        }


    }

    public void setOnItemReselectedListener(OnItemReselectedListener onItemReselectedListener) {
        this.onItemReselectedListener = onItemReselectedListener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }


    /**
     * Counts as a user action, so the selected or reselected listener fires.
     */
    public void setSelectedPosition(int selectedPosition) {
        selectItem(selectedPosition, true);
    }

    /**
     * Parcels only the selected position; it is written after the superclass state and read back
     * in the same order.
     */
    static class SavedState extends BaseSavedState {
        int selectedPosition;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in);
            selectedPosition = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(selectedPosition);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }


    /**
     * Describes one tab: an icon resource id, label text, and icon scale factors that default to
     * 1.
     */
    public static class Item {
        public int icon;
        public String text;
        public float scaleX = 1.0f;
        public float scaleY = 1.0f;

        public Item(int icon, String text) {
            this.icon = icon;
            this.text = text;
        }

        public Item(int icon, String text, float scaleX, float scaleY) {
            this.icon = icon;
            this.text = text;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }
    }

    public interface OnItemReselectedListener {
        void onItemReselected(BottomNavItemView itemView, Item item);
    }


    public interface OnItemSelectedListener {
        void onItemSelected(BottomNavItemView itemView, Item item);
    }
}
