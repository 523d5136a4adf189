/*
 * Builds one card view per enabled module type into a vertical container when the fragment first
 * initializes, then on each content-ready pass shows, hides and reorders those cards to match the
 * current module list. The list comes from getEnabledCardTypes, which falls back to every module
 * when the stat record is missing or not valid. Cards are matched to module types through their
 * view tag, which createCard sets, so findCardByType and isCardEnabled both depend on it. Cards
 * are only created in initData, so a type enabled after that has no card and is skipped.
 */
package bravevex.lonicera.activity.main;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.List;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.activity.main.panel.BlenderPanel;
import bravevex.lonicera.activity.main.panel.BudgetPanel;
import bravevex.lonicera.activity.main.panel.LendingPanel;
import bravevex.lonicera.activity.main.panel.LoanCard;
import bravevex.lonicera.activity.main.panel.RecordCard;
import bravevex.lonicera.activity.main.panel.ReimbursementPanel;
import bravevex.lonicera.activity.main.panel.RepaymentPanel;
import bravevex.lonicera.activity.main.panel.SavingPanel;
import bravevex.lonicera.database.AccountBookConfigStore;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.model.HomeModule;
import bravevex.lonicera.widget.BaseWidget;

/**
 * 高级功能页Fragment
 */
public class AdvanceFragment extends BaseFragment {
    /**
     * Vertical parent of all cards; its child order is the order the cards appear in.
     */
    private LinearLayout container;
    /**
     * Shown in place of the container when no module is open.
     */
    private TextView emptyView;

    @Override
    public void initViews() {
    }

    @Override
    public void initData() {
        // Views are looked up here rather than in initViews, so container stays null until
        // initData runs; releaseCards checks for that.
        container = (LinearLayout) findRootView(R.id.container);
        emptyView = (TextView) findRootView(R.id.empty_tv);

        List<HomeModule> enabledModuleTypes = getEnabledCardTypes();
        if (enabledModuleTypes != null && !enabledModuleTypes.isEmpty()) {
            for (int i = 0; i < enabledModuleTypes.size(); i++) {
                // Module types without a panel class come back as null and get no card.
                BaseWidget card = createCard(enabledModuleTypes.get(i));
                if (card != null) {
                    addCard(card);
                }
            }
        }
    }

    @Override
    protected void onContentReady() {
        List<HomeModule> enabledModuleTypes = getEnabledCardTypes();
        // The empty state is set before the early return, so a null or empty list still switches
        // to the empty view.
        updateEmptyState(enabledModuleTypes);
        if (enabledModuleTypes == null || enabledModuleTypes.isEmpty()) {
            return;
        }
        // Cards whose type has left the enabled list are hidden first, because the loop below only
        // visits types that are still in the list.
        hideDisabledCards(enabledModuleTypes);
        for (int i = 0; i < enabledModuleTypes.size(); i++) {
            HomeModule moduleType = enabledModuleTypes.get(i);
            BaseWidget card = findCardByType(moduleType);
            if (card == null) {
                continue;
            }
            // An enabled but closed module keeps its card, but the card is hidden.
            if (!moduleType.isOpen()) {
                card.setVisibility(View.GONE);
            } else {
                card.setTag(moduleType);
                card.setVisibility(View.VISIBLE);
                // bringToFront moves the child to the end of the LinearLayout, so calling it in
                // list order rebuilds the display order: for open types A, B, C the last three
                // children end up as A, B, C. Closed cards are not moved and stay earlier in the
                // list, but gone.
                card.bringToFront();
                card.refresh();
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.main_advance_fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseCards();
    }

    /**
     * Linear scan comparing each child's tag with equals; returns the first match, or null when no
     * card was built for the type.
     */
    private BaseWidget findCardByType(HomeModule moduleType) {
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = container.getChildAt(i);
            Object tag = view.getTag();
            if (moduleType.equals(tag)) {
                return (BaseWidget) view;
            }
        }
        return null;
    }

    private void updateEmptyState(List<HomeModule> enabledModuleTypes) {
        // Counts only open modules. For example, three enabled modules with one open give 1, so
        // the container shows. A null, empty or all-closed list gives 0 and shows the empty view.
        int openCount = 0;
        if (enabledModuleTypes != null && !enabledModuleTypes.isEmpty()) {
            for (int i = 0; i < enabledModuleTypes.size(); i++) {
                if (enabledModuleTypes.get(i).isOpen()) {
                    openCount++;
                }
            }
        }

        if (openCount <= 0) {
            container.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void addCard(BaseWidget card) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Every card gets the card padding as its top margin, the first one included.
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.card_padding);
        container.addView(card, layoutParams);
    }

    /**
     * Locates the view among the container's children and checks its tag against the list. A view
     * outside the container, or one with no tag, counts as disabled.
     */
    private boolean isCardEnabled(List<HomeModule> enabledModuleTypes, View view) {
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (view.equals(container.getChildAt(i))) {
                HomeModule moduleType = (HomeModule) container.getChildAt(i).getTag();
                if (moduleType == null) return false;
                return enabledModuleTypes.contains(moduleType);
            }
        }

        return false;
    }

    /**
     * Maps each of the eight handled module types to a panel class; any other type yields null.
     * The tag set here is what the lookups by type rely on.
     */
    private BaseWidget createCard(HomeModule moduleType) {
        BaseWidget card = null;
        if (moduleType.equals(HomeModule.transferBorrowing)) {
            card = new RepaymentPanel((BaseActivity) getActivity());
        } else if (moduleType.equals(HomeModule.transferLending)) {
            card = new LendingPanel((BaseActivity) getActivity());
        } else if (moduleType.equals(HomeModule.transferReimbursement)) {
            card = new ReimbursementPanel((BaseActivity) getActivity());
        } else if (moduleType.equals(HomeModule.cycleTransaction)) {
            card = new LoanCard((BaseActivity) getActivity());
        } else if (moduleType.equals(HomeModule.installment)) {
            card = new RecordCard((BaseActivity) getActivity());
        } else if (moduleType.equals(HomeModule.budget)) {
            card = new BudgetPanel((BaseActivity) getActivity());
        } else if (moduleType.equals(HomeModule.savingHowMuch)) {
            card = new SavingPanel((BaseActivity) getActivity());
        } else if (moduleType.equals(HomeModule.blender)) {
            card = new BlenderPanel((BaseActivity) getActivity());
        }
        if (card != null) {
            card.setTag(moduleType);
        }
        return card;
    }

    private void hideDisabledCards(List<HomeModule> enabledModuleTypes) {
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (isCardEnabled(enabledModuleTypes, container.getChildAt(i))) {
                continue;
            }
            container.getChildAt(i).setVisibility(View.GONE);
        }
    }

    private List<HomeModule> getEnabledCardTypes() {
        // The stat record is read from the host activity's sixth database. If it is absent or not
        // valid, every module is offered instead of the configured feature list.
        StatInfo statInfo = JsonCacheDao.getStat(((BaseActivity) getActivity()).getSixthDatabase());
        if (statInfo == null || !statInfo.isValid) {
            return HomeModule.getAll();
        }
        return AccountBookConfigStore.getFeatures(getMainDatabase());
    }

    private void releaseCards() {
        // Guards against the fragment being destroyed before initData set the container.
        if (container == null) {
            return;
        }
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ((BaseWidget) container.getChildAt(i)).onResume();
        }
    }
}
