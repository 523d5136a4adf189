/*
 * Base for widgets hosted in a BaseActivity. The constructor inflates the subclass layout into
 * this LinearLayout, then runs init and then initLayout. refresh runs loadData and then
 * refreshView, either inline or split across a background task when isAsync returns true. Most
 * other members forward to the owning activity for strings, toasts, loading dialogs, settings, the
 * account book and the database. The tag is kept in a private field that isTagChecked reads as a
 * HomeModule.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import bravevex.android.sdk.network.BackgroundTask;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.HomeModule;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.personalized.SyncSettings;
import bravevex.lonicera.storage.accountbook.AccountBook;

/**
 * 为自己实现的Widget定义一个基类
 */
public abstract class BaseWidget extends LinearLayout {

	protected BaseActivity activity;

	private Object tag;

	/**
	 * getLayoutId, init and initLayout are called from this constructor, so they run before the
	 * subclass's field initializers and constructor body; overrides must not depend on subclass
	 * fields set there.
	 */
	public BaseWidget(BaseActivity activity) {
		super(activity);
		this.activity = activity;

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(getLayoutId(), this, true);

		init();

		initLayout();
	}

	public final String getFormattedString(int resId, Object... formatArgs) {
		return activity.getString(resId, formatArgs);
	}
	
	/**
	 * 初始化控件
	 */
	protected void init() {

	}

	/**
	 * 显示Toast
	 */
	public void showToast(int sourceId) {
		activity.showToast(sourceId);
	}

	/**
	 * 显示Toast
	 */
	public void showToast(String content) {
		activity.showToast(content);
	}

	/**
	 * 显示/隐藏进度Progress
	 */
	public void setProgressVisible(boolean refreshing) {
		activity.refreshData(refreshing);
	}

	/**
	 * 获得字符串资源
	 */
	public String getStringRes(int srcId) {
		return activity.getString(srcId);
	}

	protected abstract void initLayout();

	/**
	 * 加载数据
	 */
	protected abstract void loadData();

	/**
	 * 刷新界面
	 */
	protected abstract void refreshView();

	/**
	 * 是否以异步的方式加载数据和刷新界面
	 */
	protected boolean isAsync() {
		return false;
	}

	public void onResume() {
	}

	public void refresh() {
		// Nothing is loaded once the hosting activity is finishing.
		if (activity == null || activity.isFinishing()) {
			return;
		}

		if (!isAsync()) {
			loadData();
			refreshView();
			return;
		}

		// On the async path loadData runs in doInBackground and refreshView in onPostExecute. The
		// finishing check is repeated there because the activity may have finished while data was
		// loading.
		Transport.executeTask(new BackgroundTask<Void>() {

			@Override
			public void onPreExecute() {
			}

			@Override
			public Void doInBackground() {
				loadData();
				return null;
			}

			@Override
			public void onPostExecute(Void v) {
				if (activity == null || activity.isFinishing()) {
					return;
				}

				refreshView();

			}

		}, 0L);

	}

	public BaseActivity getActivity() {
		return activity;
	}

	public AppSettings getAppPrefsManager() {
		return activity.getSettings();
	}

	public LoniceraApplication getApplication() {
		return (LoniceraApplication) activity.getApplication();
	}

	public AccountBook getCurrentAccountBook() {
		return activity.getAccountBook();
	}

	protected abstract int getLayoutId();

	@Override
	public Resources getResources() {
		return activity.getResources();
	}

	/**
	 * The tag lives in the private field, not in View's own tag storage, so setTag and getTag must
	 * be used as a pair.
	 */
	@Override
	public Object getTag() {
		return tag;
	}

	public SyncSettings getUserPrefsManager() {
		return activity.getAccountManager();
	}

	public SQLiteDatabase getWorkDatabase() {
		return activity.getMainDatabase();
	}

	public boolean isTagChecked() {
		// The tag must be null or a HomeModule, because any other object makes this cast throw
		// ClassCastException; a null tag yields false.
		HomeModule module = (HomeModule) getTag();
		if (module == null) {
			return false;
		}

		return module.isShowAll();
	}

	public void showLoading() {
		activity.showLoadingDialog();
	}

	public void hideLoading() {
		activity.dismissLoadingDialog();
	}

	@Override
	public void setTag(Object tag) {
		this.tag = tag;

	}

}
