/*
 * Draws a horizontal progress bar: a filled part for actual progress, an optional vertical mark at
 * an expected progress, a label inside the bar and a label under the mark. Both progress values
 * are fractions from 0 to 1 of the padded width. drawContent puts the bar at the top of the padded
 * area and the mark label in a band below it, all painted with one shared Paint on which each step
 * sets its own colour and text settings. An optional animation grows both values from 0 to their
 * set values over one second.
 */
package bravevex.lonicera.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

public class ProgressChartView extends View {

	/**
	 * Bar height in pixels from the top of the padded area; 0 or less skips the bar, and it also
	 * sets the measured height.
	 */
	private int barHeight;
	private int actualProgressColor;
	private int barBackgroundColor;

	/**
	 * Corner radii used for both the background and the filled part of the bar.
	 */
	private float roundX;
	private float roundY;
	/**
	 * Fraction of the bar width that is filled; setActualProgress clamps it to 0..1, the animator
	 * writes it directly.
	 */
	private float actualProgress = 0;

	/**
	 * Fraction along the bar where the mark line and its label are centred.
	 */
	private float expectProgress = 0;

	private int expectProgressLineColor;
	private int markLineWidth;
	private boolean drawMarkLine;

	private int markLineCommentColor;
	private Typeface markLineCommentTypeface;
	private float markLineCommentSize;
	private String markLineComment;
	private boolean drawMarkLineComment;
	private boolean markLineCommentFontBold;
	/**
	 * Pixels between the bottom of the bar and the mark label band; added to the desired height
	 * only when that label is shown.
	 */
	private int markLineCommentVerticalGap;

	private int progressCommentColor;
	private Typeface progressCommentTypeface;
	/**
	 * Insets of the progress label inside the bar; the label starts at the left inset and is
	 * centred vertically between the top and bottom insets.
	 */
	private int progressCommentTopPadding;
	private int progressCommentLeftPadding;
	private int progressCommentRightPadding;
	private int progressCommentBottomPadding;
	private float progressCommentSize;
	private String progressComment;
	private boolean drawProgressComment;
	private boolean progressCommentFontBold;

	/**
	 * Reused by getDesiredHeight to measure the mark label.
	 */
	private Rect textBounds = new Rect();
	private Paint paint;

	/**
	 * When true, onAttachedToWindow starts the progress animation.
	 */
	private boolean firstDrawAnimating;


	public ProgressChartView(Context context) {
		this(context, null);
	}


	public ProgressChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public ProgressChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		paint.setAntiAlias(true);
	}


	private void drawChart(Canvas canvas) {
		Rect rect = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		drawContent(canvas, rect);
	}


	/**
	 * 画文本，与给定矩形垂直居中，水平居中
	 */
	private void drawCenteredText(Canvas canvas, Paint paint, String text, Rect rect) {
		// Horizontal centring uses the glyph bounds, with cB.left removing the left bearing;
		// vertical centring uses the font's ascent-to-descent height, so placement does not depend
		// on which glyphs the text holds.
		Rect cB = new Rect();
		paint.getTextBounds(text, 0, text.length(), cB);
		float hei = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
		canvas.save();
		canvas.translate(rect.left, rect.top);
		// Moving down by -ascent puts the baseline so the line box is centred: a 40 px box, ascent
		// -15 and descent 5 give (40 - 20) / 2 + 15 = 25.
		canvas.translate((rect.width() - cB.width()) / 2 - cB.left, (rect.height() - hei) / 2 - paint.getFontMetrics().ascent);
		canvas.drawText(text, 0, 0, paint);
		canvas.restore();
	}


	private void drawContent(Canvas canvas, Rect rect) {
		// The bar band is barHeight tall at the top of the padded area; fill, mark line and
		// progress label are drawn into it in that order, so mark and label sit on the fill.
		Rect canvasRect = new Rect(rect.left, rect.top, rect.right, rect.top + barHeight);
		if (barHeight > 0) {
			drawBar(canvas, canvasRect);
		}

		if (drawMarkLine && markLineWidth > 0) {
			drawMarkLineLine(canvas, canvasRect);
		}

		if (drawProgressComment && !TextUtils.isEmpty(progressComment)) {
			drawProgressCommentText(canvas, canvasRect);
		}

		// The lower band starts markLineCommentVerticalGap below the bar and runs to the bottom
		// padding; the mark label is centred vertically in it.
		canvasRect = new Rect(rect.left, rect.top + barHeight + markLineCommentVerticalGap, rect.right, rect.bottom);
		if (drawMarkLineComment && !TextUtils.isEmpty(markLineComment)) {
			drawMarkLineCommentText(canvas, canvasRect);

		}
	}


	/**
	 * 文本垂直居中
	 */
	private void drawTextVerticalCenter(Canvas canvas, Paint paint, String text, Rect rect) {
		// Text starts at rect.left with no horizontal alignment and no clipping; the baseline is
		// placed as in drawCenteredText.
		float hei = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
		canvas.save();
		canvas.translate(rect.left, rect.top);
		canvas.translate(0, (rect.height() - hei) / 2 - paint.getFontMetrics().ascent);
		canvas.drawText(text, 0, 0, paint);
		canvas.restore();
	}


	/**
	 * 绘制进度条背景
	 */
	private void drawBar(Canvas canvas, Rect rect) {
		paint.setColor(barBackgroundColor);
		paint.setStyle(Paint.Style.FILL);
		RectF bgRect = new RectF(rect);
		canvas.drawRoundRect(bgRect, roundX, roundY, paint);
		paint.setColor(actualProgressColor);
		// The fill is drawn over the background from the left edge: in a 200 px band with
		// actualProgress 0.25 it spans 50 px with the same corner radii.
		RectF actualRect = new RectF(rect.left, rect.top, rect.left + rect.width() * actualProgress, rect.bottom);
		canvas.drawRoundRect(actualRect, roundX, roundY, paint);
	}


	private void drawMarkLineLine(Canvas canvas, Rect rect) {
		// E.g. band left 0, width 200 and expectProgress 0.5 give x 100, and a 4 px mark spans 98
		// to 102; near either end the mark is shifted inside the band, so at progress 0 it spans 0
		// to 4.
		int x = (int) (rect.left + rect.width() * expectProgress);
		paint.setColor(expectProgressLineColor);
		canvas.drawRect(
				// 靠边对齐处理
				x - markLineWidth / 2 <= rect.left ? new Rect(rect.left, rect.top, rect.left + markLineWidth, rect.bottom)
						: (markLineWidth / 2 + x >= rect.right) ? new Rect(rect.right - markLineWidth, rect.top, rect.right, rect.bottom)
						: new Rect(x - markLineWidth / 2, rect.top, x + markLineWidth / 2, rect.bottom), paint);
	}


	private void drawProgressCommentText(Canvas canvas, Rect rect) {
		paint.setColor(progressCommentColor);
		// Size, bold flag and typeface are set on every call because the mark label uses the same
		// paint with its own settings.
		paint.setTextSize(progressCommentSize);
		paint.setFakeBoldText(progressCommentFontBold);
		paint.setTypeface(progressCommentTypeface);

		// The label rect is the bar band shrunk by the four progress label insets.
		Rect textRect = new Rect(rect.left + progressCommentLeftPadding, rect.top + progressCommentTopPadding, rect.right - progressCommentRightPadding, rect.bottom - progressCommentBottomPadding);
		drawTextVerticalCenter(canvas, paint, progressComment, textRect);
	}


	private void drawMarkLineCommentText(Canvas canvas, Rect rect) {
		// The lower band spans the same columns as the bar, so this x lines up with the mark line.
		int x = (int) (rect.left + rect.width() * expectProgress);
		paint.setColor(markLineCommentColor);
		paint.setTextSize(markLineCommentSize);
		paint.setFakeBoldText(markLineCommentFontBold);
		paint.setTypeface(markLineCommentTypeface);
		// Resets the horizontal text scale, which a paint passed to setPaint may carry, before
		// measuring.
		paint.setTextScaleX(1.0f);

		// measure text width
		Rect bounds = new Rect();
		paint.getTextBounds(markLineComment, 0, markLineComment.length(), bounds);

		// The label box is centred on x but kept inside the band: with a band from 0 to 200 and a
		// 60 px label, x 190 gives 140 to 200, x 20 gives 0 to 60, x 100 gives 70 to 130.
		Rect textRect = rect.right - x < bounds.width() / 2 ? new Rect(rect.right - bounds.width(), rect.top, rect.right, rect.bottom)
				: (x < bounds.width() / 2 ? new Rect(rect.left, rect.top, rect.left + bounds.width(), rect.bottom) : new Rect(x - bounds.width() / 2, rect.top, x + bounds.width() / 2, rect.bottom));

		drawCenteredText(canvas, paint, markLineComment, textRect);
	}


	private int getDesiredHeight() {
		// The label height is measured with a separate paint that carries only the text size.
		int desired = getPaddingTop() + getPaddingBottom() + barHeight;
		if (drawMarkLineComment && !TextUtils.isEmpty(markLineComment)) {
			desired += markLineCommentVerticalGap;
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setTextSize(markLineCommentSize);
			p.getTextBounds(markLineComment, 0, markLineComment.length(), textBounds);
			desired += textBounds.height();
		}
		return desired;
	}


	/**
	 * 开始执行进度条动画
	 */
	public void startAnimation() {
		// Each call snapshots the current values and animates up to them; a call during a running
		// animation snapshots the partly grown values.
		ProgressAnimator animator = new ProgressAnimator();
		animator.start();
	}


	public void applyMarkLineCommentSize(int markLineCommentSizeUnit, float markLineCommentSize) {
		// Converts a size in the given TypedValue unit to pixels with the context's display
		// metrics, or the system ones without a context; 12 sp at a scaled density of 2 gives 24
		// px.
		Context c = getContext();
		Resources r;
		if (c == null) {
			r = Resources.getSystem();
		} else {
			r = c.getResources();
		}
		this.markLineCommentSize = TypedValue.applyDimension(markLineCommentSizeUnit, markLineCommentSize, r.getDisplayMetrics());
	}


	/**
	 * Same conversion as applyMarkLineCommentSize, for the label inside the bar.
	 */
	public void applyProgressCommentSize(int progressCommentSizeUnit, float progressCommentSize) {
		Context c = getContext();
		Resources r;
		if (c == null) {
			r = Resources.getSystem();
		} else {
			r = c.getResources();
		}
		this.progressCommentSize = TypedValue.applyDimension(progressCommentSizeUnit, progressCommentSize, r.getDisplayMetrics());
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The animation starts again on every attach while the flag is set.
		if (firstDrawAnimating) {
			startAnimation();
		}
	}


	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		drawChart(canvas);
		canvas.restore();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize with a desired width of 0 yields the parent's size under EXACTLY and 0
		// otherwise; the height ignores the parent's spec.
		setMeasuredDimension(resolveSize(0, widthMeasureSpec), getDesiredHeight());
	}


	/**
	 * @param actualProgress 实际进度
	 */
	public void setActualProgress(float actualProgress) {
		// Values outside 0..1 are clamped, so 1.3 becomes 1; no redraw is requested.
		if (actualProgress > 1) {
			actualProgress = 1;
		}
		if (actualProgress < 0) {
			actualProgress = 0;
		}
		this.actualProgress = actualProgress;
	}


	public void setActualProgressColor(int actualProgressColor) {
		this.actualProgressColor = actualProgressColor;
	}


	public void setBarBackgroundColor(int barBackgroundColor) {
		this.barBackgroundColor = barBackgroundColor;
	}


	public void setBarHeight(int barHeight) {
		this.barHeight = barHeight;
	}


	/**
	 * @param drawMarkLine 是否绘制期望进度线
	 */
	public void setDrawMarkLine(boolean drawMarkLine) {
		this.drawMarkLine = drawMarkLine;
	}


	/**
	 * @param drawMarkLineComment 是否绘制期望进度线下方注释
	 */
	public void setDrawMarkLineComment(boolean drawMarkLineComment) {
		this.drawMarkLineComment = drawMarkLineComment;
	}


	/**
	 * @param drawProgressComment 是否绘制进度条注释
	 */
	public void setDrawProgressComment(boolean drawProgressComment) {
		this.drawProgressComment = drawProgressComment;
	}


	/**
	 * @param expectProgress 期望进度
	 */
	public void setExpectProgress(float expectProgress) {
		// Clamped like setActualProgress; a later startAnimation grows the mark from 0 to this
		// value.
		if (expectProgress > 1) {
			expectProgress = 1;
		}
		if (expectProgress < 0) {
			expectProgress = 0;
		}
		this.expectProgress = expectProgress;
	}


	public void setExpectProgressLineColor(int expectProgressLineColor) {
		this.expectProgressLineColor = expectProgressLineColor;
	}


	/**
	 * Writes the same field as setMarkLineWdith.
	 */
	public void setExpectProgressLineWdith(int markLineWidth) {
		this.markLineWidth = markLineWidth;
	}


	/**
	 * view附加到窗口时，是否执行动画
	 */
	public void setFirstDrawWithAniming(boolean firstDrawAnimating) {
		this.firstDrawAnimating = firstDrawAnimating;
	}


	/**
	 * Writes the same colour as setExpectProgressLineColor.
	 */
	public void setMarkLineColor(int expectProgressLineColor) {
		this.expectProgressLineColor = expectProgressLineColor;
	}


	public void setMarkLineComment(String markLineComment) {
		this.markLineComment = markLineComment;
	}


	public void setMarkLineCommentColor(int markLineCommentColor) {
		this.markLineCommentColor = markLineCommentColor;
	}


	public void setMarkLineCommentFontBold(boolean markLineCommentFontBold) {
		this.markLineCommentFontBold = markLineCommentFontBold;
	}


	public void setMarkLineCommentSize(float markLineCommentSize) {
		// The size is taken in sp and converted to pixels immediately.
		applyMarkLineCommentSize(TypedValue.COMPLEX_UNIT_SP, markLineCommentSize);
	}


	public void setMarkLineCommentTypeface(Typeface markLineCommentTypeface) {
		this.markLineCommentTypeface = markLineCommentTypeface;
	}


	/**
	 * @param markLineCommentVerticalGap 与进度条之间的距离
	 */
	public void setMarkLineCommentVerticalGap(int markLineCommentVerticalGap) {
		this.markLineCommentVerticalGap = markLineCommentVerticalGap;
	}


	/**
	 * @param markLineWidth 期望进度线宽度
	 */
	public void setMarkLineWdith(int markLineWidth) {
		this.markLineWidth = markLineWidth;
	}


	public void setPaint(Paint paint) {
		// Every drawing step sets its colour and, for text, size, bold flag and typeface on this
		// paint; its other settings are left as they are.
		this.paint = paint;
	}


	public void setProgressComment(String progressComment) {
		this.progressComment = progressComment;
	}


	public void setProgressCommentBottomPadding(int progressCommentBottomPadding) {
		this.progressCommentBottomPadding = progressCommentBottomPadding;
	}


	public void setProgressCommentColor(int progressCommentColor) {
		this.progressCommentColor = progressCommentColor;
	}


	public void setProgressCommentFontBold(boolean progressCommentFontBold) {
		this.progressCommentFontBold = progressCommentFontBold;
	}


	public void setProgressCommentLeftPadding(int progressCommentLeftPadding) {
		this.progressCommentLeftPadding = progressCommentLeftPadding;
	}


	public void setProgressCommentRightPadding(int progressCommentRightPadding) {
		this.progressCommentRightPadding = progressCommentRightPadding;
	}


	public void setProgressCommentSize(float progressCommentSize) {
		applyProgressCommentSize(TypedValue.COMPLEX_UNIT_SP, progressCommentSize);
	}


	public void setProgressCommentTopPadding(int progressCommentTopPadding) {
		this.progressCommentTopPadding = progressCommentTopPadding;
	}


	public void setProgressCommentTypeface(Typeface progressCommentTypeface) {
		this.progressCommentTypeface = progressCommentTypeface;
	}


	public void setRoundX(float roundX) {
		this.roundX = roundX;
	}


	public void setRoundY(float roundY) {
		this.roundY = roundY;
	}

	/**
	 * Snapshots both progress values when created, then lets ObjectAnimator call setProgress
	 * through the "progress" property by reflection; both values go back to the snapshot when the
	 * animation ends or is cancelled.
	 */
	private class ProgressAnimator implements Animator.AnimatorListener {
		private float savedActualProgress;
		private float savedExpectProgress;
		private ObjectAnimator animator;


		public ProgressAnimator() {
			savedActualProgress = actualProgress;
			savedExpectProgress = expectProgress;
		}


		public void start() {
			animator = ObjectAnimator.ofFloat(this, "progress", 0f, 1f);
			animator.setInterpolator(new AccelerateInterpolator());
			animator.setDuration(1000);
			animator.addListener(this);
			animator.start();
		}


		/**
		 * Called by the animator for the "progress" property: both values grow from 0 to the saved ones.
		 */
		public void setProgress(float progress) {
			// With a saved actual value of 0.8, a fraction of 0.5 shows 0.4; the accelerate curve
			// puts most of the growth near the end.
			actualProgress = savedActualProgress * progress;
			expectProgress = savedExpectProgress * progress;
			invalidate();
		}


		@Override
		public void onAnimationStart(Animator arg0) {
		}


		@Override
		public void onAnimationRepeat(Animator arg0) {
		}


		@Override
		public void onAnimationEnd(Animator arg0) {
			// The snapshot is restored without calling invalidate, so the screen keeps the last
			// animated frame until the next draw.
			actualProgress = savedActualProgress;
			expectProgress = savedExpectProgress;
			if (animator == null) {
				return;
			}

			animator.cancel();
			animator = null;
		}


		@Override
		public void onAnimationCancel(Animator arg0) {
			actualProgress = savedActualProgress;
			expectProgress = savedExpectProgress;
		}

	}

}
