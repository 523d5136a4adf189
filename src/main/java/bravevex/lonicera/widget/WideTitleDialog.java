/*
 * Provides a title-and-content frame built from app_title_dialog_wide, with no action-button API.
 * The constructor installs the frame through the base setContentView. After that, every
 * setContentView variant replaces only the child of content_ll, so subclasses can call
 * setContentView from their own constructors, and setTitle writes to title_tv.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

public class WideTitleDialog extends ThemedDialog {

    private TextView titleView;
    private FrameLayout contentLayout;
    private LinearLayout expandActionLayout;

    public WideTitleDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        super.setContentView(R.layout.app_title_dialog_wide);
        titleView = (TextView) findViewById(R.id.title_tv);
        contentLayout = (FrameLayout) findViewById(R.id.content_ll);
        expandActionLayout = (LinearLayout) findViewById(R.id.expand_action_ll);
    }

    @Override
    public void setContentView(int layoutResID) {
        contentLayout.removeAllViews();
        contentLayout.addView(LayoutInflater.from(getContext()).inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        contentLayout.removeAllViews();
        contentLayout.addView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        contentLayout.removeAllViews();
        contentLayout.addView(view, params);
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

}
