/*
 * Builds a navigation drawer: a FrameLayout holding an ExpandableListView, with a profile header
 * (background, photo, name, email) above a two-level menu of MenuItem objects. Callers fill the
 * header through the setters and pass the menu as a list of top-level items. The inner adapter
 * draws groups and children from the same row layout, taking title color, icon, separator,
 * background and arrow from each item's public flags. Selection and expansion state live on the
 * MenuItem objects, so each change is followed by notifyDataSetChanged, which also re-opens groups
 * marked as permanently expanded. Groups open and close only through their row click listeners,
 * never through the list's own group clicks.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.util2.DensityUtils;

public class NavigationDrawer extends FrameLayout {
    /**
     * 列表项
     */
    private List<MenuItem> items = new ArrayList<>();
    /**
     * 列表适配器
     */
    private BaseExpandableListAdapter adapter;
    /**
     * 列表
     */
    private ExpandableListView listView;
    /**
     * 头像
     */
    private LinearLayout photoLayout;
    private ImageView photoImage;
    /**
     * 姓名、邮箱
     */
    private TextView nameText;
    private TextView emailText;
    /**
     * 侧滑栏头部背景
     */
    private ImageView headerBackground;
    /**
     * 选中项目颜色
     */
    private int selectedColor;
    /**
     * 展开分组的动画
     */
    private Animation expandAnimation;
    /**
     * Medium is used for the name and every row title, regular for the email line.
     */
    private Typeface mediumTypeface;
    private Typeface regularTypeface;
    private Map<MenuItem, Boolean> expandStates = new HashMap<>();

    public NavigationDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public NavigationDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * 初始化界面
     */
    private void initViews(Context context) {
        // Both fonts are loaded once per view instance from the app's assets; createFromAsset
        // throws when a font file is missing, so both files must ship in assets.
        mediumTypeface = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");
        regularTypeface = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Regular.ttf");

        expandAnimation = AnimationUtils.loadAnimation(context, R.drawable.icon_expand);
        expandAnimation.setInterpolator(new LinearInterpolator());
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the list layout straight into this FrameLayout (attachToRoot true), which is
        // why the list can then be found with this view's own findViewById.
        inflater.inflate(R.layout.app_navigation_list_drawer_group, this, true);
        listView = (ExpandableListView) findViewById(R.id.navigation_lv);

        // The header is inflated without a parent, so its views are looked up on the header
        // itself. It is added before setAdapter, which older platform versions require.
        View header = inflater.inflate(R.layout.app_navigation_list_header, null);
        headerBackground = (ImageView) header.findViewById(R.id.header_background_iv);
        photoImage = (ImageView) header.findViewById(R.id.photo_iv);
        nameText = (TextView) header.findViewById(R.id.name_tv);
        emailText = (TextView) header.findViewById(R.id.email_tv);
        photoLayout = (LinearLayout) header.findViewById(R.id.photo_ll);
        nameText.setTypeface(mediumTypeface);
        emailText.setTypeface(regularTypeface);
        listView.addHeaderView(header);

        adapter = new MenuAdapter();
        listView.setAdapter(adapter);
        // Null indicators remove the list's built-in group and child arrows; rows draw their own
        // arrow in arrow_iv instead.
        listView.setGroupIndicator(null);
        listView.setChildIndicator(null);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes every group click, so the list never expands or
                // collapses a group by itself; toggling is done by the contentLayout listener set
                // in getGroupView.
                return true;
            }
        });
    }

    public void setEmail(String email) {
        emailText.setText(email);
    }

    public void setEmailOnClickListener(View.OnClickListener listener) {
        emailText.setOnClickListener(listener);
    }

    public void setHeaderBackgroundResource(int resourceId) {
        headerBackground.setImageResource(resourceId);
    }

    public void setName(String name) {
        nameText.setText(name);
    }

    public void setNameOnClickListener(View.OnClickListener listener) {
        nameText.setOnClickListener(listener);
    }

    /**
     * Turns a filesystem path into a file: URI via File.toURI before loading it; a null or empty
     * path returns early and leaves the current photo in place.
     */
    public void setPhotoImagePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        Uri uri = Uri.parse(new File(path).toURI().toString());
        photoImage.setImageURI(uri);
    }

    public void setPhotoImageResource(int resourceId) {
        photoImage.setImageResource(resourceId);
    }

    public void setPhotoImageUri(String uri) {
        // Null or empty input is ignored, keeping whatever image is already shown.
        if (TextUtils.isEmpty(uri)) {
            return;
        }

        photoImage.setImageURI(Uri.parse(uri));
    }

    public void setPhotoOnClickListener(View.OnClickListener listener) {
        photoImage.setOnClickListener(listener);
    }

    /**
     * While this stays 0 (the default), selected rows get only the selected background, and their
     * title and icon keep the default grey colors.
     */
    public void setSelectedColor(int color) {
        this.selectedColor = color;
    }

    /**
     * 设置菜单项
     */
    public void setItems(List<MenuItem> items) {
        // Keeps a reference to the caller's list rather than a copy, so later edits to it appear
        // on the next notify; the notify also re-expands always-open groups.
        this.items = items;
        adapter.notifyDataSetChanged();
    }

    /**
     * 选中指定位置的分组项，其余分组项取消选中
     */
    public void setSelection(int position) {
        // Only top-level items are touched; children keep their own selected flags. With three
        // items and position 1, item 1 becomes selected and items 0 and 2 are cleared; a position
        // outside 0..size-1 clears every item.
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = items.get(i);
            if (i == position) {
                item.selected = true;
            } else {
                item.selected = false;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 一个简单的列表适配器
     */
    private final class MenuAdapter extends BaseExpandableListAdapter {
        /**
         * Child rows use the same layout and the same color, icon, separator, background and title
         * rules as group rows, but never show an arrow, counter or extra padding, and their click
         * handler updates selection itself.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_navigation_list_item, null);
            }

            final MenuItem item = (MenuItem) getChild(groupPosition, childPosition);

            View contentLayout = convertView.findViewById(R.id.content_ll);
            TextView titleText = (TextView) convertView.findViewById(R.id.title_tv);
            TextView counterText = (TextView) convertView.findViewById(R.id.counter_tv);
            ImageView iconImageView = (ImageView) convertView.findViewById(R.id.icon_iv);
            ImageView arrowImageView = (ImageView) convertView.findViewById(R.id.arrow_iv);
            View separatorView = convertView.findViewById(R.id.separator);


            titleText.setTypeface(mediumTypeface);
            titleText.setText(item.title);
            int textColor;
            int iconColor;
            // The selected color applies only to a selected, non-separator row when a color has
            // been set; in every other case the title and icon get the fixed default colors.
            if (!item.separatorVisible && item.selected && selectedColor != 0) {
                iconColor = selectedColor;
                titleText.setTextColor(selectedColor);
            } else {
                textColor = Color.parseColor("#DE000000");
                iconColor = Color.parseColor("#FF8A8A8A");
                titleText.setTextColor(textColor);
            }
            iconImageView.setColorFilter(iconColor);
            counterText.setText(item.counter);
            // A non-zero icon resource is shown; without one, iconHidden keeps the icon's space as
            // an INVISIBLE view so titles stay aligned, otherwise the icon is GONE and the title
            // moves left.
            if (item.iconResource != 0) {
                iconImageView.setVisibility(VISIBLE);
                iconImageView.setImageResource(item.iconResource);
            } else if (item.iconHidden) {
                iconImageView.setVisibility(INVISIBLE);
            } else {
                iconImageView.setVisibility(GONE);
            }


            if (!item.separatorVisible) {
                separatorView.setVisibility(GONE);
            } else {
                separatorView.setVisibility(VISIBLE);
            }

            // Separator rows always get a transparent background; other rows show the selected
            // color when selected and the normal item background otherwise.
            if (!item.separatorVisible) {
                if (!item.selected) {
                    contentLayout.setBackgroundResource(R.drawable.app_navigation_item_bg);
                } else {
                    contentLayout.setBackgroundColor(getResources().getColor(R.color.navigation_selected));
                }
            } else {
                contentLayout.setBackgroundColor(getResources().getColor(R.color.navigation_transparent));
            }

            // An empty or null title hides the whole content area, so an item with
            // separatorVisible and no title renders as a bare divider line.
            if (TextUtils.isEmpty(item.title)) {
                contentLayout.setVisibility(GONE);
            } else {
                contentLayout.setVisibility(VISIBLE);
            }


            // Padding, arrow and counter are reset explicitly because convertView may be a reused
            // row that still carries them.
            convertView.setPadding(0, 0, 0, 0);
            arrowImageView.setVisibility(GONE);
            counterText.setVisibility(GONE);


            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on an unselected child marks it and clears its siblings; a click on
                    // an already selected child skips straight to the listener.
                    if (!item.selected) {
                        item.selected = true;
                        // Only siblings reachable through item.parent are cleared, so the caller
                        // must set parent on each child. With parent null only this item changes;
                        // children of other groups and top-level items keep their flags. MenuItem
                        // does not override equals, so the comparison is by identity.
                        if (item.parent != null && item.parent.children != null) {
                            for (int i = 0; i < item.parent.children.size(); i++) {
                                MenuItem child = item.parent.children.get(i);
                                child.selected = child.equals(item);
                            }
                        }
                    }

                    if (item.clickListener != null) {
                        item.clickListener.onClick(v);
                    }

                    // Redraws every row so the new highlight shows, and re-opens always-expanded
                    // groups.
                    adapter.notifyDataSetChanged();
                }
            });

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning false keeps the list's own selection handling away from children; child
            // clicks reach the app only through the contentLayout listener.
            return false;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            MenuItem groupItem = items.get(groupPosition);
            // There is no null or expandable check here, because the list asks only for indices
            // below getChildrenCount, which is 0 in those cases.
            return groupItem.children.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, which matches hasStableIds returning false.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            MenuItem item = items.get(groupPosition);
            if (item == null) {
                return 0;
            }

            // A group that is not expandable reports no children even when its children list is
            // filled, so those children are never drawn.
            if (!item.expandable || item.children == null) {
                return 0;
            }

            return item.children.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int position, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_navigation_list_item, null);

            }

            final MenuItem item = (MenuItem) getGroup(position);

            View contentLayout = convertView.findViewById(R.id.content_ll);
            TextView titleText = (TextView) convertView.findViewById(R.id.title_tv);
            TextView counterText = (TextView) convertView.findViewById(R.id.counter_tv);
            TextView newText = (TextView) convertView.findViewById(R.id.new_tv);
            ImageView iconImageView = (ImageView) convertView.findViewById(R.id.icon_iv);
            final ImageView arrowImageView = (ImageView) convertView.findViewById(R.id.arrow_iv);
            View separatorView = convertView.findViewById(R.id.separator);

            titleText.setTypeface(mediumTypeface);
            titleText.setText(item.title);
            // showNew is read only here, so the new badge can appear on group rows only.
            if (item.showNew) {
                newText.setVisibility(VISIBLE);
            } else {
                newText.setVisibility(GONE);
            }
            int textColor;
            int iconColor;
            if (!item.separatorVisible && item.selected && selectedColor != 0) {
                iconColor = selectedColor;
                titleText.setTextColor(selectedColor);
            } else {
                textColor = Color.parseColor("#DE000000");
                iconColor = Color.parseColor("#FF8A8A8A");
                titleText.setTextColor(textColor);
            }
            iconImageView.setColorFilter(iconColor);
            counterText.setText(item.counter);
            if (item.iconResource != 0) {
                iconImageView.setVisibility(VISIBLE);
                iconImageView.setImageResource(item.iconResource);
            } else if (item.iconHidden) {
                iconImageView.setVisibility(INVISIBLE);
            } else {
                iconImageView.setVisibility(GONE);
            }


            if (!item.separatorVisible) {
                separatorView.setVisibility(GONE);
            } else {
                separatorView.setVisibility(VISIBLE);
            }

            if (!item.separatorVisible) {
                if (!item.selected) {
                    contentLayout.setBackgroundResource(R.drawable.app_navigation_item_bg);
                } else {
                    contentLayout.setBackgroundColor(getResources().getColor(R.color.navigation_selected));
                }
            } else {
                contentLayout.setBackgroundColor(getResources().getColor(R.color.navigation_transparent));
            }

            if (TextUtils.isEmpty(item.title)) {
                contentLayout.setVisibility(GONE);
            } else {
                contentLayout.setVisibility(VISIBLE);
            }


            // Only the first group gets 8dp of top padding, and only when it is not a separator
            // row; every other row starts with no padding.
            if (position == 0 && !item.separatorVisible) {
                convertView.setPadding(0, DensityUtils.dpToPx(getContext(), 8), 0, 0);
            } else {
                convertView.setPadding(0, 0, 0, 0);
            }

            // A non-expandable or always-expanded group shows its counter and no arrow. A
            // collapsible group hides the counter and shows an arrow whose up-facing icon means
            // the group is currently open.
            if (!item.expandable || item.expanded) {
                arrowImageView.setVisibility(GONE);
                counterText.setVisibility(VISIBLE);
            } else {
                arrowImageView.setVisibility(VISIBLE);
                arrowImageView.setImageResource(isExpanded ? R.drawable.icon_expand_light_up : R.drawable.icon_expand_light);
                counterText.setVisibility(GONE);
            }

            // This runs after the top-padding step so the 8dp bottom padding is not wiped out. In
            // a one-item list position 0 is also the last, giving 8dp at both top and bottom.
            if (position == items.size() - 1) {
                convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(),
                        DensityUtils.dpToPx(getContext(), 8));
            }

            // Only collapsible groups toggle on click; always-expanded and plain groups hand the
            // click to the item's own listener.
            if (item.expandable && !item.expanded) {
                contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listView.isGroupExpanded(position)) {
                            listView.collapseGroup(position);
                        } else {
                            listView.expandGroup(position);
                        }

                        // The state is read back from the list after toggling and the arrow is
                        // updated directly, without waiting for the row to be rebound.
                        boolean expanded = listView.isGroupExpanded(position);
                        arrowImageView.setImageResource(expanded ? R.drawable.icon_expand_light_up : R.drawable.icon_expand_light);

                        if (item.expandListener != null) {
                            item.expandListener.onExpandChanged(expanded);
                        }

                    }
                });
            } else {
                // A null clickListener also removes any listener left on a reused row.
                contentLayout.setOnClickListener(item.clickListener);
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }


        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            for (int i = 0; i < items.size(); i++) {
                MenuItem item = items.get(i);
                if (!item.expandable) {
                    continue;
                }

                if (!item.expanded) {
                    continue;
                }

                listView.expandGroup(i);
            }
        }
    }

    /**
     * 一个侧滑栏项对象
     */
    public static class MenuItem {
        /**
         * 父菜单项
         */
        public MenuItem parent;

        /**
         * 标题
         */
        public String title;
        /**
         * 计数，如果展开菜单项不显示计数，而显示三角展开图标
         */
        public String counter;
        /**
         * 图标资源
         */
        public int iconResource;
        /**
         * 点击事件
         */
        public View.OnClickListener clickListener;
        /**
         * 没有图标资源时，true 保留图标位置（不可见），false 不占位
         */
        public boolean iconHidden;
        /**
         * 显示顶部分隔线，没有背景
         */
        public boolean separatorVisible;
        /**
         * 可展开，展开后显示children
         */
        public boolean expandable;
        /**
         * 始终保持展开，不显示展开图标
         */
        public boolean expanded;
        /**
         * Called only for collapsible groups, after each click that toggles them.
         */
        public ExpandListener expandListener;
        /**
         * 子菜单项列表
         */
        public List<MenuItem> children = new ArrayList<>();
        /**
         * 菜单项选择状态
         */
        public boolean selected = false;

        /**
         * 侧滑栏项展开回调
         */
        public interface ExpandListener {
            /**
             * Receives the group's state as read back from the list after the toggle: true when
             * now open.
             */
            void onExpandChanged(boolean expaned);
        }

        /**
         * Controls the new badge on group rows; child rows never read it.
         */
        public boolean showNew;
    }
}
