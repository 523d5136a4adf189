/*
 * Base for settings screens that show a list of named options, each with an optional note, new
 * badge and check mark. Subclasses supply the title and fill the shared options list in
 * loadOptions; they can also add a footer hint, customize the list, and veto checking through
 * canToggleOption. onCreate builds the list view once, and each onDataRefreshed clears the
 * options, asks the subclass to reload them and redraws. Clicking a row first updates its checked
 * state, then calls the item's listener, then redraws every row, so listeners see the new state.
 */
package bravevex.lonicera.activity.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.util2.DensityUtils;

/**
 * 带条目选择的基类页面
 */
public abstract class AbstractOptionActivity extends TitleActivity {

    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Filled only by loadOptions. It is cleared before each reload, so options never pile up as
     * duplicates across refreshes.
     */
    protected List<OptionItem> options = new ArrayList<OptionItem>();

    /**
     * 获取标题
     */
    public abstract String getOptionsTitle();

    /**
     * 加载需要展示的选项列表
     */
    public abstract void loadOptions();

    /**
     * 底部提示
     */
    protected String getFooterHint() {
        // Null or empty means no footer is added.
        return null;
    }

    /**
     * 是否可以改变勾选状态
     */
    public boolean canToggleOption() {
        // Consulted only when a checkable row is unchecked. Returning false blocks checking it,
        // while unchecking is still allowed.
        return true;
    }

    /**
     * 定制ListView
     */
    protected void setupListView(ListView listView) {

    }

    private void initViews() {
        setTitleText(getOptionsTitle());
        setMoreEnabled(false);

        listView = (ListView) findViewById(R.id.options_lv);
        // Runs before the footer and adapter are attached, so a subclass's own list changes come
        // first.
        setupListView(listView);
        String footerHint = getFooterHint();
        // The footer is added before setAdapter, which older ListView versions require.
        if (!TextUtils.isEmpty(footerHint)) {
            View footerView = LayoutInflater.from(this).inflate(R.layout.setting_option_list_footer, null);
            TextView footerHintTextView = (TextView) footerView.findViewById(R.id.hint_tv);
            footerHintTextView.setText(footerHint);
            listView.addFooterView(footerView);
        }

        adapter = new OptionAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_option);
        initViews();
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();
        // Clears and then reloads so the subclass builds the list from current settings. An empty
        // result hides the whole list, footer included.
        options.clear();
        loadOptions();
        if (options.isEmpty()) {
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Mutable row state; the adapter toggles checked in place, so listeners and later redraws read
     * the updated value. showNew, locked and disabled have no constructor parameter and start
     * false.
     */
    public static class OptionItem {
        /**
         * Leaves checkVisible false, so the check icon appears only if the option is checkable.
         */
        public OptionItem(String name, String note, boolean checkable, boolean checked, OptionClickListener listener) {
            this.name = name;
            this.note = note;
            this.checkable = checkable;
            this.checked = checked;
            this.listener = listener;
        }

        public OptionItem(String name, String note, boolean checkable, boolean checked, boolean checkVisible, OptionClickListener listener) {
            this.name = name;
            this.note = note;
            this.checkable = checkable;
            this.checked = checked;
            this.checkVisible = checkVisible;
            this.listener = listener;
        }

        public boolean checkVisible;//勾选可见性
        public String name;//名称
        public String note;//备注
        public boolean checkable;//是否可勾选
        public boolean checked;//是否已勾选
        public boolean showNew;//是否显示标识更新图标
        public boolean locked;//是否锁定勾选状态，锁定后无法改变勾选状态，但是非勾选类型不会有灰化效果，与disabled不同
        public boolean disabled;//不可用，灰化，展示用，优先级比locked高
        public OptionClickListener listener;
    }

    /**
     * Called after the adapter has applied any check toggle, with the clicked row view and its
     * item.
     */
    public interface OptionClickListener {
        void onClick2(View view, OptionItem item);
    }

    private class OptionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int i) {
            return options.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View itemView = view;
            if (view == null) {
                itemView = LayoutInflater.from(AbstractOptionActivity.this).inflate(R.layout.setting_options_list_item, null);
            }
            TextView nameTextView = (TextView) itemView.findViewById(R.id.name_tv);
            TextView newTextView = (TextView) itemView.findViewById(R.id.new_tv);
            TextView noteTextView = (TextView) itemView.findViewById(R.id.note_tv);
            final ImageView checkImageView = (ImageView) itemView.findViewById(R.id.check_iv);

            // Name, note and badge are set on every bind because rows are recycled.
            final OptionItem item = options.get(i);
            nameTextView.setText(item.name);
            noteTextView.setText(item.note);
            // Resets any tint left by a recycled row before the locked and disabled rules below
            // repaint it.
            checkImageView.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
            if (item.showNew) {
                newTextView.setVisibility(View.VISIBLE);
            } else {
                newTextView.setVisibility(View.GONE);
            }


            // Without a note the row gets 6 dp of vertical padding; with a note the padding is
            // zero.
            if (TextUtils.isEmpty(item.note)) {
                noteTextView.setVisibility(View.GONE);
                itemView.setPadding(0, DensityUtils.dpToPx(getApplicationContext(), 6.0F), 0, DensityUtils.dpToPx(getApplicationContext(), 6.0F));
            } else {
                noteTextView.setVisibility(View.VISIBLE);
                itemView.setPadding(0, DensityUtils.dpToPx(getApplicationContext(), 0.0F), 0, DensityUtils.dpToPx(getApplicationContext(), 0.0F));
            }

            // checkVisible shows the icon on a non-checkable row, which then displays its checked
            // state but never toggles on click.
            if (item.checkable || item.checkVisible) {
                checkImageView.setVisibility(View.VISIBLE);
            } else {
                checkImageView.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.checkable) {
                        // Example: if canToggleOption is false and the row is unchecked, it
                        // returns here, so neither the listener nor the redraw runs. A checked row
                        // can still be cleared.
                        if (!item.checked && !canToggleOption()) {
                            return;
                        }
                        // A locked row keeps its state and only gets the disabled tint, yet its
                        // listener below still runs with the unchanged value.
                        if (item.locked) {
                            checkImageView.setColorFilter(getResources().getColor(R.color.skin_check_disabled));
                        } else {
                            item.checked = !item.checked;
                            checkImageView.setImageResource(item.checked ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);
                        }
                    }

                    if (item.listener != null) {
                        item.listener.onClick2(view, item);
                    }

                    // Redraws all rows so changes a listener made to this or other items show up.
                    adapter.notifyDataSetChanged();
                }
            });


            // Draws the check from the stored state, and a locked row gets the disabled tint here.
            if (item.checkable || item.checkVisible) {
                checkImageView.setImageResource(item.checked ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);
                if (item.locked) {
                    checkImageView.setColorFilter(getResources().getColor(R.color.skin_check_disabled));
                }
            }

            // Disabled takes priority over locked: the row and its texts are grayed and the icon
            // is tinted disabled whatever locked is.
            if (item.disabled) {
                itemView.setEnabled(false);
                nameTextView.setTextColor(getResources().getColor(R.color.skin_content_foreground_disabled));
                noteTextView.setTextColor(getResources().getColor(R.color.skin_content_foreground_disabled));
                checkImageView.setColorFilter(getResources().getColor(R.color.skin_check_disabled));
            } else {
                itemView.setEnabled(true);
                nameTextView.setTextColor(getResources().getColor(R.color.skin_content_foreground));
                noteTextView.setTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
                // Keeps the disabled tint only for a row that is both locked and checkable. For
                // example, a locked row that is only checkVisible goes back to the normal tint.
                if (!item.locked || !item.checkable) {
                    checkImageView.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
                }
            }

            return itemView;
        }

    }
}
