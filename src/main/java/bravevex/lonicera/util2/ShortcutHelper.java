/*
 * Publishes four dynamic launcher shortcuts, to the calculator, the search screen, the main screen
 * and the category statistics screen, each built from an explicit intent with its own extras and
 * flags. Labels and icons come from app resources, and all four are handed to ShortcutManager in
 * one call, so the set is rebuilt whole each time the method runs.
 */
package bravevex.lonicera.util2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.search.BoHeSearchActivity;
import bravevex.lonicera.activity.stat.CategoryStatActivity;
import bravevex.lonicera.model.TransactionType;

public class ShortcutHelper {

    public static void createDynamicShortcuts(Context context) {
        // Launcher shortcuts and ShortcutManager exist from API 25; older devices get nothing.
        if (Build.VERSION.SDK_INT < 25) {
            return;
        }

        ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(ShortcutManager.class);

        List<ShortcutInfo> infoList = new ArrayList<>();
        Intent addIntent = new Intent(context, CalculatorActivity.class);
        // ShortcutManager rejects shortcut intents without an action, so each intent here sets
        // ACTION_VIEW.
        addIntent.setAction(Intent.ACTION_VIEW);
        addIntent.putExtra("hasNextStep", true);
        addIntent.putExtra("isNeedGuard", false);
        // The calculator opens in a fresh task, clearing whatever task it would otherwise join.
        addIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The id "add" identifies this shortcut to the launcher; rank 1 lists it first among the
        // four, rank 4 last.
        ShortcutInfo addShortcut = new ShortcutInfo.Builder(context, "add")
                .setShortLabel(context.getString(R.string.app_add_transaction))
                .setLongLabel(context.getString(R.string.app_add_transaction))
                .setIcon(Icon.createWithResource(context, R.drawable.shortcut_add))
                .setIntent(addIntent)
                .setRank(1)
                .build();

        Intent searchIntent = new Intent(context, BoHeSearchActivity.class);
        searchIntent.setAction(Intent.ACTION_VIEW);
        ShortcutInfo searchShortcut = new ShortcutInfo.Builder(context, "search")
                .setShortLabel(context.getString(R.string.app_search_hint))
                .setLongLabel(context.getString(R.string.app_search_hint))
                .setIcon(Icon.createWithResource(context, R.drawable.shortcut_search))
                .setIntent(searchIntent)
                .setRank(2)
                .build();

        Intent accountIntent = new Intent(context, MainActivity.class);
        accountIntent.setAction(Intent.ACTION_VIEW);
        // With CLEAR_TOP and SINGLE_TOP an existing MainActivity in the task is reused and gets
        // the intent through onNewIntent instead of being recreated.
        accountIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        accountIntent.putExtra("initFragment", 1);
        ShortcutInfo accountShortcut = new ShortcutInfo.Builder(context, "account")
                .setShortLabel(context.getString(R.string.app_all_accounts))
                .setLongLabel(context.getString(R.string.app_all_accounts))
                .setIcon(Icon.createWithResource(context, R.drawable.shortcut_account))
                .setIntent(accountIntent)
                .setRank(3)
                .build();

        Intent monthStatIntent = new Intent(context, CategoryStatActivity.class);
        monthStatIntent.setAction(Intent.ACTION_VIEW);
        // The statistics screen receives the expense type's code, not the enum constant.
        monthStatIntent.putExtra("type", TransactionType.EXPENSE.code);
        ShortcutInfo monthStatShortcut = new ShortcutInfo.Builder(context, "monthExpense")
                .setShortLabel(context.getString(R.string.main_stat_category_pie_short))
                .setLongLabel(context.getString(R.string.main_stat_category_pie_short))
                .setIcon(Icon.createWithResource(context, R.drawable.shortcut_month_stat))
                .setIntent(monthStatIntent)
                .setRank(4)
                .build();

        infoList.add(addShortcut);
        infoList.add(searchShortcut);
        infoList.add(accountShortcut);
        infoList.add(monthStatShortcut);
        if (null != shortcutManager) {
            // setDynamicShortcuts replaces the app's whole set of dynamic shortcuts, so running
            // this again keeps exactly these four instead of adding copies.
            shortcutManager.setDynamicShortcuts(infoList);
        }
    }
}
