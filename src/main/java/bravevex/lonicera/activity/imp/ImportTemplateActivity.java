/*
 * Lists the saved import configs and lets the user pick or delete one. onDataRefreshed reloads the
 * shared templates list from settings and switches between the list and the empty text. A tap
 * posts an event.import.config.changed event carrying the chosen config and closes the screen. A
 * long press opens a popup whose delete item leads to a confirm dialog that removes the config and
 * reloads the list. The popup and dialog live in fields, so a new one replaces any open one and
 * onDestroy can dismiss both.
 */
package bravevex.lonicera.activity.imp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.importer.ImportConfig;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 导入模板页面
 */
public class ImportTemplateActivity extends TitleActivity {

    private ListView listView;
    private TextView emptyView;
    private BaseAdapter adapter;
    /**
     * Backs TemplateListAdapter; each onDataRefreshed clears and refills it.
     */
    private List<ImportConfig> templates = new ArrayList<ImportConfig>();

    private void initViews() {
        setTitle(R.string.import_template);
        setMoreEnabled(false);
        listView = (ListView) findViewById(R.id.template_lv);
        emptyView = (TextView) findViewById(R.id.empty_tv);
        adapter = new TemplateListAdapter();
        listView.setAdapter(adapter);
    }

    private PopupMenu actionPopup;

    private void showActionPopup(final View targetView, final ImportConfig config) {
        // Dismissing any open popup first keeps at most one on screen.
        if (actionPopup != null) {
            actionPopup.dismiss();
        }

        actionPopup = new PopupMenu(ImportTemplateActivity.this);
        actionPopup.addItem(getString(R.string.com_delete), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog(config);
            }
        });
        // The popup is placed at x = 0.45 of the screen width minus a 16 dp margin, and y is
        // lifted by the row height less that margin. On a 1080 px screen with a 48 px margin, x =
        // 486 - 48 = 438, and the popup is then resized to 540 px wide.
        int margin = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
        double widthPixels = getResources().getDisplayMetrics().widthPixels;
        actionPopup.show(targetView, (int) (widthPixels * 0.45f - margin), -targetView.getHeight() + margin);
        actionPopup.getPopupWindow().update((int) (widthPixels * 0.5f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private ConfirmDialog deleteDialog;

    private void showDeleteDialog(final ImportConfig config) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setTitle(config.name);
        deleteDialog.setMessage(getString(R.string.import_template_delete_hint));
        deleteDialog.setDoneButton(R.string.app_delete, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                deleteDialog.dismiss();
                // The dialog closes before the config is removed, and the reload then drops its
                // row from the list.
                getSettings().deleteImportConfig(getApplicationContext(), config);
                showToast(R.string.com_deleted);
                onDataRefreshed();
            }
        });
        deleteDialog.show();
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();
        //加载导入数据
        templates.clear();
        List<ImportConfig> localTemplates = getSettings().getImportConfigs(getApplicationContext());
        // A null or empty result leaves templates empty, which shows the empty view and hides the
        // list.
        if (localTemplates != null && !localTemplates.isEmpty()) {
            templates.addAll(localTemplates);
        }
        if (!templates.isEmpty()) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imp_template);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the popup and dialog here keeps their windows from outliving the activity.
        if (actionPopup != null) {
            actionPopup.dismiss();
            actionPopup = null;
        }

        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    private class TemplateListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return templates.size();
        }

        @Override
        public Object getItem(int position) {
            return templates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, but both listeners are set again each time so they point
            // at this position's config.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(ImportTemplateActivity.this).inflate(R.layout.imp_template_list_item, null);
            }

            final ImportConfig config = templates.get(position);
            TextView nameTV = (TextView) view.findViewById(R.id.name_tv);
            nameTV.setText(config.name);

            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Event event = new Event("event.import.config.changed");
                    event.putExtra("config", config);
                    // Subscribers receive the chosen config through the EventBus, and finish then
                    // returns to the previous screen.
                    EventBus.getInstance().post(event);
                    finish();
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showActionPopup(v, config);
                    // Returning true consumes the long press, so the row's click listener does not
                    // also fire.
                    return true;
                }
            });

            return view;
        }
    }
}
