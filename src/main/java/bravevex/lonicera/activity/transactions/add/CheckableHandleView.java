/*
 * A rounded, tappable chip holding a label and a check icon that toggles a boolean state. A tap on
 * the chip flips the state, redraws the icon and notifies OnCheckedChangeListener on every tap.
 * setChecked redraws too, but notifies only when the value actually changes. The state starts
 * unchecked, and the matching icon is set during construction.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.lonicera.util2.DensityUtils;

public class CheckableHandleView extends LinearLayout {

    /**
     * Starts false; updateCheckImage runs after each change, so the icon follows this value.
     */
    private boolean checked;
    private OnCheckedChangeListener checkedChangeListener;
    private LinearLayout handleLl;
    private TextView handleTv;
    private ImageView checkIv;

    public CheckableHandleView(Context context) {
        this(context, null);
    }

    public CheckableHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.transaction_add_handle_checkable, this, true);
        initViews();
    }

    private void initViews() {
        handleLl = (LinearLayout) findViewById(R.id.handle_ll);
        checkIv = (ImageView) findViewById(R.id.check_iv);
        checkIv.setColorFilter(getContext().getResources().getColor(R.color.skin_hint_foreground));
        handleTv = (TextView) findViewById(R.id.handle_tv);

        handleLl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = !checked;
                updateCheckImage();
                if (checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(CheckableHandleView.this, checked);
                }
            }
        });

        // A filled shape with 8dp rounded corners, built in code, serves as the chip background.
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(DensityUtils.dpToPx(getContext(), 8.0F));
        shape.setColor(getResources().getColor(R.color.skin_hint_background));
        ViewCompat.setBackground(handleLl, shape);

        updateCheckImage();
    }

    private void updateCheckImage() {
        checkIv.setImageResource(checked ? R.drawable.ic_checked : R.drawable.ic_unchecked);
    }

    public void setChecked(boolean checked) {
        // changed holds the previous state. Comparing it with the new value means setChecked(true)
        // on an already checked view redraws the icon but does not notify.
        boolean changed = this.checked;
        this.checked = checked;
        updateCheckImage();
        if (checkedChangeListener != null && changed != checked) {
            checkedChangeListener.onCheckedChanged(this, checked);
        }
    }

    public void setHandleText(int handleResId) {
        this.handleTv.setText(handleResId);
    }

    public void setHandleText(String handleText) {
        this.handleTv.setText(handleText);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckableHandleView view, boolean checked);
    }
}
