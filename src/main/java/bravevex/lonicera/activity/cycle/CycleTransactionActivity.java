/*
 * Lists every recurring plan with its name, amount, run count and next run date, and opens the
 * editor for a new or an existing plan. onDataRefreshed rebuilds the list: it reads all plans into
 * cycles, sorts them and notifies the adapter. When there are no plans, the list is hidden and a
 * text view is shown instead; that text view, like the add button, opens the editor with no plan.
 */
package bravevex.lonicera.activity.cycle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.database.CycleTransactionDao;
import bravevex.lonicera.model.RecurringPlan;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 周期交易列表：全部计划，下次执行时间最近的在前，已完成的在后。点击计划进入编辑。
 */
public class CycleTransactionActivity extends TitleActivity {

    private TextView emptyView;
    private ListView listView;
    private CycleAdapter adapter;
    /**
     * The only data source of CycleAdapter; it is cleared and refilled in place, so the adapter
     * always holds the same list object.
     */
    private List<RecurringPlan> cycles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cycle_transaction_list);
        initViews();
    }

    private void initViews() {
        setTitle(R.string.app_cycle_transaction);
        setMoreEnabled(false);
        ImageView addIv = addActionButton(R.drawable.ic_add_black_24dp, 0, null, getString(R.string.com_add));
        addIv.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        addIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        // One listener serves both the add button and the empty text, and each opens the editor
        // with a null plan.
        ThrottledClickListener addListener = new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openAddCycleTransaction(CycleTransactionActivity.this, null);
            }
        };
        addIv.setOnClickListener(addListener);

        emptyView = (TextView) findViewById(R.id.empty_tv);
        emptyView.setOnClickListener(addListener);

        listView = (ListView) findViewById(R.id.lv);
        adapter = new CycleAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        cycles.clear();
        // A null result is treated the same as no plans.
        List<RecurringPlan> all = CycleTransactionDao.listAll(getMainDatabase());
        if (all != null) {
            cycles.addAll(all);
        }
        // Soonest next run first; finished plans (nextTime -1) go last.
        Collections.sort(cycles, new Comparator<RecurringPlan>() {
            @Override
            public int compare(RecurringPlan cycle1, RecurringPlan cycle2) {
                long time1 = cycle1.nextTime();
                long time2 = cycle2.nextTime();
                if (time1 == -1 || time2 == -1) {
                    // When either time is -1, this yields 1, -1 or 0. A finished plan against a
                    // running one gives 1 - 0 = 1, so the finished plan sorts after it. Two
                    // finished plans compare equal and keep their order, since Collections.sort is
                    // stable.
                    return (time1 == -1 ? 1 : 0) - (time2 == -1 ? 1 : 0);
                }
                // Compares explicitly instead of subtracting, so a large long difference cannot be
                // cast to an int with the wrong sign.
                return time1 < time2 ? -1 : (time1 == time2 ? 0 : 1);
            }
        });

        emptyView.setVisibility(cycles.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(cycles.isEmpty() ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    private class CycleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cycles.size();
        }

        @Override
        public Object getItem(int position) {
            return cycles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled; every text and colour below is set on every call, so nothing is
            // left over from an earlier plan.
            if (convertView == null) {
                convertView = LayoutInflater.from(CycleTransactionActivity.this).inflate(R.layout.cycle_transaction_list_item_no_icon, parent, false);
            }
            TextView nameTV = (TextView) convertView.findViewById(R.id.name_tv);
            TextView dateTV = (TextView) convertView.findViewById(R.id.date_tv);
            TextView amountTV = (TextView) convertView.findViewById(R.id.amount_tv);
            TextView timesTV = (TextView) convertView.findViewById(R.id.times_tv);

            final RecurringPlan cycle = cycles.get(position);
            nameTV.setText(cycle.name);
            amountTV.setText(cycle.formatAmount(getApplicationContext(), 2, false));
            // Shows runs made over the total count, for example "3/12" after three of twelve runs.
            timesTV.setText(cycle.generatedCount + "/" + cycle.maxCount);
            if (cycle.isFinished()) {
                dateTV.setText(R.string.com_finished);
                amountTV.setTextColor(getResources().getColor(R.color.skin_content_foreground_disabled));
            } else {
                // nextTime is formatted only for running plans, since finished ones return -1.
                String date = FormatUtils.formatDateWithLocale(getApplicationContext(), cycle.nextTime());
                dateTV.setText(getString(R.string.cycle_next_run_time, date));
                amountTV.setTextColor(cycle.getColor(getApplicationContext()));
            }

            // A finished plan opens the editor too; saving it there restarts the plan.
            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ActivityNavigator.openAddCycleTransaction(CycleTransactionActivity.this, cycle);
                }
            });
            return convertView;
        }
    }
}
