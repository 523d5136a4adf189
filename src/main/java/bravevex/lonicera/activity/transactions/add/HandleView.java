/*
 * A rounded label chip that hides itself when tapped and reports that through
 * OnHandleHideListener. The constructor inflates the chip layout into this view and gives the text
 * view a filled background with 8dp rounded corners. The text view and listener fields are
 * protected so subclasses can reach them.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.lonicera.util2.DensityUtils;

public class HandleView extends LinearLayout {

    protected TextView handleTv;
    protected OnHandleHideListener hideListener;

    public HandleView(Context context) {
        this(context, null);
    }

    public HandleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.transaction_add_handle, this, true);
        initViews();
    }

    private void initViews() {
        handleTv = (TextView) findViewById(R.id.handle_tv);

        handleTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding happens before the listener runs, so the listener sees the view already
                // GONE and can decide whether to remove it or show it again.
                setVisibility(GONE);
                if (hideListener != null) {
                    hideListener.onHide(HandleView.this);
                }
            }
        });

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(DensityUtils.dpToPx(getContext(), 8.0F));
        shape.setColor(getResources().getColor(R.color.skin_hint_background));
        ViewCompat.setBackground(handleTv, shape);
    }

    public void setHandleText(int handleResId) {
        handleTv.setText(handleResId);
    }

    public void setHandleText(String handleText) {
        handleTv.setText(handleText);
    }

    public void setOnHandleHideListener(OnHandleHideListener listener) {
        this.hideListener = listener;
    }

    public interface OnHandleHideListener {
        void onHide(HandleView handleView);
    }

}
