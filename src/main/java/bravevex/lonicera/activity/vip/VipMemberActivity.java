/*
 * Shows the VIP membership screen. onCreate first fills a fixed list of feature entries, then
 * initViews binds that list to a ListView through an inner adapter and wires the purchase button.
 * The adapter reads the activity's features list directly, so the list must be complete before
 * setAdapter runs. The button sends users who are not logged in to the login screen and everyone
 * else to an order screen chosen by distribution channel. onDataRefreshed switches the button
 * label between open and renew depending on login state and membership.
 */
package bravevex.lonicera.activity.vip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.AppConfig;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Membership;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * VIP会员界面
 */
public class VipMemberActivity extends TitleActivity {
    private Button openButton;
    /**
     * Holds the rows shown by FeatureAdapter, in insertion order; within this class only
     * initFeatures adds to it.
     */
    private List<FeatureItem> features = new ArrayList<FeatureItem>();

    /**
     * 初始化VIP会员特权
     */
    private void initFeatures() {
        // Adds fifteen entries, each an icon, a title string and a description string. List order
        // is on-screen order, and the schedule icon appears on two rows.
        features.add(new FeatureItem(R.drawable.ic_brightness_4_black_48dp, R.string.vip_feature_night_theme, R.string.vip_feature_night_theme_desc));
        features.add(new FeatureItem(R.drawable.ic_photo_black_48dp, R.string.vip_feature_picture, R.string.vip_feature_picture_desc));
        features.add(new FeatureItem(R.drawable.ic_widgets_black_48dp, R.string.vip_feature_widget, R.string.vip_feature_widget_desc));
        features.add(new FeatureItem(R.drawable.ic_restore_page_black_48dp, R.string.vip_feature_backup, R.string.vip_feature_backup_desc));
        features.add(new FeatureItem(R.drawable.ic_fingerprint_black_48dp, R.string.vip_feature_fingerprint, R.string.vip_feature_fingerprint_desc));
        features.add(new FeatureItem(R.drawable.ic_gesture, R.string.vip_feature_gesture, R.string.vip_feature_gesture_desc));
        features.add(new FeatureItem(R.drawable.ic_schedule_black_48dp, R.string.vip_feature_installment, R.string.vip_feature_installment_desc));
        features.add(new FeatureItem(R.drawable.ic_handling_charge, R.string.vip_feature_handling_charge, R.string.vip_feature_handling_charge_desc));
        features.add(new FeatureItem(R.drawable.ic_trending_up_black_48dp, R.string.vip_feature_balance_trends, R.string.vip_feature_balance_trends_desc));
        features.add(new FeatureItem(R.drawable.ic_settings_black_48dp, R.string.vip_feature_advance_config, R.string.vip_feature_advance_config_desc));
        features.add(new FeatureItem(R.drawable.ic_assignment_grey600_48dp, R.string.vip_feature_historical_bills, R.string.vip_feature_historical_bills_desc));
        features.add(new FeatureItem(R.drawable.ic_book_member, R.string.vip_feature_member_count, R.string.vip_feature_member_count_desc));
        features.add(new FeatureItem(R.drawable.ic_block_black_48dp, R.string.vip_feature_ads, R.string.vip_feature_ads_desc));
        features.add(new FeatureItem(R.drawable.ic_schedule_black_48dp, R.string.vip_feature_auto_backup, R.string.vip_feature_auto_backup_desc));
        features.add(new FeatureItem(R.drawable.ic_phone_android_black_48dp, R.string.vip_feature_login, R.string.vip_feature_login_desc));
    }

    private void initViews() {
        setMoreEnabled(false);
        setTitle(R.string.vip_member);

        ListView lv = findViewById(R.id.vip_member_lv);
        FeatureAdapter adapter = new FeatureAdapter();
        lv.setAdapter(adapter);

        openButton = findViewById(R.id.open_btn);
        openButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // When the user is not logged in, a toast explains why, the login screen opens
                // prefilled with the last used email, and no order screen is opened.
                if (!getSettings().isLoggedIn()) {
                    showToast(R.string.app_no_login);
                    ActivityNavigator.openLogin(VipMemberActivity.this, getSettings().getLastLoginEmail());
                    return;
                }
                // Every channel other than GOOGLE, including CHINA, goes to the generic order
                // screen; only the GOOGLE channel uses the Google order flow.
                if (AppConfig.channel == AppConfig.Channel.CHINA || AppConfig.channel != AppConfig.Channel.GOOGLE) {
                    ActivityNavigator.openOrder(VipMemberActivity.this);
                } else {
                    ActivityNavigator.openGoogleOrder(VipMemberActivity.this);
                }
            }
        });
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();
        // Renew is offered only when the user is logged in and the account manager holds a
        // membership; a logged-in user with no membership, or a membership while logged out, sees
        // the open label. This relies on openButton having been assigned in initViews.
        boolean isLoggedIn = getSettings().isLoggedIn();
        Membership membership = getAccountManager().getMembership();
        if (isLoggedIn && membership != null) {
            openButton.setText(R.string.vip_renew_now);
        } else {
            openButton.setText(R.string.vip_open_now);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_member);

        // initFeatures must run before initViews so that the adapter created there sees the full
        // list.
        initFeatures();
        initViews();
    }

    /**
     * Holds resource ids only; text and image are resolved when a row is drawn.
     */
    private class FeatureItem {
        public int iconRes;
        public int nameRes;
        public int descRes;

        FeatureItem(int iconRes, int nameRes, int descRes) {
            this.iconRes = iconRes;
            this.nameRes = nameRes;
            this.descRes = descRes;
        }
    }

    private class FeatureAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return features.size();
        }

        @Override
        public Object getItem(int i) {
            return features.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the position as the id; rows have no other key.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // A recycled row keeps its old content until icon, name and description are rebound
            // below, so every row field has to be set on each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(VipMemberActivity.this).inflate(R.layout.vip_member_list_item, null);
            }
            FeatureItem item = features.get(i);

            ImageView iconView = convertView.findViewById(R.id.icon_iv);
            TextView nameView = convertView.findViewById(R.id.name_tv);
            TextView descView = convertView.findViewById(R.id.desc_tv);
            // The white filter recolors every icon regardless of the drawable's own color.
            iconView.setColorFilter(getResources().getColor(R.color.white));
            iconView.setImageResource(item.iconRes);
            nameView.setText(item.nameRes);
            descView.setText(item.descRes);

            return convertView;
        }
    }
}
