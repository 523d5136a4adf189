/*
 * Builds the "Me" screen: a user header, a VIP row and a column of entry rows that each open
 * another screen, send a system intent or log an analytics event. initData binds the views, wires
 * the clicks and registers an EventBus listener, which onDestroy removes. onContentReady then
 * redraws the header, VIP state, help marker and badge from local state each time it runs. When no
 * UserProfile is cached, fetchProfile enqueues a request whose ProfileFetchCallback saves the
 * result and calls refreshUserHeader, with the shared loginPending flag stopping a second request
 * while one is pending. A LoadBadgeTask counts pending reminders off the UI thread and shows the
 * count in badgeView.
 */
package bravevex.lonicera.activity.main;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.event.EventListener;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.analytics.AnalyticsManager;
import bravevex.lonicera.database.ReminderCalculator;
import bravevex.lonicera.model.Membership;
import bravevex.lonicera.model.UserProfile;
import bravevex.lonicera.userprofile.GetUserProfileRequest;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.StringUtils;
import bravevex.lonicera.widget.CircleImageView;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.bottomnav.BadgeView;

/**
 * “我的”页面
 *
 */
public class MainMeFragment extends BaseFragment {

    //header layout
    private LinearLayout headerLayout;
    private CircleImageView avatarImage;
    private TextView nameText;
    private TextView descText;

    //account book layout
    private LinearLayout accountBookLayout;
    //rate layout
    private LinearLayout rateLayout;
    //alert layout
    private LinearLayout alertLayout;
    /**
     * Shows the pending-reminder count computed by LoadBadgeTask, and is hidden when that count is
     * zero.
     */
    private BadgeView badgeView;
    /**
     * Made visible by LoadBadgeTask only when the server's version code is higher than the
     * installed one.
     */
    private TextView newText;

    //invite layout
    private LinearLayout inviteLayout;

    //setting layout
    private LinearLayout settingLayout;
    //help layout
    private LinearLayout helpLayout;
    /**
     * Stays visible until the help row has been opened, which sets the settings store's
     * help-viewed flag.
     */
    private TextView helpNewText;
    //eval layout
    private LinearLayout evalLayout;
    //share layout
    private LinearLayout shareLayout;
    //feedback layout
    private LinearLayout feedbackLayout;

    //VIP layout
    private LinearLayout vipLayout;
    private ImageView vipImage;
    /**
     * Hidden when there is no membership info, tinted grey for an expired membership and yellow
     * for a valid one.
     */
    private ImageView signImage;
    private TextView vipText;
    private TextView expiredText;

    /**
     * Non-null exactly while registered with the EventBus, so its null check makes registration
     * and unregistration idempotent.
     */
    private EventListener eventListener;

    /**
     * Package-private so ProfileFetchCallback can clear it; true from enqueue until that
     * callback's onComplete or onSuccess runs.
     */
    boolean loginPending = false;

    /**
     * Each guard returns before loginPending is set, so a call that skips (cached profile, no
     * network, logged out, request pending) leaves a later call free to try again.
     */
    private void fetchProfile() {
        if (getCacheStore().getUserProfile() != null) {
            return;
        }
        if (!KeyboardUtils.isNetworkAvailable(getContext())) {
            return;
        }
        if (!getSettingsStore().isLoggedIn()) {
            return;
        }

        if (loginPending) {
            return;
        }

        // Set before enqueueing, so a repeated onContentReady while the request is outstanding
        // stops at the guard above instead of sending a duplicate.
        loginPending = true;
        GetUserProfileRequest request = new GetUserProfileRequest((BaseActivity) getActivity());
        request.setUserId(getSettingsStore().getUserId());
        request.encodeParam(getSettingsStore().getToken());
        request.setCallback(new ProfileFetchCallback(this, request, (BaseActivity) getActivity()));
        Transport.enqueue(request);
    }

    /**
     * 获取显示名，优先显示设置的昵称，否则由登录邮箱生成
     *
     * @return 显示名
     */
    private String getDisplayName() {
        // Falls back from the cached nickname to a name derived from the stored login email, then
        // to an empty string. Example: no cached profile gives "", which is empty, so
        // getEmailAccount is used; if it returns null the result is "". The method never returns
        // null, so the feedback body never shows the word null.
        UserProfile profile = getCacheStore().getUserProfile();
        String displayName = "";
        if (profile != null) {
            displayName = profile.nickname;
        }
        if (TextUtils.isEmpty(displayName)) {
            displayName = StringUtils.getEmailAccount(getSettingsStore().getEmail());
        }
        if (displayName == null) {
            displayName = "";
        }
        return displayName;
    }

    private void registerEventListener() {
        if (eventListener != null) {
            return;
        }
        eventListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                // The listener stays registered until onDestroy, so an event can arrive while the
                // fragment is detached; this guard keeps refreshVipStatus from touching views or
                // resources then.
                if (getActivity() == null || getActivity().isFinishing() || !isAdded())
                    return;

                refreshVipStatus();
            }
        };
        // The same key is passed to unregister, so the two strings must stay identical or the
        // listener is never removed.
        EventBus.getInstance().register("event.very.update", eventListener);
    }

    private void unregisterEventListener() {
        if (eventListener == null) {
            return;
        }
        EventBus.getInstance().unregister("event.very.update", eventListener);
        // Cleared so that registerEventListener can register a fresh listener later.
        eventListener = null;
    }

    @Override
    public void initViews() {

    }

    @Override
    public void initData() {
        //头部布局
        headerLayout = (LinearLayout) findRootView(R.id.header_ll);
        avatarImage = (CircleImageView) findRootView(R.id.photo_iv);
        nameText = (TextView) findRootView(R.id.name_tv);
        descText = (TextView) findRootView(R.id.desc_tv);
        badgeView = (BadgeView) findRootView(R.id.badge_view);
        // Badge colours and text size are configured once here; LoadBadgeTask later changes only
        // text and visibility.
        badgeView.setColor(getResources().getColor(R.color.red_light));
        badgeView.setTextColor(getResources().getColor(R.color.white));
        badgeView.setTextSize(11);
        newText = (TextView) findRootView(R.id.new_tv);
        helpNewText = (TextView) findRootView(R.id.help_new_tv);
        signImage = (ImageView) findRootView(R.id.sign_iv);

        //VIP布局
        vipLayout = (LinearLayout) findRootView(R.id.vip_ll);
        vipImage = (ImageView) findRootView(R.id.vip_iv);
        vipText = (TextView) findRootView(R.id.vip_tv);
        expiredText = (TextView) findRootView(R.id.expired_tv);
        vipImage.setColorFilter(getResources().getColor(R.color.yellow_light));
        vipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开VIP页面
                ActivityNavigator.openVipMember(getActivity());
            }
        });

        //账本布局
        accountBookLayout = (LinearLayout) findRootView(R.id.account_book_ll);
        accountBookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openAccountBookDetail(getActivity());
            }
        });
        rateLayout = (LinearLayout) findRootView(R.id.rate_ll);
        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openExchangeRate(getActivity());
            }
        });
        //提醒布局
        alertLayout = (LinearLayout) findRootView(R.id.alert_ll);
        alertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openAlert(getActivity());
            }
        });

        //邀请布局
        inviteLayout = (LinearLayout) findRootView(R.id.invite_ll);
        inviteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account book id is read at click time, so the invite opens for whichever
                // book is current then.
                ActivityNavigator.openInviteMember(getActivity(), getAccountBook().id);
            }
        });

        //评价布局
        evalLayout = (LinearLayout) findRootView(R.id.eval_ll);
        evalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开商店进行评价
                AnalyticsManager.logEvent(getContext(), "event_eval");
                rateApp();
            }
        });
        //分享布局
        shareLayout = (LinearLayout) findRootView(R.id.share_ll);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //执行系统的分享
                AnalyticsManager.logEvent(getContext(), "event_share");
                shareApp();
            }
        });
        //帮助布局
        helpLayout = (LinearLayout) findRootView(R.id.help_ll);
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开帮助界面
                getSettingsStore().setHelpViewed(true);
                ActivityNavigator.openHelpArticleList(getActivity());
            }
        });

        //反馈布局
        feedbackLayout = (LinearLayout) findRootView(R.id.feedback_ll);
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开邮件发送界面
                String email = getString(R.string.setting_about_contact_email);
                String subject = getString(R.string.setting_about_contact_subject);
                // The body's format arguments are filled in this order: display name, device
                // model, brand, system version, app version and build channel name, which must
                // match the placeholders in the string resource.
                String body = getString(R.string.setting_about_contact_body_hint, getDisplayName(), KeyboardUtils.getDeviceModel(), KeyboardUtils.getDeviceBrand(), KeyboardUtils.getSystemVersion(),
                        KeyboardUtils.getAppVersion(getContext()), bravevex.lonicera.AppConfig.channel.name());
                sendFeedbackEmail(email, subject, body);
            }
        });

        //设置布局
        settingLayout = (LinearLayout) findRootView(R.id.setting_ll);
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开设置界面
                ActivityNavigator.openSetting(getActivity());
            }
        });

        //设置图标的颜色
        ImageView accountBookIcon = (ImageView) findRootView(R.id.account_book_iv);
        // One secondary foreground colour tints all nine row icons; a few are also scaled to 95%
        // or 90% of their size.
        int color = getResources().getColor(R.color.skin_content_foreground_secondary);
        accountBookIcon.setColorFilter(color);
        accountBookIcon.setScaleX(0.95f);
        accountBookIcon.setScaleY(0.95f);
        ImageView rateIcon = (ImageView) findRootView(R.id.rate_iv);
        rateIcon.setColorFilter(color);
        ImageView alertIcon = (ImageView) findRootView(R.id.alert_iv);
        alertIcon.setColorFilter(color);
        ImageView inviteIcon = (ImageView) findRootView(R.id.invite_iv);
        inviteIcon.setColorFilter(color);
        ImageView settingIcon = (ImageView) findRootView(R.id.setting_iv);
        settingIcon.setColorFilter(color);
        settingIcon.setScaleX(0.9f);
        settingIcon.setScaleY(0.9f);
        ImageView helpIcon = (ImageView) findRootView(R.id.help_iv);
        helpIcon.setColorFilter(color);
        ImageView evalIcon = (ImageView) findRootView(R.id.eval_iv);
        evalIcon.setColorFilter(color);
        evalIcon.setScaleX(0.9f);
        evalIcon.setScaleY(0.9f);
        ImageView shareIcon = (ImageView) findRootView(R.id.share_iv);
        shareIcon.setColorFilter(color);
        shareIcon.setScaleX(0.9f);
        shareIcon.setScaleY(0.9f);
        ImageView feedbackIcon = (ImageView) findRootView(R.id.feedback_iv);
        feedbackIcon.setColorFilter(color);
        feedbackIcon.setScaleX(0.9f);
        feedbackIcon.setScaleY(0.9f);

        // Registered last, after signImage, vipText and expiredText are bound, because the
        // listener calls refreshVipStatus, which uses them.
        registerEventListener();
    }

    @Override
    protected void onContentReady() {
        // Header and VIP state are drawn from local state first; fetchProfile may later redraw the
        // header when its asynchronous result arrives.
        refreshUserHeader();
        refreshVipStatus();
        fetchProfile();

        if (getSettingsStore().isHelpViewed()) {
            helpNewText.setVisibility(View.GONE);
        } else {
            helpNewText.setVisibility(View.VISIBLE);
        }

        // A new task is created on every call because an AsyncTask instance can be executed only
        // once.
        new LoadBadgeTask().execute();
    }

    @Override
    public int getLayoutId() {
        return R.layout.main_me_fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterEventListener();
    }

    private void shareApp() {
        Intent share = new Intent();
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/*");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.setting_share_content));

        startActivity(Intent.createChooser(share, getString(R.string.setting_share)));
    }

    private void rateApp() {
        String packageName = getContext().getPackageName();
        // The market scheme with this app's package name targets its store page; the chooser lets
        // the user pick which app handles it.
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(goToMarket, getString(R.string.setting_rate)));
    }


    private void refreshVipStatus() {
        // isVip holds only login state; the VIP branches also need a non-null membership from the
        // config manager. Example: logged in with membership.valid false shows a grey sign, the
        // renew text and the formatted expiry date.
        boolean isVip = getSettingsStore().isLoggedIn();
        Membership membership = getConfigManager().getMembership();
        if (!isVip || membership == null) {//没有VIP信息
            signImage.setVisibility(View.GONE);
            vipText.setText(R.string.vip_open_vip);
            expiredText.setVisibility(View.GONE);
        } else {//有VIP信息
            if (!membership.valid) { //已过期
                signImage.setVisibility(View.VISIBLE);
                signImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
                vipText.setText(R.string.vip_renew_vip);
                expiredText.setVisibility(View.VISIBLE);
                expiredText.setText(getString(R.string.vip_expired, FormatUtils.formatDateWithLocale(getContext(), membership.expiredTime)));
            } else {//VIP有效
                signImage.setVisibility(View.VISIBLE);
                signImage.setColorFilter(getResources().getColor(R.color.yellow_light));
                vipText.setText(R.string.vip_my_vip);
                expiredText.setVisibility(View.VISIBLE);
                expiredText.setText(getString(R.string.vip_expired, FormatUtils.formatDateWithLocale(getContext(), membership.expiredTime)));
            }
        }
    }

    /**
     * 刷新头部
     */
    final void refreshUserHeader() {
        // Called from onContentReady and from ProfileFetchCallback after a profile is saved. It
        // replaces the header click listener on every call, so a change in login state also
        // switches where a header tap leads.
        if (getSettingsStore().isLoggedIn()) {//已登录
            UserProfile profile = getCacheStore().getUserProfile();
            // The avatar comes from the profile's URI when one is set; the app logo is used
            // otherwise, including when no profile is cached yet.
            if (profile != null && !TextUtils.isEmpty(profile.avatarUri)) {
                avatarImage.setImageURI(Uri.parse(profile.avatarUri));
            } else {
                avatarImage.setImageResource(R.drawable.ic_logo);
            }

            if (profile != null && !TextUtils.isEmpty(profile.nickname)) {
                nameText.setText(profile.nickname);
            } else {
                nameText.setText(getString(R.string.user_profile_nickname_default));
            }

            descText.setText(R.string.user_profile_view_and_edit);

            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //打开个人信息界面
                    ActivityNavigator.openUserProfile(getActivity());
                }
            });
        } else {
            avatarImage.setImageResource(R.drawable.ic_logo);

            nameText.setText(R.string.main_me_click_login);
            descText.setText(R.string.main_me_click_login_hint);

            // Logged-out taps go through ThrottledClickListener's onSingleClick, passing the last
            // login email to the login screen.
            headerLayout.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // 打开登录界面
                    ActivityNavigator.openLogin(getActivity(), getSettingsStore().getLastLoginEmail());
                }
            });
        }
    }

    public void sendFeedbackEmail(String email, String subject, String body) {
        // The address is carried both in the mailto URI and in EXTRA_EMAIL; the chooser is titled
        // with the feedback string.
        Intent email_intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        email_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        email_intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        email_intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        email_intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(email_intent, getString(R.string.setting_about_feedback)));
    }

    /**
     * 加载角标数字的任务
     */
    private class LoadBadgeTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
         * thread afterwards; it stays 0 when the databases are unavailable.
         */
        private int resultCount = 0;

        @Override
        protected Void doInBackground(Void... voids) {
            SQLiteDatabase db = getMainDatabase();
            SQLiteDatabase xdb = getCurrentArchiveDatabase();
            // If either database is missing, the count stays 0 and onPostExecute hides the badge.
            if (db == null || xdb == null) {
                return null;
            }
            // Billing periods start on the current book's month start day.
            resultCount = ReminderCalculator.countPendingReminders(db, xdb, getAccountBook().getMonthStart());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // isVisible is stricter than isAdded, so a fragment that is added but hidden also
            // skips this UI update.
            if (getActivity() == null || getActivity().isFinishing() || !isVisible())
                return;

            //新版本提示
            if (getSettingsStore().getServerVersionCode() > KeyboardUtils.getVersionCode(getContext())) {
                newText.setVisibility(View.VISIBLE);
            } else {
                newText.setVisibility(View.GONE);
            }

            if (resultCount > 0) {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText(String.valueOf(resultCount));
            } else {
                badgeView.setVisibility(View.GONE);
            }
        }
    }

}
