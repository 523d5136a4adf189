/*
 * Shows the home modules read from AccountBookConfigStore as a list where paid members can switch
 * each module open, toggle its show-all flag and reorder modules by dragging. onCreate fills
 * configItems before initViews attaches ConfigAdapter, SpacingDecoration and an ItemTouchHelper
 * driven by DragCallback to the RecyclerView. All of these read the same configItems list. Each
 * accepted change is saved with saveFeatures, followed by refreshAccountBook(true) and an adapter
 * notification. After the modules the adapter adds one footer row, view type 2, which shows a drag
 * hint and cannot be dragged.
 */
package bravevex.lonicera.activity.main;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.database.AccountBookConfigStore;
import bravevex.lonicera.model.HomeModule;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.widget.Switch;

public class AdvanceConfigActivity extends TitleActivity {

    private RecyclerView recyclerView;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private ItemTouchHelper touchHelper;
    /**
     * Shared by the adapter, the decoration and the drag callback. Adapter positions 0 to size-1
     * index straight into this list, in display order.
     */
    private List<HomeModule> configItems = new ArrayList<>();

    /**
     * Appends to configItems and is called once, from onCreate. A null or empty result leaves the
     * list empty, so the adapter reports zero rows and no footer appears.
     */
    private void loadItems() {
        List<HomeModule> items = AccountBookConfigStore.getFeatures(getMainDatabase());
        if (items != null && !items.isEmpty()) {
            configItems.addAll(items);
        }
    }

    /**
     * Runs after loadItems, so the adapter already sees the loaded modules when it is attached.
     */
    private void initViews() {
        setMoreEnabled(false);
        setTitle(R.string.com_advance);
        recyclerView = findViewById(R.id.lv);
        adapter = new ConfigAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SpacingDecoration());
        recyclerView.setAdapter(adapter);

        DragCallback dragCallback = new DragCallback();
        touchHelper = new ItemTouchHelper(dragCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advance_config);

        loadItems();
        initViews();
    }

    /**
     * Adds a bottom gap of card_padding under every row except the last adapter row. While modules
     * exist, that last row is the hint footer.
     */
    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            if (parent.getChildAdapterPosition(view) == adapter.getItemCount() - 1) {
                outRect.set(0, 0, 0, 0);
            } else {
                outRect.set(0, 0, 0, AdvanceConfigActivity.this.getResources().getDimensionPixelSize(R.dimen.card_padding));
            }
        }
    }

    /**
     * Allows vertical drag only. Swiping is switched off.
     */
    private class DragCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Non-members get no movement flags, so no drag can start. The footer is locked the
            // same way for everyone.
            if (!getSettings().isPaidMember()) {
                return makeMovementFlags(0, 0);
            }
            if (viewHolder.getItemViewType() == 2) {
                return makeMovementFlags(0, 0);
            }
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Refusing moves between different view types keeps a module from being dropped onto
            // the footer position.
            if (source.getItemViewType() != target.getItemViewType()) {
                return false;
            }
            if (configItems == null || configItems.isEmpty()) {
                return false;
            }
            int fromPosition = source.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // Both positions must index a module. The footer sits at position size and is
            // excluded: with 3 modules, positions 0 to 2 can move and the footer is at 3. An
            // out-of-range move still returns true but changes nothing.
            if (fromPosition < configItems.size() && toPosition < configItems.size()) {
                HomeModule fromItem = configItems.get(fromPosition);
                HomeModule toItem = configItems.get(toPosition);
                if (fromItem == null || toItem == null) {
                    return true;
                }
                // Order values are swapped and saved before the list itself is swapped. Example: A
                // (order 1) at position 0 and B (order 2) at position 1 become A order 2 and B
                // order 1. The list [A, B] is saved, and only then is it reordered to [B, A] in
                // memory.
                int temp = fromItem.getOrder();
                fromItem.setOrder(toItem.getOrder());
                toItem.setOrder(temp);
                AccountBookConfigStore.saveFeatures(getMainDatabase(), configItems);
                refreshAccountBook(true);
                Collections.swap(configItems, fromPosition, toPosition);
                adapter.notifyItemMoved(fromPosition, toPosition);
            }
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            //do nothing
        }
    }

    private class ConfigAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Adds one to the module count for the hint footer. An empty list gives zero, so no footer
         * is shown.
         */
        @Override
        public int getItemCount() {
            if (configItems == null || configItems.isEmpty()) {
                return 0;
            }
            return configItems.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The footer position equals the module count, one past the last module.
            if (position == configItems.size()) {
                return 2;// item footer
            }
            return 1;// item list
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == 2) {
                HintHolder hintHolder = (HintHolder) holder;
                hintHolder.hintView.setText(R.string.com_drag_hint);
            } else if (type == 1) {
                ConfigHolder configHolder = (ConfigHolder) holder;
                final HomeModule item = configItems.get(position);
                if (item.isShowAll()) {
                    configHolder.showAllIcon.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_015);
                } else {
                    configHolder.showAllIcon.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_000);
                }
                // The divider and show-all row appear only for an open module that is not
                // HomeModule.savingHowMuch.
                int visibility = View.GONE;
                if (item.isOpen() && !item.equals(HomeModule.savingHowMuch)) {
                    visibility = View.VISIBLE;
                }
                configHolder.dividerView.setVisibility(visibility);
                configHolder.showAllLayout.setVisibility(visibility);
                configHolder.nameView.setText(item.getName(getApplicationContext()));

                // Detach the old listener so that setChecked below does not trigger it
                configHolder.openSwitch.setOnCheckedChangeListener(null);

                configHolder.openSwitch.setChecked(item.isOpen());
                // Non-members get a full rebind, which puts the switch back to the stored isOpen
                // value before the VIP screen opens. Members flip the stored flag, ignoring the
                // isOpen argument, then save, refresh the account book and rebind.
                configHolder.openSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isOpen) {
                        if (!getSettings().isPaidMember()) {
                            adapter.notifyDataSetChanged();
                            ActivityNavigator.openVipMember(AdvanceConfigActivity.this);
                            return;
                        }
                        item.setOpen(!item.isOpen());
                        AccountBookConfigStore.saveFeatures(getMainDatabase(), configItems);
                        refreshAccountBook(true);
                        adapter.notifyDataSetChanged();
                    }
                });
                // Toggles the module's show-all flag for members. The rebind then swaps the check
                // icon between its on and off images.
                configHolder.showAllIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!getSettings().isPaidMember()) {
                            ActivityNavigator.openVipMember(AdvanceConfigActivity.this);
                            return;
                        }
                        item.setShowAll(!item.isShowAll());
                        AccountBookConfigStore.saveFeatures(getMainDatabase(), configItems);
                        refreshAccountBook(true);
                        adapter.notifyDataSetChanged();
                    }
                });
                // For non-members the long press is consumed and opens the VIP screen. Members get
                // false, so the long press is not consumed by this listener.
                configHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (!getSettings().isPaidMember()) {
                            ActivityNavigator.openVipMember(AdvanceConfigActivity.this);
                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The footer is inflated with the application context and module rows with the
            // activity context.
            if (viewType == 2) {
                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.app_list_footer_16_20_12sp, parent, false);
                return new HintHolder(view);
            } else {
                View view = LayoutInflater.from(AdvanceConfigActivity.this).inflate(R.layout.advance_config_list_item, parent, false);
                return new ConfigHolder(view);
            }
        }
    }

    /**
     * Holds the footer text view and gives it 16dp of horizontal padding, converted to pixels.
     */
    private class HintHolder extends RecyclerView.ViewHolder {
        private TextView hintView;

        private HintHolder(View itemView) {
            super(itemView);
            hintView = itemView.findViewById(R.id.hint_tv);
            int margin = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
            hintView.setPadding(margin, 0, margin, 0);
        }
    }

    /**
     * Caches a module row's views when the row is created, and tints the show-all icon with the
     * skin's secondary foreground colour.
     */
    private class ConfigHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private View dividerView;
        private LinearLayout showAllLayout;
        private ImageView showAllIcon;
        private Switch openSwitch;

        private ConfigHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name_tv);
            dividerView = itemView.findViewById(R.id.divider);
            showAllLayout = itemView.findViewById(R.id.show_all_ll);
            showAllIcon = itemView.findViewById(R.id.show_all_iv);
            showAllIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            openSwitch = itemView.findViewById(R.id.open_switch);
        }
    }

}
