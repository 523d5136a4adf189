package bravevex.lonicera.widget.photoview;

import android.view.View;

/**
 * Called with the tap position, in view coordinates, when a PhotoView is tapped once.
 */
public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
