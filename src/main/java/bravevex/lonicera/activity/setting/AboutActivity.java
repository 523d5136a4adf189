/*
 * Shows the settings About screen as a list of tappable rows: the app version, a contact group
 * number, and links to the service terms, privacy and VIP terms pages. onCreate fills the items
 * list, binds it to the list view through the inner adapter, and then creates the update checker.
 * The version row's click handler reads that checker only when the row is tapped, so the checker
 * is set by then. The checker also receives the activity's result and permission callbacks, and
 * its dialog is dismissed on destroy.
 */
package bravevex.lonicera.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.util2.ClipboardUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.versionupdate.UpdateChecker;

public class AboutActivity extends TitleActivity {

    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Rows in display order. The adapter reads this list directly, so it must be filled before the
     * adapter is attached.
     */
    private List<AboutItem> items = new ArrayList<AboutItem>();
    private UpdateChecker updater;

    private void initViews() {
        setTitle(R.string.setting_about);
        setMoreEnabled(false);

        listView = (ListView) findViewById(R.id.about_lv);
        adapter = new AboutAdapter();
        listView.setAdapter(adapter);
    }

    private void initItems() {
        // The version row shows the installed version string as its note. Tapping it asks the
        // update checker to look for a newer release.
        AboutItem versionItem = new AboutItem(getString(R.string.app_version_number), KeyboardUtils.getAppVersion(getApplicationContext()), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updater.checkUpdate();
            }
        });
        // Shows the new badge only when the version code saved from the server is strictly greater
        // than the installed one. For example, server 42 against installed 41 shows it, and equal
        // codes hide it.
        versionItem.isNew = getSettings().getServerVersionCode() > KeyboardUtils.getVersionCode(getApplicationContext());
        items.add(versionItem);

        items.add(new AboutItem(getString(R.string.setting_about_contact_qq_group), getString(R.string.setting_about_contact_qq_group_number), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the same group-number string that the row displays, then confirms with a
                // toast.
                ClipboardUtils.copyText(getApplicationContext(), getString(R.string.setting_about_contact_qq_group_number));
                showToast(R.string.com_copied);
            }
        }));

        // The three terms rows pass a null note, so the adapter hides their note view and pads the
        // name instead.
        items.add(new AboutItem(getString(R.string.setting_about_service_terms), null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.openUseTerms(AboutActivity.this);
            }
        }));

        items.add(new AboutItem(getString(R.string.setting_about_privacy), null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.openPrivacy(AboutActivity.this);
            }
        }));

        items.add(new AboutItem(getString(R.string.setting_about_vip_terms), null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.openVipTerms(AboutActivity.this);
            }
        }));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after the base handling so the update checker can react to screens it
        // launched.
        updater.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_about);
        // Items come first, then views, so the adapter is attached with the list already
        // populated.
        initItems();
        initViews();
        updater = new UpdateChecker(this, false, true);
    }

    @Override
    protected void onDestroy() {
        // Guarded because updater is the last thing assigned in onCreate.
        if (updater != null) {
            updater.dismissDialog();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the update checker can continue once the permissions it requested are
        // answered.
        updater.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * One row: a title, an optional note, the new-badge flag and the action run when the row is
     * clicked.
     */
    private class AboutItem {

        public AboutItem(String name, String note, View.OnClickListener listener) {
            this.name = name;
            this.note = note;
            this.listener = listener;
        }

        public String name;
        public String note;
        public boolean isNew;
        public View.OnClickListener listener;
    }

    private class AboutAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one and inflates only when none exists.
            // Every view state below is reset on each bind, because a recycled row keeps whatever
            // its previous item set.
            View view = convertView;
            if (convertView == null) {
                view = LayoutInflater.from(AboutActivity.this).inflate(R.layout.setting_about_list_item, null);
            }
            TextView nameTextView = (TextView) view.findViewById(R.id.name_tv);
            TextView newTextView = (TextView) view.findViewById(R.id.new_tv);
            TextView noteTextView = (TextView) view.findViewById(R.id.note_tv);

            final AboutItem item = items.get(position);
            if (item.isNew) {
                newTextView.setVisibility(View.VISIBLE);
            } else {
                newTextView.setVisibility(View.GONE);
            }
            nameTextView.setText(item.name);
            // 6 dp converted to pixels for the screen density. It pads a row that has no note so
            // single-line rows keep some vertical space, and is cleared when a note is shown.
            int padding = DensityUtils.dpToPx(getApplicationContext(), 6.0F);
            if (TextUtils.isEmpty(item.note)) {
                noteTextView.setVisibility(View.GONE);
                nameTextView.setPadding(0, padding, 0, padding);
            } else {
                noteTextView.setVisibility(View.VISIBLE);
                noteTextView.setText(item.note);
                nameTextView.setPadding(0, 0, 0, 0);
            }

            // A fresh listener is set on every bind so a recycled row runs the action of the item
            // now at this position. Rows with a null action ignore the click.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.listener != null) {
                        item.listener.onClick(view);
                    }
                }
            });

            return view;
        }

    }

}
