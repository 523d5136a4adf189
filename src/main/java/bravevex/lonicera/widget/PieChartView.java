/*
 * Draws a pie or ring chart from weighted colour blocks and lets the user spin it by dragging
 * around the ring. Each draw recomputes the square content area and centre, turns block values
 * into start and sweep angles offset by baseAngle and the accumulated rotateAngle, then paints
 * outer circle, sectors and inner disc. Touch handling adds the change in finger angle around the
 * centre to rotateAngle. On release it picks a block and animates rotateAngle so that block's
 * middle lands on baseAngle. While dragging, the listener hears of the block under baseAngle; on
 * release, of the chosen block.
 */
package bravevex.lonicera.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.util.Property;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PieChartView extends View {

	private ColorBlockListener colorBlockListener;

	/**
	 * Used only for the desired size: with the default 10, onMeasure asks for 20 pixels plus
	 * padding in each direction.
	 */
	private int minOutterCircleRadius = 10;

	/**
	 * Zero or less means no inner disc is drawn; it is filled from innerCircleRadiusRatio during a
	 * draw only while it is still not positive.
	 */
	private int innerCircleRadius;
	/**
	 * -1 marks the ratio as unset; drawChart only applies a ratio above 0.
	 */
	private float innerCircleRadiusRatio = -1;
	private int innerCircleColor;
	private int outterCircleColor;

	/**
	 * When true, computeBlockAngles sorts colorBlocks in place by descending value, so the list
	 * order seen by later calls changes too.
	 */
	private boolean drawingBigOrder = false;

	/**
	 * 是否支持按手势旋转圆形
	 */
	private boolean rotatable = true;

	/**
	 * 是否在滑动结束后，将选中的色块基准旋转到基准角度
	 */
	private boolean alignBaseAngle = true;

	/**
	 * 旋转基准角度，默认0度
	 */
	private double baseAngle;
	/**
	 * 当前旋转角度
	 */
	private double rotateAngle;
	/**
	 * 前一次触点角度
	 */
	private double touchAngle;

	/**
	 * Places the square chart inside the padded area when that area is not square, through
	 * Gravity.apply in updateLayout.
	 */
	private int gravity = Gravity.CENTER;

	/**
	 * Square the chart occupies, rewritten by each updateLayout; half its width is the outer
	 * radius.
	 */
	private Rect contentRect = new Rect();

	private Paint paint;

	private List<ColorBlock> colorBlocks;
	/**
	 * Updated in place on each draw and read by the touch hit tests, so touches are judged against
	 * the last layout drawn.
	 */
	private volatile PointF center;
	private volatile int outterCircleRadius;

	private boolean drawOutterCircle = false;

	private float downX = 0;
	private float downY = 0;

	/**
	 * A drag farther than this many pixels from the down point stops the gesture counting as a
	 * tap.
	 */
	private int touchSlop = 0;
	/**
	 * True when the current gesture began inside the ring; ACTION_MOVE and ACTION_UP ignore
	 * gestures where it is false.
	 */
	private volatile boolean pressed;
	/**
	 * Starts equal to pressed and is cleared once the finger passes touchSlop or leaves the ring;
	 * on release it decides between the tapped block and the block at baseAngle.
	 */
	private boolean clickable = true;
	/**
	 * Set by rotateTo and cleared by the RotateAnimator callbacks; while true, touches go to the
	 * superclass and further rotateTo calls return at once.
	 */
	private boolean animating;


	public PieChartView(Context context) {
		this(context, null);
	}


	public PieChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public PieChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);

		this.colorBlocks = new ArrayList<>();

		// One paint shared by all shapes; its stroke width of 0 makes the insets in
		// drawOutterCircle and drawBlocks fall back to 1 pixel.
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(0f);
		paint.setStyle(Paint.Style.FILL);

		this.center = new PointF();
	}


	/**
	 * 计算点坐标与圆心连线角度，在上为0度，下为180度，左为270度，右为90度，右上为90-三角形角度，右下为90+三角形角度，左上为270+三角形角度，左下为270-三角形角度
	 */
	private double calculateAngle(PointF first, PointF second) {
		if (second.x == first.x && second.y == first.y) {
			return 0;
		}

		if (second.x == first.x) {
			return second.y > first.y ? 180 : 0;
		}

		if (second.y == first.y) {
			return second.x > first.x ? 90 : 270;
		}

		// radio is |dy| / |dx|; a point 10 right of and 10 above the centre gives radio 1, atan 45
		// degrees, so 90 - 45 = 45.
		double radio = Math.abs(second.y - first.y) / Math.abs(second.x - first.x);
		if (second.y < first.y && second.x > first.x) {
			return 90 - atanToDegrees(radio);
		} else if (second.y > first.y && second.x > first.x) {
			return 90 + atanToDegrees(radio);
		} else if (second.y < first.y && second.x < first.x) {
			return 270 + atanToDegrees(radio);
		} else if (second.y > first.y && second.x < first.x) {
			return 270 - atanToDegrees(radio);
		}
		return 0;
	}


	private void drawChart(Canvas canvas) {
		// Layout is recomputed on every draw, so size, padding and gravity changes take effect
		// without a separate layout pass.
		updateLayout();

		// For a padded area of 200x120 the square is 120 wide and the outer radius 60.
		outterCircleRadius = contentRect.width() / 2;
		// Once a positive radius is derived it is kept, even if the view later changes size.
		if (innerCircleRadius <= 0 && innerCircleRadiusRatio > 0) {
			innerCircleRadius = (int) (outterCircleRadius * innerCircleRadiusRatio);
		}

		// Outer circle first, sectors over it, inner disc last so it covers the sector centres and
		// turns the pie into a ring.
		if (drawOutterCircle) {
			drawOutterCircle(canvas);
		}

		if (colorBlocks != null && !colorBlocks.isEmpty()) {
			drawBlocks(canvas);
		}

		if (innerCircleRadius > 0) {
			drawInnerCircle(canvas);
		}

	}


	/**
	 * 判断点击点是否在外圆内，但在内圆外
	 */
	private boolean isInRing(float x, float y) {
		PointF point = new PointF(x, y);
		// A distance equal to the outer radius counts as inside the ring, one equal to the inner
		// radius as outside.
		return isInCircle(center, outterCircleRadius, point) && !isInCircle(center, innerCircleRadius, point);
	}


	/**
	 * 判断点坐标是否在圆心确定的半径内
	 */
	private boolean isInCircle(PointF center, float radius, PointF second) {
		return radius >= Math.sqrt((center.x - second.x) * (center.x - second.x) + (center.y - second.y) * (center.y - second.y));
	}


	/**
	 * 将x正切值转换成度数(0~90)
	 */
	private double atanToDegrees(double i) {
		return Math.atan(i) * 180 / Math.PI;
	}


	private void updateLayout() {
		// E.g. a 300x200 area with no padding gives a 200x200 square that Gravity.CENTER places at
		// x 50 to 250.
		Rect rect = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		int radius = Math.min(rect.width(), rect.height()) / 2;
		Gravity.apply(gravity, radius * 2, radius * 2, rect, contentRect);

		center.x = contentRect.left + contentRect.width() / 2f;
		center.y = contentRect.top + contentRect.height() / 2f;
	}


	private void drawOutterCircle(Canvas canvas) {
		paint.setColor(outterCircleColor);
		PointF center = this.center;
		// The radius shrinks by the stroke width, at least 1 pixel, matching the inset drawBlocks
		// applies to the sectors.
		int strokeWidth = (int) (paint.getStrokeWidth() > 0 ? paint.getStrokeWidth() : 1);

		int radius = outterCircleRadius - strokeWidth;
		canvas.drawCircle(center.x, center.y, radius, paint);
	}


	/**
	 * 获取角度所在的色块
	 */
	private ColorBlock findBlockAt(double angle) {
		// Returns the first block in list order whose arc holds the angle; neighbours share a
		// boundary angle, so the boundary belongs to the earlier block.
		if (colorBlocks == null || colorBlocks.isEmpty()) {
			return null;
		}
		for (int i = 0; i < colorBlocks.size(); i++) {
			ColorBlock block = colorBlocks.get(i);
			if (block.containsAngle(angle)) {
				return block;
			}
		}
		return null;
	}


	/**
	 * 按各色块角度绘制扇形
	 */
	private void drawBlocks(Canvas canvas) {
		// Angles are recomputed from the current rotateAngle on every draw, which is how dragging
		// and the rotate animation become visible.
		if (!computeBlockAngles()) {
			return;
		}

		Rect rect = new Rect(contentRect);
		int strokeWidth = (int) (paint.getStrokeWidth() > 0 ? paint.getStrokeWidth() : 1);
		rect.inset(strokeWidth, strokeWidth);

		for (int i = 0; i < colorBlocks.size(); i++) {
			ColorBlock block = colorBlocks.get(i);
			paint.setColor(block.color);
			// drawArc measures clockwise from the positive x axis, the same frame as startAngle;
			// useCenter true closes each arc into a wedge.
			canvas.drawArc(new RectF(rect), (float) block.startAngle, (float) block.sweepAngle, true, paint);
		}
	}


	/**
	 * 计算各色块角度
	 */
	private boolean computeBlockAngles() {
		if (colorBlocks == null || colorBlocks.isEmpty()) {
			return false;
		}

		// Nothing is laid out when the list is empty or the values sum to zero or less, and
		// drawBlocks then draws nothing.
		double total = 0;
		for (int i = 0; i < colorBlocks.size(); i++) {
			total += colorBlocks.get(i).value;
		}

		if (total <= 0) {
			return false;
		}

		if (drawingBigOrder) {
			Collections.sort(colorBlocks, new Comparator<ColorBlock>() {
				private int compareValueDesc(ColorBlock c1, ColorBlock c2) {
					// 降序
					if (c1.value < c2.value) {
						return 1;
					} else if (c1.value > c2.value) {
						return -1;
					}
					return 0;
				}


				@Override
				public int compare(ColorBlock lhs, ColorBlock rhs) {
					return compareValueDesc(lhs, rhs);
				}
			});
		}

		ColorBlock left = colorBlocks.get(0);
		// The first block is centred on baseAngle plus rotateAngle: with values 1 and 3, baseAngle
		// 0 and no rotation it starts at 315 and sweeps 90, and the second starts at 45 and sweeps
		// 270.
		double start = normalizeAngle(baseAngle - 360d * (left.value / total) / 2d + rotateAngle);
		for (int i = 0; i < colorBlocks.size(); i++) {
			ColorBlock colorBlock = colorBlocks.get(i);
			double angle = 360d * (colorBlock.value / total);
			colorBlock.startAngle = start;
			// endAngle is folded into 0..360 but sweepAngle is not, so containsAngle has to handle
			// arcs that wrap past 360.
			colorBlock.endAngle = normalizeAngle(start + angle);
			colorBlock.sweepAngle = angle;

			start = colorBlock.endAngle;
		}

		return true;
	}


	/**
	 * 旋转到某一个角度
	 */
	private void rotateTo(double targetAngle) {
		if (!alignBaseAngle || animating) {
			return;
		}

		animating = true;
		// The offset is folded into -180..180 to turn the short way: a target of 350 with
		// baseAngle 0 gives -350, which becomes +10.
		double off = baseAngle - targetAngle;
		if (off > 180) {
			off = off - 360;
		} else if (off < -180) {
			off = off + 360;
		}
		double start = rotateAngle;
		// rotateAngle itself is never normalized and can grow past 360; computeBlockAngles
		// normalizes the resulting start angle.
		double end = start + off;
		RotateAnimator animator = new RotateAnimator(start, end);
		animator.start();
	}


	/**
	 * 画遮挡区域
	 */
	private void drawInnerCircle(Canvas canvas) {
		paint.setColor(innerCircleColor);
		PointF center = this.center;
		canvas.drawCircle(center.x, center.y, innerCircleRadius, paint);
	}


	private static double normalizeAngle(double a) {
		// Java's % keeps the sign of the dividend, so -30 % 360 is -30 and is shifted to 330.
		double newAngle = a % 360.0;
		if (newAngle < 0) {
			newAngle += 360.0;
		}
		return newAngle;
	}


	private int getDesiredHeight() {
		int desired = getPaddingTop() + getPaddingBottom() + minOutterCircleRadius * 2;
		return desired;
	}


	private int getDesiredWidth() {
		int desired = getPaddingLeft() + getPaddingRight() + minOutterCircleRadius * 2;
		return desired;
	}


	/**
	 * 重置表
	 */
	public void clearBlocks() {
		// Rotation is reset with the list so new blocks start with the first one centred on
		// baseAngle; no redraw is requested here.
		if (colorBlocks != null) {
			colorBlocks.clear();
		}
		this.touchAngle = 0;
		this.rotateAngle = 0;
	}


	/**
	 * Null blocks are ignored; no invalidate is issued, so callers redraw themselves.
	 */
	public void addColorBlock(ColorBlock block) {
		if (block == null) {
			return;
		}
		if (this.colorBlocks == null) {
			this.colorBlocks = new ArrayList<>();
		}
		this.colorBlocks.add(block);
	}


	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// The chart is drawn into a new ARGB_4444 bitmap the size of the view, which is copied
		// onto the real canvas and then recycled; a bitmap is allocated on every draw.
		Bitmap canvasBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
		drawChart(new Canvas(canvasBitmap));
		canvas.drawBitmap(canvasBitmap, 0, 0, null);
		canvasBitmap.recycle();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize keeps the desired size unless the parent's spec is EXACTLY, or AT_MOST and
		// smaller.
		setMeasuredDimension(resolveSize(getDesiredWidth(), widthMeasureSpec), resolveSize(getDesiredHeight(), heightMeasureSpec));
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While rotation is off, an animation runs or the view is disabled, events get the default
		// View handling.
		if (!rotatable || animating || !isEnabled()) {
			return super.onTouchEvent(event);
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				downX = event.getX();
				downY = event.getY();
				// A gesture counts only if it starts inside the ring; touchAngle keeps the start
				// angle so each move can add the change since the last one.
				pressed = isInRing(downX, downY);
				clickable = pressed;
				if (pressed) {
					touchAngle = (float) calculateAngle(center, new PointF(downX, downY));
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				setPressed(false);
				// Cancelled gestures and gestures that began outside the ring end without choosing
				// or snapping a block.
				if (!pressed || event.getAction() == MotionEvent.ACTION_CANCEL) {
					break;
				}

				double curSeekAngle = baseAngle;
				if (clickable) {
					performClick();
					if (isSoundEffectsEnabled()) {
						playSoundEffect(SoundEffectConstants.CLICK);
					}
					PointF actionPoint = new PointF(downX, downY);
					// Tapping straight below the centre gives 180 here, which becomes 90 in sector
					// angles, also straight down.
					float targetAngle = (float) calculateAngle(center, actionPoint);
					//减90度转换为绘制扇形所用的角度(0度在右侧)
					curSeekAngle = targetAngle - 90f;
				}

				ColorBlock colorBlock = findBlockAt(curSeekAngle);
				if (colorBlock != null) {
					// The listener is told of the block even when rotateTo returns early.
					rotateTo(colorBlock.getMiddleAngle());
				}

				if (colorBlockListener != null && colorBlock != null) {
					colorBlockListener.onColorBlockChanged(colorBlock);
				}
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				if (!pressed) {
					break;
				}
				float curX = event.getX(), curY = event.getY();
				// Distance is measured from the down point, so once the finger has gone past
				// touchSlop the gesture stays a drag.
				float dx = event.getX() - downX, dy = event.getY() - downY;
				long distance = Math.round(Math.sqrt(dx * dx + dy * dy));
				if (distance > touchSlop) {
					clickable = false;
					setPressed(false);
				}
				// Outside the ring rotation pauses; on return the angle change is taken from the
				// last point inside the ring.
				if (!isInRing(curX, curY)) {
					clickable = false;
					break;
				}

				PointF curPoint = new PointF(curX, curY);
				double curAngle = calculateAngle(center, curPoint);
				double diff = curAngle - touchAngle;
				// Clockwise finger motion raises the angle and so turns the sectors clockwise.
				rotateAngle += diff;
				touchAngle = curAngle;
				invalidate();

				// Angles are recomputed at once, before the next draw, so findBlockAt sees the new
				// rotation.
				computeBlockAngles();
				ColorBlock block = findBlockAt(baseAngle);
				if (colorBlockListener != null && block != null) {
					colorBlockListener.onColorBlockChanged(block);
				}
			}
		}
		return true;
	}


	/**
	 * @param alignBaseAngle 是否在滑动结束后，将选中的色块基准旋转到基准角度
	 */
	public void setAlignBaseAngle(boolean alignBaseAngle) {
		this.alignBaseAngle = alignBaseAngle;
	}


	/**
	 * @param baseAngle 基准角度(x正半轴为0度)
	 */
	public void setBaseAngle(double baseAngle) {
		// E.g. -90 is stored as 270, straight up in sector angles.
		this.baseAngle = normalizeAngle(baseAngle);
	}


	/**
	 * 会替换现有色块
	 */
	public void setColorBlocks(List<ColorBlock> colorBlocks) {
		// A null list is ignored; otherwise its contents are copied into the existing list and
		// rotation is left as it is.
		if (colorBlocks == null) {
			return;
		}
		if (this.colorBlocks == null) {
			this.colorBlocks = colorBlocks;
		} else {
			this.colorBlocks.clear();
			this.colorBlocks.addAll(colorBlocks);
		}
	}


	/**
	 * @param drawOutterCircle 是否绘制外圆
	 */
	public void setDrawOutterCircle(boolean drawOutterCircle) {
		this.drawOutterCircle = drawOutterCircle;
	}


	/**
	 * @param drawingBigOrder 是否按比例从大到小绘制，默认为false
	 */
	public void setDrawingBigOrder(boolean drawingBigOrder) {
		this.drawingBigOrder = drawingBigOrder;
	}


	/**
	 * @param gravity 默认Gravity.CENTER
	 */
	public void setGravity(int gravity) {
		this.gravity = gravity;
	}


	/**
	 * 内圆颜色
	 */
	public void setInnerCircleColor(int innerCircleColor) {
		this.innerCircleColor = innerCircleColor;
	}


	public void setInnerCircleRadius(int innerCircleRadius) {
		this.innerCircleRadius = innerCircleRadius;
	}


	/**
	 * 内半径与外半径比例
	 */
	public void setInnerCircleRadiusRatio(float innerCircleRadiusRatio) {
		// Accepts 0 through 1 inclusive; a ratio of 0 is stored but drawChart never derives an
		// inner radius from it.
		if (innerCircleRadiusRatio < 0.0 || innerCircleRadiusRatio > 1.0) {
			throw new IllegalArgumentException("ratio must > 0 && <1");
		}
		this.innerCircleRadiusRatio = innerCircleRadiusRatio;
	}


	public void setMinOutterCircleRadius(int minRadius) {
		// Compared with innerCircleRadius as it stands now, so a radius set later, or derived from
		// the ratio while drawing, is not checked.
		if (minRadius <= innerCircleRadius) {
			throw new IllegalArgumentException("minOutterCircleRadius must > innerCircleRadius");
		}

		this.minOutterCircleRadius = minRadius;
	}


	public void setOnColorBlockChangeListener(ColorBlockListener colorBlockListener) {
		this.colorBlockListener = colorBlockListener;
	}


	public void setOutterCircleColor(int outterCircleColor) {
		this.outterCircleColor = outterCircleColor;
	}


	/**
	 * @param rotatable 是否支持按手势旋转圆形
	 */
	public void setRotatable(boolean rotatable) {
		this.rotatable = rotatable;
	}

	public static interface ColorBlockListener {
		public void onColorBlockChanged(ColorBlock activeBlock);
	}

	/**
	 * color and value are fixed at creation; the angle fields are written by computeBlockAngles
	 * and mean nothing before the first layout.
	 */
	public static class ColorBlock {

		public final int color;
		public final double value;
		public Object tag;
		private double startAngle;
		private double endAngle;
		private double sweepAngle;


		public ColorBlock(int color, double value, Object tag) {
			this.color = color;
			this.value = value;
			this.tag = tag;
		}


		private double getMiddleAngle() {
			// Start 315 with sweep 90 gives 360, folded to 0.
			return normalizeAngle(startAngle + sweepAngle / 2.0);
		}


		private boolean containsAngle(double angle) {
			// When endAngle is below startAngle the arc wraps past 360: start 315 and end 45 hold
			// 350 and 10 but not 180; the negative-sweep branches cover blocks with negative
			// values.
			angle = normalizeAngle(angle);
			if (startAngle <= endAngle) {
				if (sweepAngle >= 0) {
					return angle >= startAngle && angle <= endAngle;
				} else {
					return angle > endAngle || angle < startAngle;
				}
			} else {
				if (sweepAngle >= 0) {
					return angle >= startAngle || angle <= endAngle;
				} else {
					return angle > endAngle && angle < startAngle;
				}
			}
		}
	}

	/**
	 * Animates the view's rotateAngle from start to end with an accelerating curve and the default
	 * duration; the Property ignores its target object, reads and writes the outer field and
	 * redraws on each frame.
	 */
	private class RotateAnimator implements Animator.AnimatorListener {
		private double startAngle;
		private double endAngle;
		private ObjectAnimator animator;


		public RotateAnimator(double startAngle, double endAngle) {
			this.startAngle = startAngle;
			this.endAngle = endAngle;
		}


		public void start() {
			animator = ObjectAnimator.ofFloat(this, new Property<RotateAnimator, Float>(Float.class, "rotateAngle") {
				@Override
				public Float get(RotateAnimator object) {
					return (float) rotateAngle;
				}

				@Override
				public void set(RotateAnimator object, Float value) {
					rotateAngle = value;
					invalidate();
				}
			}, (float) startAngle, (float) endAngle);
			animator.setInterpolator(new AccelerateInterpolator());
			animator.addListener(this);
			animator.start();
		}


		@Override
		public void onAnimationStart(Animator arg0) {
		}


		@Override
		public void onAnimationRepeat(Animator arg0) {
		}


		@Override
		public void onAnimationEnd(Animator arg0) {
			// animating is cleared on both end and cancel so touches are accepted again.
			animating = false;
			if (animator == null) {
				return;
			}

			animator.cancel();
			animator = null;
		}


		@Override
		public void onAnimationCancel(Animator arg0) {
			animating = false;
		}

	}

}
