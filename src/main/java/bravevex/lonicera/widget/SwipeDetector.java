/*
 * Turns touch events into left and right swipe callbacks. The owner forwards each MotionEvent to
 * handleTouchEvent, which feeds a GestureDetectorCompat whose listener reacts only to flings. A
 * fling counts when its horizontal travel between the first and last events exceeds 16dp. The
 * direction of that travel picks left or right, and vertical movement and velocity are ignored.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;

import bravevex.lonicera.util2.DensityUtils;

public class SwipeDetector {
	private GestureDetectorCompat gestureDetector;

	public interface OnSwipeListener {
		void onSwipeRight();

		void onSwipeLeft();
	}

	private static class GestureListener implements GestureDetector.OnGestureListener {
		private final float threshold;
		private OnSwipeListener listener;

		private GestureListener(Context context, OnSwipeListener listener) {
			this.threshold = DensityUtils.dpToPx(context, 16.0F);
			this.listener = listener;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Because this returns false, handleTouchEvent returns false for the down event. A
			// caller that returns that value from a view's onTouchEvent therefore receives no
			// later events of that gesture.
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// With no listener, every fling is reported as unhandled.
			if (listener == null) {
				return false;
			}

			// For example, if the threshold is 40px, a fling from x=300 to x=250 travels 50px left
			// and calls onSwipeLeft, while a fling from 300 to 270 triggers neither branch.
			if (e1.getX() - e2.getX() > threshold) {
				listener.onSwipeLeft();
				return true;
			}
			if (e2.getX() - e1.getX() > threshold) {
				listener.onSwipeRight();
				return true;
			}
			return false;
		}
	}

	public SwipeDetector(Context context, OnSwipeListener listener) {
		gestureDetector = new GestureDetectorCompat(context, new GestureListener(context, listener));
	}

	public boolean handleTouchEvent(MotionEvent e) {
		return gestureDetector.onTouchEvent(e);
	}
}
