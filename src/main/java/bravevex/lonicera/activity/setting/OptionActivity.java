/*
 * Builds the general options list on top of AbstractOptionActivity, where each row either opens
 * another screen or shows a ListDialog2 built on first use. Choosing a language or skin saves it
 * to the settings, recreates the activity and refreshes the three widget kinds; a dark theme
 * schedule is saved and followed by onDataRefreshed. The currency chooser is opened for a result
 * with request code 200 for the account book currency and 100 for the common currencies, and
 * onActivityResult sends each result to its handler. A currency change on an online book goes to
 * the server first, while an offline book is updated in the local database at once.
 */
package bravevex.lonicera.activity.setting;

import android.content.Intent;
import android.view.View;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.appwidget.HorizontalWidgetProvider;
import bravevex.lonicera.appwidget.SimpleWidgetProvider;
import bravevex.lonicera.appwidget.VerticalWidgetProvider;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.DarkThemeSchedule;
import bravevex.lonicera.model.Language;
import bravevex.lonicera.accountbook.UpdateAccountBookRequest;
import bravevex.lonicera.skin.Skin;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;
import bravevex.lonicera.accountbook.member.MemberRole;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.widget.ListDialog2;

/**
 * 各个选项
 *
 */
public class OptionActivity extends AbstractOptionActivity {

    /**
     * These dialogs are built on first show and reused. onDestroy dismisses them and nulls them,
     * so an activity made by recreate() builds fresh dialogs with labels in the current language.
     */
    private ListDialog2 languageDialog;
    private ListDialog2 skinDialog;
    private ListDialog2 darkThemeDialog;

    /**
     * Opens the currency chooser with the book's current currency preselected, using request code
     * 200. onActivityResult passes the chosen code on to changeCurrency.
     */
    private void initViews() {
        Currency accountBookCurrency = Currencies.getCurrency(getApplicationContext(), getAccountBookCurrencyCode());
        ArrayList<Currency> selectedCurrencies = new ArrayList<>();
        selectedCurrencies.add(accountBookCurrency);
        ActivityNavigator.openCurrencyChooserForResult(this, 200, false, 1, selectedCurrencies);
    }

    private void showLanguageDialog() {
        // The item list and its listeners are built only once per activity instance, when the
        // dialog is first needed.
        if (languageDialog == null) {
            languageDialog = new ListDialog2(this);
            languageDialog.setTitle(R.string.com_language);
            Language[] languages = Language.values();
            for (int i = 0; i < languages.length; i++) {
                // The loop index is copied into a final local so that the anonymous listener can
                // capture it. The languages array is captured the same way.
                final int index = i;
                languageDialog.addItem(languages[i].getName(getApplicationContext()), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Language language = languages[index];
                        // Choosing the language already in use does nothing, which avoids a
                        // needless recreate.
                        if (language == getSettings().getAppLanguage()) {
                            return;
                        }
                        getSettings().setAppLanguage(language);
                        // The language is saved before recreate(), so the new instance reads it
                        // and its strings resolve in the new language. The widgets are updated so
                        // that home-screen widgets follow the change.
                        recreate();
                        SimpleWidgetProvider.updateAllWidgets(getApplicationContext());
                        VerticalWidgetProvider.updateAllWidgets(getApplicationContext());
                        HorizontalWidgetProvider.updateAllWidgets(getApplicationContext());
                    }
                });
            }
            languageDialog.setCancelable(true);
            languageDialog.setCanceledOnTouchOutside(true);
        }
        languageDialog.show();
    }

    private void showSkinDialog() {
        if (skinDialog == null) {
            skinDialog = new ListDialog2(this);
            skinDialog.setTitle(R.string.setting_skin_style);
            Skin[] skins = Skin.values();
            for (int i = 0; i < skins.length; i++) {
                final int index = i;
                skinDialog.addItem(skins[i].getLabel(getApplicationContext()), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Skin skin = skins[index];
                        // Choosing the skin already in use is a no-op.
                        if (skin == getSettings().getSkinStyle()) {
                            return;
                        }

                        // For a user who is not a paid member, the NIGHT skin opens the VIP screen
                        // and saves nothing. Every other skin is open to all users.
                        if (skin == Skin.NIGHT && !getSettings().isPaidMember()) {//夜间皮肤仅对VIP用户开放
                            ActivityNavigator.openVipMember(OptionActivity.this);
                            return;
                        }

                        // As with language, the skin is saved before recreate() so the new
                        // instance and the widgets pick it up.
                        getSettings().setAppSkinStyle(skin);
                        recreate();
                        SimpleWidgetProvider.updateAllWidgets(getApplicationContext());
                        VerticalWidgetProvider.updateAllWidgets(getApplicationContext());
                        HorizontalWidgetProvider.updateAllWidgets(getApplicationContext());
                    }
                });
            }
            skinDialog.setCancelable(true);
            skinDialog.setCanceledOnTouchOutside(true);
        }
        skinDialog.show();
    }

    private void showDarkThemeDialog() {
        if (darkThemeDialog == null) {
            darkThemeDialog = new ListDialog2(this);
            darkThemeDialog.setTitle(R.string.setting_option_dark_theme_auto);
            DarkThemeSchedule[] themes = DarkThemeSchedule.values();
            for (int i = 0; i < themes.length; i++) {
                final int index = i;
                darkThemeDialog.addItem(themes[i].getLabel(getApplicationContext()), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DarkThemeSchedule theme = themes[index];
                        // Choosing the current schedule is a no-op.
                        if (theme == getSettings().getDarkThemeSchedule()) {
                            return;
                        }

                        // Only NONE is allowed without paid membership, so a non-paid user can
                        // still switch the schedule off but not on.
                        if (theme != DarkThemeSchedule.NONE && !getSettings().isPaidMember()) {//自动深色主题仅对VIP用户开放
                            ActivityNavigator.openVipMember(OptionActivity.this);
                            return;
                        }

                        getSettings().setDarkThemeSchedule(theme);
                        // Unlike skin and language, this calls onDataRefreshed instead of
                        // recreating the activity, and the widgets are not updated.
                        onDataRefreshed();
                    }
                });
            }
            darkThemeDialog.setCancelable(true);
            darkThemeDialog.setCanceledOnTouchOutside(true);
        }
        darkThemeDialog.show();
    }

    @Override
    public String getOptionsTitle() {
        return getString(R.string.setting_option);
    }

    @Override
    public void loadOptions() {
        // Rows appear in the order they are added. Each subtitle is read from the current settings
        // when loadOptions runs.
        options.add(new OptionItem(getString(R.string.setting_accounting_option),
                getString(R.string.setting_accounting_option_hint), false, false,
                new OptionClickListener() {
                    @Override
                    public void onClick2(View v, OptionItem optionItem) {
                        ActivityNavigator.openDisplayOption(OptionActivity.this);
                    }
                }));

        options.add(new OptionItem(getString(R.string.setting_skin_style),
                getSettings().getSkinStyle().getLabel(getApplicationContext()), false, false,
                new OptionClickListener() {
                    @Override
                    public void onClick2(View v, OptionItem optionItem) {
                        showSkinDialog();
                    }
                }));

        options.add(new OptionItem(getString(R.string.setting_option_dark_theme_auto),
                getSettings().getDarkThemeSchedule().getLabel(getApplicationContext()), false, false,
                new OptionClickListener() {
                    @Override
                    public void onClick2(View v, OptionItem optionItem) {
                        showDarkThemeDialog();
                    }
                }));

        options.add(new OptionItem(getString(R.string.setting_option_bookkeeping_reminder),
                getAccountManager().getDailyReminder().getLabel(getApplicationContext()), false, false,
                new OptionClickListener() {
                    @Override
                    public void onClick2(View v, OptionItem optionItem) {
                        ActivityNavigator.openBookkeepingReminder(OptionActivity.this);
                    }
                }));

        options.add(new OptionItem(getString(R.string.appwidget_shortcut),
                getString(R.string.appwidget_shortcut_note), false, false,
                new OptionClickListener() {
                    @Override
                    public void onClick2(View v, OptionItem optionItem) {
                        ActivityNavigator.openConfigShortcut(OptionActivity.this);
                    }
                }));

        AccountBook accountBook = getAccountBook();
        Currency accountBookCurrency = Currencies.getCurrency(getApplicationContext(), accountBook.currencyCode);
        options.add(new OptionItem(getString(R.string.accountbook_currency),
                accountBookCurrency.getLocalName(getApplicationContext()) + " (" + accountBook.name + ")", false, false,
                new OptionClickListener() {
                    @Override
                    public void onClick2(View v, OptionItem optionItem) {
                        // Only a member who passes the MANAGER role check may change the book
                        // currency. Otherwise the click returns without opening the chooser.
                        if (!checkPermission(MemberRole.MANAGER, true)) {
                            return;
                        }

                        initViews();
                    }
                }));

        // Each common currency gets its reversed flag: true for the book currency, matched
        // case-insensitively, and false for all others. For example, with book currency "CNY" and
        // codes ["cny","USD"], the first is true and the second false.
        List<String> codes = getAccountManager().getCommonCurrencyCodes(getAccountBookCurrencyCode());
        final ArrayList<Currency> currencies = Currencies.getCurrenciesByCodes(getApplicationContext(), codes);
        for (int i = 0; i < currencies.size(); i++) {
            Currency currency = currencies.get(i);
            if (currency.code.equalsIgnoreCase(getAccountBookCurrencyCode())) {
                currency.reversed = true;//标记账本货币
            } else {
                currency.reversed = false;
            }
        }
        options.add(new OptionItem(getString(R.string.setting_common_currency),
                joinCurrencyNames(currencies), false, false,
                new OptionClickListener() {
                    @Override
                    public void onClick2(View v, OptionItem optionItem) {
                        // The same flagged list is passed to the chooser with request code 100.
                        // The result replaces the stored common currency codes.
                        ActivityNavigator.openCurrencyChooserForResult(OptionActivity.this,
                                100, true, 1, currencies);
                    }
                }));

        options.add(new OptionItem(getString(R.string.com_language),
                getSettings().getAppLanguage().getName(getApplicationContext()), false, false,
                new OptionClickListener() {
                    @Override
                    public void onClick2(View v, OptionItem optionItem) {
                        showLanguageDialog();
                    }
                }));
    }

    /**
     * Returns "" for a null or empty list. Otherwise it joins the local names with " , " and no
     * trailing separator, so three names A, B and C give "A , B , C".
     */
    private String joinCurrencyNames(List<Currency> currencies) {
        if (currencies == null || currencies.isEmpty()) {
            return "";
        }

        StringBuilder textBuilder = new StringBuilder();
        for (int i = 0; i < currencies.size(); i++) {
            textBuilder.append(currencies.get(i).getLocalName(getApplicationContext()));
            if (i < currencies.size() - 1) {
                textBuilder.append(" , ");
            }
        }
        return textBuilder.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser, or one that returns no data, changes nothing for either request
        // code.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        // For the book currency, only the first entry of the "currencies" extra is used. A null or
        // empty list is ignored.
        if (requestCode == 200) {
            ArrayList<Currency> currencies = (ArrayList<Currency>) data.getSerializableExtra("currencies");
            if (currencies != null && !currencies.isEmpty()) {
                changeCurrency(currencies.get(0).code);
            }
            return;
        }

        // For the common currencies, the codes are stored in the order returned. A null or empty
        // extra stores an empty list, which clears the common currencies.
        if (requestCode == 100) {
            List<String> commonCurrencyCodes = new ArrayList<>();
            ArrayList<Currency> currencies = (ArrayList<Currency>) data.getSerializableExtra("currencies");
            if (currencies != null && !currencies.isEmpty()) {
                for (int i = 0; i < currencies.size(); i++) {
                    commonCurrencyCodes.add(currencies.get(i).code);
                }
            }
            getAccountManager().setCommonCurrencyCodes(commonCurrencyCodes);
            return;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open dialogs so that they do not outlive the destroyed activity.
        super.onDestroy();
        if (languageDialog != null) {
            languageDialog.dismiss();
            languageDialog = null;
        }

        if (skinDialog != null) {
            skinDialog.dismiss();
            skinDialog = null;
        }

        if (darkThemeDialog != null) {
            darkThemeDialog.dismiss();
            darkThemeDialog = null;
        }
    }

    /**
     * The code comparison is exact and case-sensitive. An unchanged code returns at once.
     */
    private void changeCurrency(String currency) {
        AccountBook accountBook = getAccountBook();
        if (accountBook.currencyCode.equals(currency)) {
            return;
        }

        // An online book needs both a network connection and a login. Either failure shows its
        // toast and leaves the book unchanged.
        if (accountBook.online) {
            if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
                showToast(R.string.accountbook_edit_no_network);
                return;
            }

            if (!getSettings().isLoggedIn()) {
                showToast(R.string.accountbook_edit_no_login);
                return;
            }

            // Only a copy is changed, so the local book stays as it is until the server confirms.
            // On code 200 the copy is written to the database and the data is refreshed.
            final AccountBook newAccountBook = accountBook.copy();
            newAccountBook.updateTime = System.currentTimeMillis();
            newAccountBook.currencyCode = currency;
            UpdateAccountBookRequest request = new UpdateAccountBookRequest();
            request.setUserId(getSettings().getUserId());
            request.encodeParam(getSettings().getToken());
            request.setCache(newAccountBook);
            request.setCallback(request.new ActivityCallback(this) {
                @Override
                protected void onSuccess(int code, Void response) {
                    if (code == 200) {
                        AccountBookDao.update(getDefaultDatabase(), newAccountBook);
                        refreshData(true);
                        return;
                    }

                    if (code == 402) {
                        showToast(R.string.accountbook_not_exists);
                        return;
                    }

                    if (code == 403) {
                        showToast(R.string.app_not_allowed);
                        return;
                    }

                    // Any code other than 200, 402 or 403 shows the unknown-error toast.
                    showToast(R.string.com_unknown_error);
                }

                @Override
                protected void onComplete() {
                    // Runs after every outcome and closes the loading dialog that is shown once
                    // the request is enqueued.
                    dismissLoadingDialog();
                }
            });
            Transport.enqueue(request);
            showLoadingDialog();
            return;
        }

        // An offline book is changed in place, saved at once, and then refreshData(true) reloads
        // the screen.
        accountBook.updateTime = System.currentTimeMillis();
        accountBook.currencyCode = currency;
        AccountBookDao.update(getDefaultDatabase(), accountBook);
        refreshData(true);
    }

}
