/*
 * Wraps dialog content in a fixed frame made of a title bar, a content area and a row of optional
 * action buttons. The constructor installs app_title_dialog through the base class's
 * setContentView. After that, the overridden setContentView variants swap only what sits in
 * content_ll, and both setTitle variants write to title_tv. addExpandAction appends a styled,
 * clickable TextView to the action row and shows the row, while hideExpandActions hides the whole
 * row but keeps its buttons.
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

import bravevex.lonicera.util2.DensityUtils;

public class TitleDialog extends ThemedDialog {

    private LinearLayout titleLayout;
    private TextView titleView;
    private FrameLayout contentLayout;
    private LinearLayout expandActionLayout;

    public TitleDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        // super is required here, because the overrides below write into contentLayout, which is
        // still null at this point.
        super.setContentView(R.layout.app_title_dialog);
        titleLayout = (LinearLayout) findViewById(R.id.title_ll);
        titleView = (TextView) findViewById(R.id.title_tv);
        contentLayout = (FrameLayout) findViewById(R.id.content_ll);
        expandActionLayout = (LinearLayout) findViewById(R.id.expand_action_ll);
    }

    public TextView addExpandAction(final String text, final int textColor, final int background, final View.OnClickListener listener) {
        // isShown is also false while the dialog itself is off screen, and then the row is simply
        // made visible. A row hidden by hideExpandActions reappears, with all its earlier buttons,
        // when another button is added.
        if (!expandActionLayout.isShown()) {
            expandActionLayout.setVisibility(View.VISIBLE);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView actionVew = new TextView(getContext());
        actionVew.setOnClickListener(listener);
        actionVew.setText(text);
        actionVew.setTextSize(16);
        actionVew.setTextColor(textColor);
        // Padding is 16 on the left and right and 10 on the top and bottom, each value passed
        // through DensityUtils.dpToPx.
        actionVew.setPadding(DensityUtils.dpToPx(getContext(), 16), DensityUtils.dpToPx(getContext(), 10), DensityUtils.dpToPx(getContext(), 16), DensityUtils.dpToPx(getContext(), 10));
        actionVew.setBackgroundResource(background);
        expandActionLayout.addView(actionVew, params);
        return actionVew;
    }

    public TextView addDefaultExpandAction(final String text, final View.OnClickListener listener) {
        return addExpandAction(text,
                getContext().getResources().getColor(R.color.skin_content_foreground),
                R.drawable.skin_content_foreground_secondary_background_round_transparent_selector,
                listener);
    }

    public void hideExpandActions() {
        expandActionLayout.setVisibility(View.GONE);
    }

    @Override
    public void setContentView(int layoutResID) {
        contentLayout.removeAllViews();
        // The layout is inflated with no parent, so its root params from XML are dropped and the
        // child gets the FrameLayout's default params.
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
