/*
 * Title bar inflated from app_title. It holds a back or slide-menu icon, a clickable centre title,
 * a strip of extra action icons, an overflow icon, and a right-hand group with add, refresh and a
 * progress bar. The addEnabled and refreshEnabled flags record what should show; the setters store
 * them and call updateVisibility, and hideProgress calls it again to undo showProgress. Long
 * presses on icons show a hint toast placed under the pressed icon, based on its window location.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.ToastUtils;

/**
 * 标题条
 */
public class TitleView extends LinearLayout {
	private ImageView backIv;
	private ImageView addIv;
	private ImageView refreshIv;
	private ImageView overflowIv;
	private ImageView arrowIv;
	private ImageView slideIv;

	private LinearLayout centerLl;
	private FrameLayout addLl;
	private ProgressBar progressBar;
	private LinearLayout expandActionLl;

	private View titleLayout;
	private TextView titleTv;

	/**
	 * Both flags start false, so add, refresh and their container are hidden until enabled.
	 */
	private boolean addEnabled = false;
	private boolean refreshEnabled = false;
	/**
	 * String resource id shown when the add icon is long-pressed. It is read at press time, so
	 * setAddLongClickHint takes effect on the next press.
	 */
	private int addLongClickHint = R.string.app_add_transaction;

	public TitleView(Context context) {
		this(context, null);
	}

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.app_title, this, true);

		initViews();
	}

	public void updateVisibility() {
		if (addEnabled) {
			addIv.setVisibility(View.VISIBLE);
		} else {
			addIv.setVisibility(View.GONE);
		}

		if (refreshEnabled) {
			refreshIv.setVisibility(View.VISIBLE);
		} else {
			refreshIv.setVisibility(View.GONE);
		}

		// The container is hidden only when neither icon is enabled, so a single enabled icon
		// still shows.
		if (!addEnabled && !refreshEnabled) {
			addLl.setVisibility(View.GONE);
		} else {
			addLl.setVisibility(View.VISIBLE);
		}
	}

	private void initViews() {
		titleLayout = findViewById(R.id.title_ll);
		titleTv = (TextView) findViewById(R.id.title_tv);
		backIv = (ImageView) findViewById(R.id.back_iv);
		slideIv = (ImageView) findViewById(R.id.slide_iv);
		addIv = (ImageView) findViewById(R.id.add_iv);
		refreshIv = (ImageView) findViewById(R.id.refresh_iv);
		addLl = (FrameLayout) findViewById(R.id.add_ll);
		expandActionLl = (LinearLayout) findViewById(R.id.expand_action_ll);
		overflowIv = (ImageView) findViewById(R.id.overflow_iv);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		arrowIv = (ImageView) findViewById(R.id.arrow_iv);
		arrowIv.setColorFilter(getResources().getColor(
				R.color.skin_title_foreground));

		centerLl = (LinearLayout) findViewById(R.id.center_ll);

		backIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		addIv.setColorFilter(getResources().getColor(R.color.white));
		addIv.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The toast uses TOP|RIGHT gravity: y is the icon height and x the distance from
				// the title bar's right edge to the icon's centre. Example: bar width 1080, icon
				// left at 900, width 120 gives 1080 - (900 + 60) = 120.
				int y = addIv.getHeight();

				int[] location = new int[2];
				addIv.getLocationInWindow(location);
				int x = titleLayout.getWidth()
						- (location[0] + addIv.getWidth() / 2);

				ToastUtils.showToast(getContext(),
						getResources().getString(addLongClickHint),
						Gravity.TOP | Gravity.RIGHT, x, y);
				return true;
			}
		});

		overflowIv.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Same placement as the add icon, with the overflow hint string.
				int y = overflowIv.getHeight();

				int[] location = new int[2];
				overflowIv.getLocationInWindow(location);
				int x = titleLayout.getWidth()
						- (location[0] + overflowIv.getWidth() / 2);

				ToastUtils.showToast(getContext(),
						getResources().getString(R.string.app_overflow),
						Gravity.TOP | Gravity.RIGHT, x, y);
				return true;
			}
		});

		refreshIv.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Same placement rule, with the sync hint string.
				int y = refreshIv.getHeight();

				int[] location = new int[2];
				refreshIv.getLocationInWindow(location);
				int x = titleLayout.getWidth()
						- (location[0] + refreshIv.getWidth() / 2);

				ToastUtils.showToast(getContext(),
						getResources().getString(R.string.app_sync),
						Gravity.TOP | Gravity.RIGHT, x, y);
				return true;
			}
		});

		// Applies the initial false flags so the inflated icons start hidden.
		setAddEnabled(addEnabled);
		setRefreshEnabled(refreshEnabled);
	}

	public ImageView addActionIcon(int index, int imgResId, int bgResId,
			final OnClickListener clickListener, final String longClickHit) {
		// The strip is made visible before adding. isShown is also false while an ancestor is
		// hidden, in which case visibility is simply set again.
		if (!expandActionLl.isShown()) {
			expandActionLl.setVisibility(View.VISIBLE);
		}

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);

		final ImageView imgIv = new ImageView(getContext());
		imgIv.setImageResource(imgResId);
		// A bgResId of 0 or below falls back to the transparent title selector.
		if (bgResId > 0) {
			imgIv.setBackgroundResource(bgResId);
		} else {
			imgIv.setBackgroundResource(R.drawable.skin_title_background_transparent_selector);
		}
		imgIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imgIv.setOnClickListener(clickListener);

		// 12dp padding on each side widens the icon's touch area beyond its image.
		imgIv.setPadding(DensityUtils.dpToPx(getContext(), 12.0F), 0,
				DensityUtils.dpToPx(getContext(), 12.0F), 0);

		// An empty or null hint registers no long-click listener, so no toast is shown.
		if (!TextUtils.isEmpty(longClickHit)) {
			imgIv.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int y = imgIv.getHeight();

					int[] location = new int[2];
					imgIv.getLocationInWindow(location);
					int x = titleLayout.getWidth()
							- (location[0] + imgIv.getWidth() / 2);

					ToastUtils.showToast(getContext(), longClickHit,
							Gravity.TOP | Gravity.RIGHT, x, y);
					return true;
				}
			});
		}

		// Index -1, used by the shorter overload, appends at the end; other values insert at that
		// position among existing children.
		expandActionLl.addView(imgIv, index, params);
		return imgIv;
	}

	public ImageView addActionIcon(int imgResId, int bgResId,
			OnClickListener clickListener, String longClickHit) {
		return addActionIcon(-1, imgResId, bgResId, clickListener, longClickHit);
	}

	public void showProgress() {
		addLl.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the icons' space in the container while the progress
		// bar shows.
		addIv.setVisibility(View.INVISIBLE);
		refreshIv.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}

	public void removeActionView(View view) {
		if (view == null) {
			return;
		}
		expandActionLl.removeView(view);
	}

	public void addActionView(View view, OnClickListener clickListener,
			final String longClickHit) {
		if (!expandActionLl.isShown()) {
			expandActionLl.setVisibility(View.VISIBLE);
		}

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		// Unlike addActionIcon, this view is centred, always gets the transparent selector
		// background and is always appended at the end.
		params.gravity = Gravity.CENTER;

		view.setBackgroundResource(R.drawable.skin_title_background_transparent_selector);
		view.setOnClickListener(clickListener);

		if (!TextUtils.isEmpty(longClickHit)) {
			view.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Uses the pressed view v for the same TOP|RIGHT toast placement as the icons.
					int y = v.getHeight();

					int[] location = new int[2];
					v.getLocationInWindow(location);
					int x = titleLayout.getWidth()
							- (location[0] + v.getWidth() / 2);

					ToastUtils.showToast(getContext(), longClickHit,
							Gravity.TOP | Gravity.RIGHT, x, y);
					return true;
				}
			});
		}

		expandActionLl.addView(view, params);

	}

	public void hideProgress() {
		progressBar.setVisibility(View.GONE);

		// Add and refresh visibility is rebuilt from the stored flags, undoing the INVISIBLE
		// states set by showProgress.
		updateVisibility();
	}

	public void showArrow() {
		arrowIv.setVisibility(View.VISIBLE);
	}

	public ImageView getAddView() {
		return addIv;
	}

	public ImageView getSlideView() {
		return slideIv;
	}

	public int getTitleBackgroundColor() {
		// The title layout background must be a ColorDrawable, which setBackgroundColor installs;
		// any other drawable makes this cast throw.
		return ((ColorDrawable) titleLayout.getBackground()).getColor();
	}

	public String getTitleString() {
		return titleTv.getText().toString();
	}

	public TextView getTitleTV() {
		return titleTv;
	}

	/**
	 * Applies the background to back, overflow, add, slide and every action already in the strip.
	 * Actions added later keep their own background.
	 */
	public void setActionBackgroundResource(int resid) {
		backIv.setBackgroundResource(resid);
		overflowIv.setBackgroundResource(resid);
		addIv.setBackgroundResource(resid);
		slideIv.setBackgroundResource(resid);
		for (int i = 0; i < expandActionLl.getChildCount(); i++) {
			expandActionLl.getChildAt(i).setBackgroundResource(resid);
		}
	}

	public void setAddEnabled(boolean enabled) {
		addEnabled = enabled;

		updateVisibility();
	}

	public void setAddLongClickHint(int sourceId) {
		addLongClickHint = sourceId;
	}

	public void setBackEnabled(boolean enabled) {
		if (enabled) {
			backIv.setVisibility(View.VISIBLE);
			// Without the back icon, the title gets 14dp left padding so its text is inset from
			// the bar edge.
			titleTv.setPadding(0, 0, 0, 0);
		} else {
			backIv.setVisibility(View.GONE);

			titleTv.setPadding(DensityUtils.dpToPx(getContext(), 14.0F), 0, 0, 0);
		}
	}

	public void setMoreEnabled(boolean enabled) {
		if (enabled) {
			overflowIv.setVisibility(View.VISIBLE);
			// Without the overflow icon, the add group gets 8dp right padding instead.
			addLl.setPadding(0, 0, 0, 0);
		} else {
			overflowIv.setVisibility(View.GONE);
			addLl.setPadding(0, 0,
					DensityUtils.dpToPx(getContext(), 8.0F), 0);
		}
	}

	public void setOnAddClickListener(OnClickListener l) {
		addIv.setOnClickListener(l);

	}

	public void setOnBackClickListener(OnClickListener l) {
		backIv.setOnClickListener(l);
	}

	public void setOnMoreClickListener(OnClickListener l) {
		overflowIv.setOnClickListener(l);
	}

	public void setOnRefreshClickListener(OnClickListener l) {
		refreshIv.setOnClickListener(l);
	}

	public void setOnSlideClickListener(OnClickListener l) {
		slideIv.setOnClickListener(l);
	}

	public void setRefreshEnabled(boolean enabled) {
		refreshEnabled = enabled;

		updateVisibility();
	}

	public void setSlideMenu(boolean enabled) {
		// Slide and back icons are switched as a pair; a later setBackEnabled call changes only
		// the back icon.
		if (enabled) {
			slideIv.setVisibility(View.VISIBLE);
			backIv.setVisibility(View.GONE);
		} else {
			slideIv.setVisibility(View.GONE);
			backIv.setVisibility(View.VISIBLE);
		}
	}

	public void setTitle(int sourceId) {
		titleTv.setText(sourceId);
	}

	public void setTitle(String title) {
		titleTv.setText(title);
	}

	public void setTitleBackgroundColor(int color) {
		titleLayout.setBackgroundColor(color);
	}

	public void setTitleOnClickListener(OnClickListener l) {
		centerLl.setOnClickListener(l);
	}

}
