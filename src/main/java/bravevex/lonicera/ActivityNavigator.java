/*
 * Gathers the app's screen launches in one place: each static method builds an explicit Intent for
 * one target activity, attaches that screen's arguments as named extras, and starts it from the
 * given Activity or Fragment. The class holds no state, so calls are independent and can happen in
 * any order. Launches come in three kinds: plain startActivity, startActivityForResult where the
 * caller's requestCode routes the answer back to its own onActivityResult, and a few that add
 * launch flags or transition animations. Many optional arguments are attached only when non-null
 * or positive, so the receiving screen finds the key absent rather than holding a null or zero.
 * The string keys are the only link to the receiving screens, so a key renamed on one side must be
 * renamed on the other.
 */
package bravevex.lonicera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.buxiang.jizhang.R;

import java.util.ArrayList;

import bravevex.android.sdk.image2.ImageCropHelper;
import bravevex.lonicera.activity.account.AccountDetailActivity;
import bravevex.lonicera.activity.account.AccountTrendActivity;
import bravevex.lonicera.activity.account.AddAccountActivity;
import bravevex.lonicera.activity.account.AssetsTrendActivity;
import bravevex.lonicera.activity.account.HiddenAccountListActivity;
import bravevex.lonicera.activity.account.HistoricalBillActivity;
import bravevex.lonicera.activity.accountbook.AccountBookAddActivity;
import bravevex.lonicera.activity.accountbook.AccountBookDetailActivity;
import bravevex.lonicera.activity.accountbook.AccountBookListActivity;
import bravevex.lonicera.activity.accountbook.ChooseTemplateActivity;
import bravevex.lonicera.activity.accountbook.InviteMemberActivity;
import bravevex.lonicera.activity.accountmanagement.AccountManagementActivity;
import bravevex.lonicera.activity.accountmanagement.BindEmailActivity;
import bravevex.lonicera.activity.accountmanagement.LoginSessionActivity;
import bravevex.lonicera.activity.accountmanagement.ModifyPasswordActivity;
import bravevex.lonicera.activity.accountmanagement.UpdateEmailActivity;
import bravevex.lonicera.activity.alert.AlertActivity;
import bravevex.lonicera.activity.backup.AddWebDavActivity;
import bravevex.lonicera.activity.backup.BackupActivity;
import bravevex.lonicera.activity.backup.BackupFileActivity;
import bravevex.lonicera.activity.backup.BackupGroupActivity;
import bravevex.lonicera.activity.backup.BackupSettingActivity;
import bravevex.lonicera.activity.backup.webdav.WebDavBackupFileActivity;
import bravevex.lonicera.activity.backup.webdav.WebDavBackupGroupActivity;
import bravevex.lonicera.activity.backup.webdav.WebDavBackupSettingActivity;
import bravevex.lonicera.activity.budget.BudgetActivity;
import bravevex.lonicera.activity.budget.BudgetAdviceActivity;
import bravevex.lonicera.activity.budget.BudgetDetailActivity;
import bravevex.lonicera.activity.budget.BudgetSelectActivity;
import bravevex.lonicera.activity.budget.BudgetTransferActivity;
import bravevex.lonicera.activity.budget.EditBudgetActivity;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.category.CategoryManageActivity;
import bravevex.lonicera.activity.category.CategoryMoveActivity;
import bravevex.lonicera.activity.crop.CropImageActivity;
import bravevex.lonicera.activity.currency.CurrencyChooserActivity;
import bravevex.lonicera.activity.currency.CurrencyConverterActivity;
import bravevex.lonicera.activity.currency.ExchangeRateActivity;
import bravevex.lonicera.activity.cycle.AddCycleTransactionActivity;
import bravevex.lonicera.activity.cycle.CycleTransactionActivity;
import bravevex.lonicera.activity.filter.FilterActivity;
import bravevex.lonicera.activity.fs.FileChooserActivity;
import bravevex.lonicera.activity.fs.FileType;
import bravevex.lonicera.activity.help.AddHelpArticleActivity;
import bravevex.lonicera.activity.help.HelpArticleDetailActivity;
import bravevex.lonicera.activity.help.HelpArticleListActivity;
import bravevex.lonicera.activity.image.ImagePreviewActivity;
import bravevex.lonicera.activity.imp.ImportActivity;
import bravevex.lonicera.activity.imp.ImportTemplateActivity;
import bravevex.lonicera.activity.init.InitActivity;
import bravevex.lonicera.activity.installment.AddInstallmentActivity;
import bravevex.lonicera.activity.installment.InstallmentDetailActivity;
import bravevex.lonicera.activity.installment.InstallmentListActivity;
import bravevex.lonicera.activity.installment.InstallmentPreviewActivity;
import bravevex.lonicera.activity.login.LoginActivity;
import bravevex.lonicera.activity.main.AdvanceConfigActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.merchant.MerchantActivity;
import bravevex.lonicera.activity.message.BookMessageActivity;
import bravevex.lonicera.activity.message.InviteMessageActivity;
import bravevex.lonicera.activity.message.SessionActivity;
import bravevex.lonicera.activity.project.ProjectActivity;
import bravevex.lonicera.activity.repayment.AddRepaymentTransactionActivity;
import bravevex.lonicera.activity.repayment.BlenderListActivity;
import bravevex.lonicera.activity.repayment.RepaymentDetailActivity;
import bravevex.lonicera.activity.repayment.RepaymentListActivity;
import bravevex.lonicera.activity.resetpassword.ResetPasswordConfirmCheckCodeActivity;
import bravevex.lonicera.activity.resetpassword.ResetPasswordCreatePasswordActivity;
import bravevex.lonicera.activity.resetpassword.ResetPasswordGetCheckCodeActivity;
import bravevex.lonicera.activity.resetpassword.ResetPasswordSuccessActivity;
import bravevex.lonicera.activity.saving.DaySavingActivity;
import bravevex.lonicera.activity.saving.MonthSavingActivity;
import bravevex.lonicera.activity.saving.YearSavingActivity;
import bravevex.lonicera.activity.search.BoHeSearchActivity;
import bravevex.lonicera.activity.security.AccountPasswordGuardActivity;
import bravevex.lonicera.activity.security.GesturePasswordGuardActivity;
import bravevex.lonicera.activity.security.GesturePasswordManagerActivity;
import bravevex.lonicera.activity.security.NumericPasswordGuardActivity;
import bravevex.lonicera.activity.security.NumericPasswordManagerActivity;
import bravevex.lonicera.activity.security.SecurityActivity;
import bravevex.lonicera.activity.setting.AboutActivity;
import bravevex.lonicera.activity.setting.BookkeepingReminderActivity;
import bravevex.lonicera.activity.setting.DisplayOptionActivity;
import bravevex.lonicera.activity.setting.OptionActivity;
import bravevex.lonicera.activity.setting.PrivacyActivity;
import bravevex.lonicera.activity.setting.SettingActivity;
import bravevex.lonicera.activity.setting.SyncActivity;
import bravevex.lonicera.activity.setting.UseTermsActivity;
import bravevex.lonicera.activity.setting.VipTermsActivity;
import bravevex.lonicera.activity.signup.SignupGreetActivity;
import bravevex.lonicera.activity.signup.SignupInputEmailActivity;
import bravevex.lonicera.activity.signup.SignupInputPasswordActivity;
import bravevex.lonicera.activity.signup.SignupSubmitActivity;
import bravevex.lonicera.activity.stat.CategoryMonthStatActivity;
import bravevex.lonicera.activity.stat.CategoryStatActivity;
import bravevex.lonicera.activity.stat.DayStatActivity;
import bravevex.lonicera.activity.stat.MonthStatActivity;
import bravevex.lonicera.activity.stat.ProjectCategoryStatActivity;
import bravevex.lonicera.activity.stat.WeekExpenseStatActivity;
import bravevex.lonicera.activity.stat.YearCategoryStatActivity;
import bravevex.lonicera.activity.tag.TagActivity;
import bravevex.lonicera.activity.transactions.EditTransactionActivity;
import bravevex.lonicera.activity.transactions.TransactionsActivity;
import bravevex.lonicera.activity.transactions.add.AddTransactionActivity;
import bravevex.lonicera.activity.user.UserProfileActivity;
import bravevex.lonicera.activity.vip.GoogleOrderActivity;
import bravevex.lonicera.activity.vip.OrderActivity;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.activity.welcome.WelcomeActivity;
import bravevex.lonicera.appwidget.ConfigShortcutActivity;
import bravevex.lonicera.model.AssetType;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.model.Notice;
import bravevex.lonicera.model.RecurringPlan;
import bravevex.lonicera.model.StatPeriod;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.template.AccountBookTemplate;
import bravevex.lonicera.util2.TransitionUtils;

/**
 * Static-only launcher: nothing is instantiated or stored, so every method works purely from its
 * arguments. Each method needs a live Activity, or a Fragment attached to one, both as the context
 * for the explicit Intent and as the object that performs the start.
 */
public class ActivityNavigator {


    //========================================================================================
    // 打开相应的页面
    //========================================================================================

    /**
     * 注册/登录 - 根据邮箱，获取验证码（之后是重置密码）
     */
    public static void openResetPasswordGetCheckCode(Activity activity, String email) {
        // The email travels under the key 'email'. This is the only step of the reset flow that
        // takes an argument here; the confirm, create-password and success steps below are all
        // opened with no extras, so anything they need cannot come from these intents.
        Intent intent = new Intent(activity, ResetPasswordGetCheckCodeActivity.class);
        intent.putExtra("email", email);
        activity.startActivity(intent);
    }

    /**
     * 注册/登录 - 确认验证码
     */
    public static void openResetPasswordConfirmCheckCode(Activity activity) {
        Intent intent = new Intent(activity, ResetPasswordConfirmCheckCodeActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 注册/登录 - 重置密码
     */
    public static void openResetPasswordCreatePassword(Activity activity) {
        Intent intent = new Intent(activity, ResetPasswordCreatePasswordActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 注册/登录 - 重置密码成功
     */
    public static void openResetPasswordSuccess(Activity activity) {
        Intent intent = new Intent(activity, ResetPasswordSuccessActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 注册/登录 - 成功了
     */
    public static void openSignupGreet(Activity activity, String email, String password) {
        // Both strings are put as plain String extras with no null check, so a null email or
        // password is stored as a null value under its key rather than leaving the key out.
        Intent intent = new Intent(activity, SignupGreetActivity.class);
        intent.putExtra("email", email);
        intent.putExtra("password", password);
        activity.startActivity(intent);
    }

    /**
     * 注册/登录 - 发送注册验证邮件
     */
    public static void openSignupSubmit(Activity activity) {
        Intent intent = new Intent(activity, SignupSubmitActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 注册/登录 - 创建密码
     */
    public static void openSignupInputPassword(Activity activity) {
        Intent intent = new Intent(activity, SignupInputPasswordActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 注册/登录 - 输入邮箱
     */
    public static void openSignupInputEmail(Activity activity) {
        // The signup steps before the greeting (input email, input password, submit) all start
        // with no extras; openSignupGreet is the only signup launcher in this class that passes
        // the email and password along.
        Intent intent = new Intent(activity, SignupInputEmailActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 注册/登录 - 欢迎你
     */
    public static void openWelcome(Activity activity) {
        Intent intent = new Intent(activity, WelcomeActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 账本 - 当前账本详情
     */
    public static void openAccountBookDetail(Activity activity) {
        Intent intent = new Intent(activity, AccountBookDetailActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 会话 - 会话列表
     */
    public static void openSession(Activity activity) {
        Intent intent = new Intent(activity, SessionActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 栏目 - 栏目列表
     */
    public static void openBlenderList(Activity activity) {
        Intent intent = new Intent(activity, BlenderListActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 备份 - 备份主页面
     */
    public static void openBackup(Activity activity) {
        // The backup screens opened here take no arguments, unlike the WebDav backup launchers
        // further down, which each pass a String id.
        Intent intent = new Intent(activity, BackupActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 备份 - 备份组管理
     */
    public static void openBackupGroup(Activity activity) {
        Intent intent = new Intent(activity, BackupGroupActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 备份 - 选择服务
     */
    public static void openBackupSetting(Activity activity) {
        Intent intent = new Intent(activity, BackupSettingActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 备份 - 添加WebDav
     */
    public static void openAddWebDav(Activity activity) {
        Intent intent = new Intent(activity, AddWebDavActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 安全 - 手势密码设置
     */
    public static void openGesturePasswordSet(Activity activity) {
        // One manager screen serves both setting and checking a gesture, and the PasswordAction
        // under 'action' is the only difference between the two intents. SET uses a plain start
        // because no answer is awaited, while openGesturePasswordAuth sends AUTH for a result.
        Intent i = new Intent(activity, GesturePasswordManagerActivity.class);
        i.putExtra("action", GesturePasswordManagerActivity.PasswordAction.SET);
        activity.startActivity(i);
    }

    /**
     * 安全 - 手势密码验证
     */
    public static void openGesturePasswordAuth(Activity activity, int requestCode) {
        // AUTH is paired with startActivityForResult, so the outcome of the check reaches the
        // caller's onActivityResult tagged with requestCode. A negative requestCode makes Android
        // treat the call as a plain start, and no result is delivered.
        Intent i = new Intent(activity, GesturePasswordManagerActivity.class);
        i.putExtra("action", GesturePasswordManagerActivity.PasswordAction.AUTH);
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * 安全 - 手势密码守卫
     */
    public static void openGesturePasswordGuard(Activity activity) {
        Intent i = new Intent(activity, GesturePasswordGuardActivity.class);
        // FLAG_ACTIVITY_SINGLE_TOP makes Android hand this intent to an existing guard that is
        // already the top activity, through onNewIntent, instead of stacking a second guard on it.
        // The account-password and numeric guards below use the same flag for the same reason.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(i);
    }

    /**
     * 安全 - 打开登录密码守卫界面
     */
    public static void openAccountPasswordGuard(Activity activity) {
        Intent intent = new Intent(activity, AccountPasswordGuardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * 安全 - 数字密码设置
     */
    public static void openNumericPasswordSet(Activity activity) {
        // Numeric counterpart of openGesturePasswordSet, with the same 'action' key. Its AUTH
        // form, openNumericPasswordAuth, sits further down and is also started for a result.
        Intent i = new Intent(activity, NumericPasswordManagerActivity.class);
        i.putExtra("action", NumericPasswordManagerActivity.PasswordAction.SET);
        activity.startActivity(i);
    }

    /**
     * 安全 - 数字密码守卫
     */
    public static void openNumericPasswordGuard(Activity activity) {
        Intent intent = new Intent(activity, NumericPasswordGuardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }


    /**
     * 账户 - 账户详情
     */
    public static void openAccountDetail(Activity activity, long accountId) {
        Intent intent = new Intent(activity, AccountDetailActivity.class);
        // The account id goes under the generic key 'id', as do the ids for transactions,
        // installments, budgets and historical bills. The key alone therefore does not say what
        // kind of id it holds; only the target class does.
        intent.putExtra("id", accountId);
        activity.startActivity(intent);
    }

    /**
     * VIP会员 - 会员版专属
     */
    public static void openVipMember(Activity activity) {
        Intent intent = new Intent(activity, VipMemberActivity.class);
        activity.startActivity(intent);
    }

    /**
     * VIP会员 - 订单列表
     */
    public static void openOrder(Activity activity) {
        Intent intent = new Intent(activity, OrderActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 流水 - 编辑流水
     */
    public static void openEditTransaction(Activity activity, long id) {
        Intent intent = new Intent(activity, EditTransactionActivity.class);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    /**
     * VIP会员 - 谷歌下订单
     */
    public static void openGoogleOrder(Activity activity) {
        // The VIP, order and Google order screens are all opened with no extras and no result
        // request.
        Intent intent = new Intent(activity, GoogleOrderActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 账本 - 编辑账本
     */
    public static void openAccountBookEdit(Activity activity, String bookId) {
        Intent intent = new Intent(activity, AccountBookAddActivity.class);
        // Editing reuses the add-book screen. Here a String book id goes under 'id', while
        // openAccountBookAdd sends a template under 'template', so the two calls differ only in
        // which key they set.
        intent.putExtra("id", bookId);
        activity.startActivity(intent);
    }

    /**
     * 账本 - 个人中心
     */
    public static void openUserProfile(Activity activity) {
        Intent intent = new Intent(activity, UserProfileActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 账本 - 导入模板
     */
    public static void openImportTemplate(Activity activity) {
        Intent intent = new Intent(activity, ImportTemplateActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 账本 - 邀请成员
     */
    public static void openInviteMember(Activity activity, String bookId) {
        Intent intent = new Intent(activity, InviteMemberActivity.class);
        // The book id is a String under 'bookId', unlike the numeric 'id' extras used for
        // accounts.
        intent.putExtra("bookId", bookId);
        activity.startActivity(intent);
    }

    /**
     * 账本 - 账本消息
     */
    public static void openBookMessage(Activity activity, long sessionId) {
        // Both message launchers pass a long session id under 'sessionId'; book messages and
        // invite messages differ only in their target class.
        Intent intent = new Intent(activity, BookMessageActivity.class);
        intent.putExtra("sessionId", sessionId);
        activity.startActivity(intent);
    }

    /**
     * 账本 - 邀请消息
     */
    public static void openInviteMessage(Activity activity, long sessionId) {
        Intent intent = new Intent(activity, InviteMessageActivity.class);
        intent.putExtra("sessionId", sessionId);
        activity.startActivity(intent);
    }

    /**
     * 账本 - 账本列表
     */
    public static void openAccountBookList(Activity activity) {
        Intent intent = new Intent(activity, AccountBookListActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 账本 - 选择账本模板
     */
    public static void openChooseTemplate(Activity activity) {
        // Choosing a template and adding a book are separate launches. A template reaches
        // AccountBookAddActivity only through openAccountBookAdd.
        Intent intent = new Intent(activity, ChooseTemplateActivity.class);
        activity.startActivity(intent);
    }

    /**
     * BoHeSearchActivity - 通用搜索
     */
    public static void openBoHeSearch(Activity activity, TransactionFilter transactionFilter) {
        Intent i = new Intent(activity, BoHeSearchActivity.class);
        // A null filter leaves 'transactionView' absent, so the search screen starts without a
        // preset filter in its intent. A non-null filter must be Parcelable or Serializable, since
        // those are the only putExtra overloads that accept a model object like this.
        if (transactionFilter != null) {
            i.putExtra("transactionView", transactionFilter);
        }
        activity.startActivity(i);
    }

    /**
     * FilterActivity - 筛选
     */
    public static void openFilter(Activity activity, TransactionFilter transactionFilter) {
        Intent i = new Intent(activity, FilterActivity.class);
        if (transactionFilter != null) {
            // Same pattern as openBoHeSearch, but the filter goes under the short key 'tv'. A
            // filter meant for one of these screens is therefore not found under the other's key.
            i.putExtra("tv", transactionFilter);
        }
        activity.startActivity(i);
    }

    /**
     * InstallmentListActivity - 分期列表
     */
    public static void openInstallmentList(Activity activity, long accountId) {
        Intent i = new Intent(activity, InstallmentListActivity.class);
        // accountId is always attached, including 0 or negative values; there is no positive check
        // here as there is in the stat launchers.
        i.putExtra("accountId", accountId);
        activity.startActivity(i);
    }

    /**
     * TransactionsActivity - 流水
     */
    public static void openTransactions(Activity activity, TransactionFilter transactionFilter) {
        // Unlike openBoHeSearch, the filter is put without a null check, so a null argument is
        // stored as an explicit null under 'transactionView' rather than being left out.
        Intent i = new Intent(activity, TransactionsActivity.class);
        i.putExtra("transactionView", transactionFilter); // 流水查看器
        activity.startActivity(i);
    }

    /**
     * CategoryMonthStatActivity - 类别月报
     */
    public static void openCategoryMonthStat(Activity activity, final TransactionType type, final long categoryId, final int year) {
        Intent i = new Intent(activity, CategoryMonthStatActivity.class);
        // Each filter is attached only when meaningful: a null type, a categoryId of 0 or less and
        // a year of 0 or less are all left out. For example, (INCOME, 0, 0) attaches only 'type',
        // while (null, 12, 0) attaches only 'categoryId' = 12.
        if (type != null) {
            // The enum travels as its code field, not as the enum object, so the receiver has to
            // map the code back to a TransactionType.
            i.putExtra("type", type.code); // 交易类型
        }
        if (categoryId > 0) {
            i.putExtra("categoryId", categoryId); // 分类
        }
        if (year > 0) {
            i.putExtra("year", year); // 哪一年
        }
        activity.startActivity(i);
    }

    /**
     * SyncActivity - 数据同步
     */
    public static void openSync(Activity activity) {
        Intent i = new Intent(activity, SyncActivity.class);
        activity.startActivity(i);
    }

    /**
     * HiddenAccountListActivity - 隐藏账户列表
     */
    public static void openHiddenAccountList(Activity activity) {
        Intent i = new Intent(activity, HiddenAccountListActivity.class);
        activity.startActivity(i);
    }

    /**
     * DayStatActivity -  日报
     */
    public static void openDayStat(Activity activity) {
        Intent i = new Intent(activity, DayStatActivity.class);
        activity.startActivity(i);
    }

    /**
     * MonthStatActivity - 月报
     */
    public static void openMonthStat(Activity activity, final TransactionType type, final long accountId, final int year) {
        Intent i = new Intent(activity, MonthStatActivity.class);
        // Same omission rules as openCategoryMonthStat, with accountId in place of categoryId. For
        // example, an accountId of 7 and a year of 0 puts 'accountId' = 7 and no 'year'.
        if (type != null) {
            i.putExtra("type", type.code); // 交易类型
        }
        if (accountId > 0) {
            i.putExtra("accountId", accountId); // 账户
        }
        if (year > 0) {
            i.putExtra("year", year); // 哪一年
        }
        activity.startActivity(i);
    }

    /**
     * TagActivity - 标签
     */
    public static void openTag(Activity activity) {
        Intent intent = new Intent(activity, TagActivity.class);
        activity.startActivity(intent);
    }

    /**
     * VipTermsActivity  - 会员协议
     */
    public static void openVipTerms(Activity activity) {
        Intent intent = new Intent(activity, VipTermsActivity.class);
        activity.startActivity(intent);
    }

    /**
     * UseTermsActivity  - 使用协议
     */
    public static void openUseTerms(Activity activity) {
        Intent intent = new Intent(activity, UseTermsActivity.class);
        activity.startActivity(intent);
    }

    /**
     * PrivacyActivity  - 隐私协议
     */
    public static void openPrivacy(Activity activity) {
        Intent intent = new Intent(activity, PrivacyActivity.class);
        activity.startActivity(intent);
    }

    /**
     * SettingActivity  - 关于
     */
    public static void openAbout(Activity activity) {
        // This settings entry and the others around it start with no extras and request no result.
        Intent intent = new Intent(activity, AboutActivity.class);
        activity.startActivity(intent);
    }

    /**
     * SettingActivity  - 记账小锁
     */
    public static void openSecurity(Activity activity) {
        Intent intent = new Intent(activity, SecurityActivity.class);
        activity.startActivity(intent);
    }

    /**
     * SettingActivity  - 记账提醒
     */
    public static void openBookkeepingReminder(Activity activity) {
        Intent intent = new Intent(activity, BookkeepingReminderActivity.class);
        activity.startActivity(intent);
    }

    /**
     * SettingActivity  - 界面设置
     */
    public static void openDisplayOption(Activity activity) {
        Intent intent = new Intent(activity, DisplayOptionActivity.class);
        activity.startActivity(intent);
    }

    /**
     * SettingActivity  - 选项
     */
    public static void openOption(Activity activity) {
        Intent intent = new Intent(activity, OptionActivity.class);
        activity.startActivity(intent);
    }

    /**
     * SettingActivity  - 设置
     */
    public static void openSetting(Activity activity) {
        Intent intent = new Intent(activity, SettingActivity.class);
        activity.startActivity(intent);
    }

    /**
     * AccountManagementActivity  - 修改邮箱
     */
    public static void openUpdateEmail(Activity activity) {
        Intent intent = new Intent(activity, UpdateEmailActivity.class);
        activity.startActivity(intent);
    }

    /**
     * AccountManagementActivity  - 绑定邮箱
     */
    public static void openBindEmail(Activity activity) {
        Intent intent = new Intent(activity, BindEmailActivity.class);
        activity.startActivity(intent);
    }

    /**
     * AccountManagementActivity  - 修改密码
     */
    public static void openModifyPassword(Activity activity) {
        Intent intent = new Intent(activity, ModifyPasswordActivity.class);
        activity.startActivity(intent);
    }

    /**
     * AccountManagementActivity  - 会话列表
     */
    public static void openLoginSession(Activity activity) {
        Intent intent = new Intent(activity, LoginSessionActivity.class);
        activity.startActivity(intent);
    }

    /**
     * AccountManagementActivity  - 账号管理
     */
    public static void openAccountManagement(Activity activity) {
        // The account-management screens here (update and bind email, modify password, login
        // sessions, management) all take no arguments from this class.
        Intent intent = new Intent(activity, AccountManagementActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Activity - LoginActivity
     */
    public static void openLogin(Activity activity, String email) {
        Intent intent = new Intent(activity, LoginActivity.class);
        // With FLAG_ACTIVITY_SINGLE_TOP, a LoginActivity that is already on top gets this intent,
        // including the new 'email', through onNewIntent instead of being created again. The email
        // reaches that existing screen only through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("email", email);
        activity.startActivity(intent);
    }

    /**
     * Activity - AlertActivity
     */
    public static void openAlert(Activity activity) {
        Intent intent = new Intent(activity, AlertActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Activity - HelpArticleDetailActivity
     */
    public static void openHelpArticleDetail(Activity activity, Notice article) {
        Intent i = new Intent(activity, HelpArticleDetailActivity.class);
        // A null article leaves 'article' absent. openAddHelpArticle uses the same key name for
        // its optional article.
        if (article != null) {
            i.putExtra("article", article);
        }
        activity.startActivity(i);
    }

    /**
     * Activity - AddHelpArticleActivity
     */
    public static void openAddHelpArticle(Activity activity, Notice editArticle, int defaultOrder) {
        Intent i = new Intent(activity, AddHelpArticleActivity.class);
        // 'article' is set only for a non-null notice, but 'orderNumber' is always set from
        // defaultOrder. A call with no article therefore still carries an order value.
        if (editArticle != null) {
            i.putExtra("article", editArticle);
        }
        i.putExtra("orderNumber", defaultOrder);
        activity.startActivity(i);
    }

    /**
     * Activity - HelpArticleListActivity
     */
    public static void openHelpArticleList(Activity activity) {
        Intent i = new Intent(activity, HelpArticleListActivity.class);
        activity.startActivity(i);
    }

    /**
     * Activity - 添加非应收应付账户
     */
    public static void openAddNotPayableAccount(Activity activity, int requestCode) {
        Intent i = new Intent(activity, AddAccountActivity.class);
        // Same AddAccountActivity as openAddAccount, but with isNotPayableAndReceivable = true and
        // started for a result. The other add-account launchers never set this key, so there it is
        // absent rather than false.
        i.putExtra("isNotPayableAndReceivable", true);
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * Activity - RepaymentDetailActivity
     */
    public static void openRepaymentDetail(Activity activity, long repaymentId) {
        Intent i = new Intent(activity, RepaymentDetailActivity.class);
        // repaymentId is attached unconditionally, so 0 arrives as an explicit 0.
        i.putExtra("repaymentId", repaymentId);
        activity.startActivity(i);
    }

    /**
     * Activity - RepaymentListActivity
     */
    public static void openRepaymentList(Activity activity, Transfer.TransferType type, long blenderId) {
        Intent i = new Intent(activity, RepaymentListActivity.class);
        // type is sent as its value field only when non-null, and blenderId only when positive.
        // For example, (null, 5) puts just 'blenderId' = 5, and (some type, 0) puts just 'type'.
        if (type != null) {
            i.putExtra("type", type.value);
        }
        if (blenderId > 0) {
            i.putExtra("blenderId", blenderId);
        }
        activity.startActivity(i);
    }

    /**
     * Activity - AddRepaymentTransactionActivity
     */
    public static void openAddRepaymentTransaction(Activity activity, TransactionSubtype subtype, long blenderId, long repaymentId) {
        Intent i = new Intent(activity, AddRepaymentTransactionActivity.class);
        // subtype is optional and sent as its code, but blenderId and repaymentId are always put.
        // A 0 here reaches the screen as an explicit 0, not as an absent key as in
        // openRepaymentList.
        if (subtype != null) {
            i.putExtra("subtype", subtype.code);
        }
        i.putExtra("blenderId", blenderId);
        i.putExtra("repaymentId", repaymentId);
        activity.startActivity(i);
    }

    /**
     * Activity - AddAccountActivity
     */
    public static void openAddAccount(Activity activity) {
        Intent i = new Intent(activity, AddAccountActivity.class);
        activity.startActivity(i);
    }

    /**
     * Activity - AddAccountActivity --> startActivityForResult
     */
    public static void openAddAccountForActivityResult(Activity activity, int requestCode) {
        Intent i = new Intent(activity, AddAccountActivity.class);
        // Unlike openAddAccount, this waits for an answer: whatever result AddAccountActivity sets
        // comes back to this activity's onActivityResult under requestCode.
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * Activity - AddAccountActivity --> startActivityForResultForFragment
     */
    public static void openAddAccountForFragmentResult(Fragment fragment, int requestCode) {
        // Starting through the Fragment sends the result to the fragment's own onActivityResult.
        // The fragment must be attached, because getActivity() supplies the Intent's context and
        // returns null when detached. The support library also requires a fragment's requestCode
        // to fit in the lower 16 bits.
        Intent i = new Intent(fragment.getActivity(), AddAccountActivity.class);
        fragment.startActivityForResult(i, requestCode);
    }

    /**
     * Activity - AdvanceConfigActivity
     */
    public static void openAdvanceConfig(Activity activity) {
        Intent i = new Intent(activity, AdvanceConfigActivity.class);
        activity.startActivity(i);
    }

    /**
     * Activity - MainActivity
     */
    public static void openMainClearTop(Activity activity) {
        Intent i = new Intent(activity, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP: if a MainActivity already exists in the task, every activity
        // above it is finished and that same instance gets the intent through onNewIntent. If none
        // exists, a new one is started. CLEAR_TOP alone would finish and recreate a MainActivity
        // in the default launch mode.
        int code = Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP;
        i.addFlags(code);
        activity.startActivity(i);
    }

    /**
     * Activity - CycleTransactionActivity
     */
    public static void openCycleTransaction(Activity activity) {
        Intent i = new Intent(activity, CycleTransactionActivity.class);
        activity.startActivity(i);
    }

    /**
     * Activity - CurrencyConverterActivity
     */
    public static void openCurrencyConverter(Activity activity) {
        Intent intent = new Intent(activity, CurrencyConverterActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Activity - ExchangeRateActivity
     */
    public static void openExchangeRate(Activity activity) {
        Intent i = new Intent(activity, ExchangeRateActivity.class);
        activity.startActivity(i);
    }

    /**
     * Activity - InstallmentDetailActivity
     */
    public static void openInstallmentDetail(Activity activity, long installmentId) {
        Intent intent = new Intent(activity, InstallmentDetailActivity.class);
        // The installment id also uses the generic 'id' key.
        intent.putExtra("id", installmentId);
        activity.startActivity(intent);
    }

    /**
     * Activity - AddCycleTransactionActivity
     */
    public static void openAddCycleTransaction(Activity activity, RecurringPlan edit) {
        Intent i = new Intent(activity, AddCycleTransactionActivity.class);
        // Only a non-null plan is attached, under 'old'; for null the key is absent.
        if (edit != null) i.putExtra("old", edit);
        activity.startActivity(i);
    }

    /**
     * Activity - CategoryManageActivity
     */
    public static void openCategoryManage(Activity activity) {
        // Opens category management on its default page with no extras;
        // openCategoryManageForParent sets 'initPage' and 'initParentCategoryId' instead.
        Intent i = new Intent(activity, CategoryManageActivity.class);
        activity.startActivity(i);
    }

    /**
     * Activity - CategoryManageActivity
     */
    public static void openCategoryManageForParent(Activity activity, TransactionType type, long parentCategoryId) {
        Intent intent = new Intent(activity, CategoryManageActivity.class);
        // initPage is derived from type: INCOME gives 1, TRANSFER gives 2, and every other value,
        // including null, gives 0. The == comparisons let a null type fall through to 0 without
        // throwing.
        int initPage = 0;
        if (type == TransactionType.INCOME)
            initPage = 1;
        else if (type == TransactionType.TRANSFER)
            initPage = 2;
        intent.putExtra("initPage", initPage);
        // The parent id is put exactly as given, with no positive check, so 0 or negative values
        // reach the screen unchanged.
        intent.putExtra("initParentCategoryId", parentCategoryId);
        activity.startActivity(intent);
    }

    /**
     * Activity - CategoryMoveActivity
     */
    public static void openCategoryMove(Activity activity, TransactionType type, ArrayList<Category2> moved, Category2 parent) {
        Intent intent = new Intent(activity, CategoryMoveActivity.class);
        // type is put as the enum object itself, not as type.code as in the stat launchers. The
        // moved list goes through putExtra's Serializable overload, since ArrayList is
        // Serializable and has no overload of its own. parent is put even when null.
        intent.putExtra("type", type);
        intent.putExtra("moved", moved);
        intent.putExtra("parent", parent);
        activity.startActivity(intent);
    }

    /**
     * Activity - MerchantActivity
     */
    public static void openMerchant(Activity activity) {
        Intent intent = new Intent(activity, MerchantActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Activity - ProjectActivity
     */
    public static void openProject(Activity activity) {
        Intent intent = new Intent(activity, ProjectActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Activity - AddInstallmentActivity
     */
    public static void openAddInstallment(Activity activity, long accountId) {
        Intent intent = new Intent(activity, AddInstallmentActivity.class);
        // accountId is always attached, with no positive check.
        intent.putExtra("accountId", accountId);
        activity.startActivity(intent);
    }

    /**
     * Activity - InstallmentPreviewActivity
     */
    public static void openInstallmentPreview(Activity activity, Installment installment) {
        Intent intent = new Intent(activity, InstallmentPreviewActivity.class);
        // 'in' is set only for a non-null installment.
        if (installment != null) {
            intent.putExtra("in", installment);
        }
        activity.startActivity(intent);
    }

    /**
     * Opens the shortcut configuration screen with no extras and no result request.
     */
    public static void openConfigShortcut(Activity activity) {
        Intent i = new Intent(activity, ConfigShortcutActivity.class);
        activity.startActivity(i);
    }

    /**
     * Starts AddTransactionActivity for a given account. Amount, currency code, guard flag and
     * accountId are all attached without checks. This method and openAddTransactionWithCopy share
     * the first three keys and differ only in 'accountId' versus 'copy'.
     */
    public static void openAddTransactionWithAccount(Activity activity, double value, String currencyCode, boolean isNeedGuard, long accountId) {
        Intent i = new Intent(activity, AddTransactionActivity.class);
        i.putExtra("value", value);
        i.putExtra("currencyCode", currencyCode);
        i.putExtra("isNeedGuard", isNeedGuard);
        i.putExtra("accountId", accountId);
        activity.startActivity(i);
    }

    /**
     * Same three shared keys, plus an existing Transaction under 'copy'. The transaction is put
     * without a null check, so a null is stored as an explicit null.
     */
    public static void openAddTransactionWithCopy(Activity activity, double value, String currencyCode, boolean isNeedGuard, Transaction copy) {
        Intent i = new Intent(activity, AddTransactionActivity.class);
        i.putExtra("value", value);
        i.putExtra("currencyCode", currencyCode);
        i.putExtra("isNeedGuard", isNeedGuard);
        i.putExtra("copy", copy);
        activity.startActivity(i);
    }

    /**
     * Opens the calculator as a plain start, not for a result, carrying the starting amount and
     * hasNextStep. The next two variants build the same two extras and add either 'accountId' or
     * 'copy'.
     */
    public static void openCalculatorWithValue(Activity activity, double value, boolean hasNextStep) {
        Intent i = new Intent(activity, CalculatorActivity.class);
        i.putExtra("value", value);
        i.putExtra("hasNextStep", hasNextStep);
        activity.startActivity(i);
        // overridePendingTransition has to follow startActivity directly, because it replaces the
        // animation of the transition just requested; calling it first would leave the default
        // animation. The first resource is the enter animation for the calculator, the second the
        // exit animation for this activity.
        activity.overridePendingTransition(R.anim.design_bottom_sheet_slide_in, R.anim.activity_close_enter);
    }

    /**
     * Adds 'accountId' to the two calculator extras; 0 is put as-is.
     */
    public static void openCalculatorForAccount(Activity activity, double value, boolean hasNextStep, long accountId) {
        Intent i = new Intent(activity, CalculatorActivity.class);
        i.putExtra("value", value);
        i.putExtra("hasNextStep", hasNextStep);
        i.putExtra("accountId", accountId);
        activity.startActivity(i);
        activity.overridePendingTransition(R.anim.design_bottom_sheet_slide_in, R.anim.activity_close_enter);
    }

    /**
     * Adds the Transaction under 'copy', with no null check, as in openAddTransactionWithCopy.
     */
    public static void openCalculatorForCopy(Activity activity, double value, boolean hasNextStep, Transaction copy) {
        Intent i = new Intent(activity, CalculatorActivity.class);
        i.putExtra("value", value);
        i.putExtra("hasNextStep", hasNextStep);
        i.putExtra("copy", copy);
        activity.startActivity(i);
        activity.overridePendingTransition(R.anim.design_bottom_sheet_slide_in, R.anim.activity_close_enter);
    }

    /**
     * Numeric counterpart of openGesturePasswordAuth: the manager gets AUTH under 'action', and
     * its result returns to the caller's onActivityResult under requestCode.
     */
    public static void openNumericPasswordAuth(Activity activity, int requestCode) {
        Intent i = new Intent(activity, NumericPasswordManagerActivity.class);
        i.putExtra("action", NumericPasswordManagerActivity.PasswordAction.AUTH);
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * Shorthand for startCalculatorForResult that always passes isNeedGuard = true. A caller that
     * needs false must call startCalculatorForResult directly.
     */
    public static void openCalculatorForCurrency(Activity activity, int requestCode, double value, Currency currency, boolean isMultiCurrency) {
        startCalculatorForResult(activity, requestCode, value, currency, isMultiCurrency, true);
    }

    /**
     * Calculator launch that returns a result: value, currency, isNeedGuard and isMultiCurrency
     * are all attached, and requestCode routes the answer to this activity's onActivityResult. The
     * same animation override as the plain calculator launches follows the start.
     */
    public static void startCalculatorForResult(Activity activity, int requestCode, double value, Currency currency, boolean isMultiCurrency, boolean isNeedGuard) {
        Intent i = new Intent(activity, CalculatorActivity.class);
        i.putExtra("value", value);
        i.putExtra("currency", currency);
        i.putExtra("isNeedGuard", isNeedGuard);
        i.putExtra("isMultiCurrency", isMultiCurrency);
        activity.startActivityForResult(i, requestCode);
        activity.overridePendingTransition(R.anim.design_bottom_sheet_slide_in, R.anim.activity_close_enter);
    }

    /**
     * Activity - 年储蓄
     */
    public static void openYearSaving(Activity activity, int year) {
        // The saving screens take one more date field per level: year alone, then year and month,
        // then year, month and day. None of the values is range-checked.
        Intent intent = new Intent(activity, YearSavingActivity.class);
        intent.putExtra("year", year);
        activity.startActivity(intent);
    }

    /**
     * Activity - 月储蓄
     */
    public static void openMonthSaving(Activity activity, int year, int month) {
        Intent intent = new Intent(activity, MonthSavingActivity.class);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        activity.startActivity(intent);
    }

    /**
     * Activity - 日储蓄
     */
    public static void openDaySaving(Activity activity, int year, int month, int day) {
        Intent intent = new Intent(activity, DaySavingActivity.class);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        intent.putExtra("day", day);
        activity.startActivity(intent);
    }

    /**
     * Activity - 预算
     */
    public static void openBudget(Activity activity) {
        Intent intent = new Intent(activity, BudgetActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Activity - 预算详情
     */
    public static void openBudgetDetail(Activity activity, long budgetId) {
        Intent intent = new Intent(activity, BudgetDetailActivity.class);
        // The budget id uses the generic 'id' key.
        intent.putExtra("id", budgetId);
        activity.startActivity(intent);
    }

    /**
     * Activity - 选择预算组件
     */
    public static void openBudgetSelectForResult(Activity activity, int requestCode, final int year, final int month, final long otherBudgetId) {
        // year, month and otherBudgetId are always attached, with no range check. A month is
        // passed exactly as given, and an otherBudgetId of 0 arrives as an explicit 0.
        Intent intent = new Intent(activity, BudgetSelectActivity.class);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        intent.putExtra("otherBudgetId", otherBudgetId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Activity - 预算转账
     */
    public static void openBudgetTransfer(Activity activity, final int year, final int month, final long fromId) {
        // fromId, year and month are passed unchanged. This is a plain start, so nothing comes
        // back through onActivityResult.
        Intent intent = new Intent(activity, BudgetTransferActivity.class);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        intent.putExtra("fromId", fromId);
        activity.startActivity(intent);
    }

    /**
     * Activity - 预算建议
     */
    public static void openBudgetAdviceForResult(Activity activity, int requestCode, final long categoryId, final int year, final int month) {
        // Started for a result keyed by requestCode. categoryId, year and month are attached as
        // given, with no positive check on categoryId.
        Intent intent = new Intent(activity, BudgetAdviceActivity.class);
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Activity - 裁剪图片
     */
    public static void openCropImageForResult(Activity activity, int requestCode, Uri imageUri, ImageCropHelper.CropParams cropParams) {
        // The image Uri is Parcelable and is attached as-is. CropParams must be Parcelable or
        // Serializable for this putExtra call to compile. Whatever the crop screen returns comes
        // back under requestCode.
        Intent intent = new Intent(activity, CropImageActivity.class);
        intent.putExtra("imageUri", imageUri);
        intent.putExtra("cropParams", cropParams);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Activity - 币种选择
     */
    public static void openCurrencyChooserForResult(Activity activity, int requestCode, boolean isMultiselect, int minSelectCount, ArrayList<Currency> currencies) {
        // Nothing ties minSelectCount to the list size or to isMultiselect. For example,
        // minSelectCount 2 with single selection passes through unchanged. The currencies list is
        // attached as a Serializable ArrayList, even when null.
        Intent intent = new Intent(activity, CurrencyChooserActivity.class);
        intent.putExtra("isMultiselect", isMultiselect);
        intent.putExtra("minSelectCount", minSelectCount);
        intent.putExtra("currencies", currencies);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Activity - 账单
     */
    public static void openHistoricalBill(Activity activity,
                                          long accountId, int year) {
        Intent intent = new Intent(activity, HistoricalBillActivity.class);
        // The account id again uses the generic 'id' key, paired here with 'year'.
        intent.putExtra("id", accountId);
        intent.putExtra("year", year);
        activity.startActivity(intent);
    }

    /**
     * Activity - 编辑预算页面
     */
    public static void openEditBudget(Activity activity, final long budgetId, final int year, final int month) {
        Intent intent = new Intent(activity, EditBudgetActivity.class);
        // All three values are attached, so the editing screen gets the budget period along with
        // the budget id.
        intent.putExtra("id", budgetId);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        activity.startActivity(intent);
    }

    /**
     * Activity - 周度支出报告
     */
    public static void openWeekExpenseStat(Activity activity, long weekStart, long weekEnd) {
        Intent intent = new Intent(activity, WeekExpenseStatActivity.class);
        // weekStart and weekEnd are two longs passed unchanged; nothing here checks that weekStart
        // comes before weekEnd.
        intent.putExtra("weekStart", weekStart);
        intent.putExtra("weekEnd", weekEnd);
        activity.startActivity(intent);
    }

    /**
     * Activity - 账户收支趋势
     */
    public static void openAccountTrend(Activity activity, long accountId, StatPeriod dateMode, int year, int month) {
        Intent intent = new Intent(activity, AccountTrendActivity.class);
        intent.putExtra("id", accountId);
        // dateMode is dereferenced for its value field, so a null dateMode throws
        // NullPointerException before anything starts. Year and month are sent whatever the mode
        // is.
        intent.putExtra("dateMode", dateMode.value);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        activity.startActivity(intent);
    }

    /**
     * Activity - WebDavBackupSettingActivity
     */
    public static void openWebDavBackupSetting(Activity activity, final String id) {
        Intent intent = new Intent(activity, WebDavBackupSettingActivity.class);
        // The setting id here is a String, unlike the numeric ids of the account and budget
        // screens.
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    /**
     * Activity - BackupFileActivity
     */
    public static void openBackupFile(Activity activity, final String id, String name) {
        Intent intent = new Intent(activity, BackupFileActivity.class);
        // Both id and name are Strings put without null checks.
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        activity.startActivity(intent);
    }

    /**
     * Activity - WebDavBackupFileActivity
     */
    public static void openWebDavBackupFile(Activity activity, String id, String bookId, String name) {
        Intent intent = new Intent(activity, WebDavBackupFileActivity.class);
        // The id parameter is stored under 'settingId', not 'id' as in the other WebDav launchers,
        // alongside 'bookId' and 'name'.
        intent.putExtra("settingId", id);
        intent.putExtra("bookId", bookId);
        intent.putExtra("name", name);
        activity.startActivity(intent);
    }

    /**
     * Activity - FileChooserActivity
     */
    public static void openFileChooserForResult(Activity activity, String title, final FileType type, final String startPath, int requestCode) {
        // title, the FileType object and startPath (under 'path') are attached, and the result
        // returns here under requestCode. openFileChooserFromFragment builds the same intent but
        // starts it from a fragment.
        Intent intent = new Intent(activity, FileChooserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("type", type); // 选择文件还是路径
        intent.putExtra("path", startPath);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Activity - WebDavBackupGroupActivity
     */
    public static void openWebDavBackupGroup(Activity activity, String id) {
        // This overload does not set 'isNeedRefresh', so the key is absent rather than false. Use
        // the three-argument version to set it either way.
        Intent intent = new Intent(activity, WebDavBackupGroupActivity.class);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    /**
     * Activity - WebDavBackupGroupActivity
     */
    public static void openWebDavBackupGroup(Activity activity, String id, boolean isNeedRefresh) {
        Intent intent = new Intent(activity, WebDavBackupGroupActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("isNeedRefresh", isNeedRefresh);
        activity.startActivity(intent);
    }

    /**
     * Activity - ImagePreviewActivity
     */
    public static void openImagePreview(Activity activity, ArrayList<String> imagePathList, int currentIndex, String deleteEventName, View sharedView) {
        // paths, currentIndex and deleteEventName are attached before the branch, so the animated
        // and plain starts carry the same extras. currentIndex is not checked against the list
        // size.
        Intent i = new Intent(activity, ImagePreviewActivity.class);
        i.putExtra("paths", imagePathList);
        i.putExtra("currentIndex", currentIndex);
        i.putExtra("deleteEventName", deleteEventName);
        if (sharedView == null) { // 打开
            activity.startActivity(i);
        } else { // 展示动画
            // For the animated start, the shared view's transition name is passed to
            // TransitionUtils together with the fixed name 'shared.element.preview.image'. This
            // happens before the launch, so it is in place when the scene transition begins. The
            // view needs a transition name set for this pairing to work.
            TransitionUtils.setExitSharedElement(activity, ViewCompat.getTransitionName(sharedView), "shared.element.preview.image");
            // The options bundle from makeSceneTransitionAnimation, which uses the view and its
            // transition name, drives the shared-element animation. The plain branch above passes
            // no options.
            ActivityCompat.startActivity(activity, i, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedView, ViewCompat.getTransitionName(sharedView)).toBundle());
        }
    }

    /**
     * Activity - AccountBookAddActivity
     */
    public static void openAccountBookAdd(Activity activity, final AccountBookTemplate accountBookTemplate) {
        Intent intent = new Intent(activity, AccountBookAddActivity.class);
        // The template is attached without a null check. openAccountBookEdit reaches the same
        // activity with a String 'id' instead.
        intent.putExtra("template", accountBookTemplate);
        activity.startActivity(intent);
    }

    /**
     * 启动一个文件选择器，并接收对应的返回值
     */
    public static void openFileChooserFromFragment(Fragment fragment, String title, final FileType type, final String startPath, int requestCode) {
        // Same extras as openFileChooserForResult, but started from the fragment, so the result
        // reaches the fragment's onActivityResult. The fragment must be attached, because its
        // activity builds the Intent.
        Intent intent = new Intent(fragment.getActivity(), FileChooserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("type", type); // 选择文件还是路径
        intent.putExtra("path", startPath);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * 启动一个计算器，并接收对应的返回值
     */
    public static void openCalculatorForFragment(Fragment fragment, int requestCode, double value, final Currency currency, boolean isMultiCurrency) {
        // Fragment version of the calculator for a result. Unlike startCalculatorForResult, it
        // attaches no 'isNeedGuard' key at all.
        Intent i = new Intent(fragment.getActivity(), CalculatorActivity.class);
        i.putExtra("value", value);
        i.putExtra("currency", currency);
        i.putExtra("isMultiCurrency", isMultiCurrency);
        fragment.startActivityForResult(i, requestCode);
        // The transition override goes through the host activity, because Fragment has no
        // overridePendingTransition. Like the Intent, this needs a non-null getActivity(), so the
        // fragment must still be attached.
        fragment.getActivity().overridePendingTransition(R.anim.design_bottom_sheet_slide_in, R.anim.activity_close_enter);
    }

    /**
     * 打开选择导入参数页面
     */
    public static void openImport(Activity activity) {
        Intent intent = new Intent(activity, ImportActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开分类报告页面
     */
    public static void openCategoryStat(Activity activity) {
        // This stat screen and the next two start with no extras, unlike openMonthStat and
        // openCategoryMonthStat, which pass type, id and year.
        Intent intent = new Intent(activity, CategoryStatActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开年度分类报告页面
     */
    public static void openYearCategoryStat(Activity activity) {
        Intent intent = new Intent(activity, YearCategoryStatActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开项目分类报告页面
     */
    public static void openProjectCategoryStat(Activity activity) {
        Intent intent = new Intent(activity, ProjectCategoryStatActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开资产趋势页面
     */
    public static void openAssetsTrend(Activity activity, AssetType defaultType, StatPeriod dateMode, int year, int month) {
        Intent intent = new Intent(activity, AssetsTrendActivity.class);
        // Both defaultType and dateMode are dereferenced for their code and value, so neither may
        // be null. year and month are passed as given.
        intent.putExtra("defaultType", defaultType.code);
        intent.putExtra("dateMode", dateMode.value);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        activity.startActivity(intent);
    }

    /**
     * 打开初始化页面
     */
    public static void openInit(Activity activity, boolean needLegacy) {
        Intent intent = new Intent(activity, InitActivity.class);
        // needLegacy is always attached, so false arrives as an explicit false rather than an
        // absent key.
        intent.putExtra("needLegacy", needLegacy);
        activity.startActivity(intent);
    }

}
