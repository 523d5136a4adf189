/*
 * A titled confirm dialog with a message, cancel and done buttons, and a check image the user can
 * toggle. After construction the caller sets the message, the done text and listener, and the
 * check label, then reads isChecked, typically from the done listener. The checked flag and the
 * check drawable are kept in step by the toggle click and by setChecked.
 */
package bravevex.lonicera.activity.repayment;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.lonicera.widget.TitleDialog;

/**
 * @Description 带确定、checkBox的取消对话框
 */
public class ConfirmCheckDialog extends TitleDialog {
    private TextView messageView;
    private TextView cancelView;
    private TextView doneView;
    private ImageView checkView;
    private TextView checkTextView;

    private boolean checked = false;

    public ConfirmCheckDialog(Context context) {
        super(context);
        setupViews();
    }

    private void setupViews() {
        setContentView(R.layout.app_confirm_with_check_dialog);

        messageView = (TextView) findViewById(R.id.message_tv);
        cancelView = (TextView) findViewById(R.id.cancel_tv);
        doneView = (TextView) findViewById(R.id.done_tv);
        checkView = (ImageView) findViewById(R.id.check_iv);
        checkTextView = (TextView) findViewById(R.id.check_tv);

        // Tints the check image with the skin's secondary foreground color.
        checkView.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground_secondary));

        checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag and swaps the drawable: the _015 image means checked, the _000
                // image means unchecked.
                checked = !checked;
                if (checked) {
                    checkView.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_015);
                } else {
                    checkView.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_000);
                }
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; done does nothing until setDoneButton attaches a
                // listener.
                ConfirmCheckDialog.this.dismiss();
            }
        });

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Draws the initial state from the field, which starts false, so the box first shows
        // unchecked.
        if (checked) {
            checkView.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_015);
        } else {
            checkView.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_000);
        }
    }

    public void setMessage(int msgResId) {
        messageView.setText(msgResId);
    }

    public void setDoneButton(int textResId, View.OnClickListener listener) {
        doneView.setText(textResId);
        doneView.setOnClickListener(listener);
    }

    public void setChecked(boolean checked) {
        // The image is redrawn only when the value actually changes.
        if (this.checked != checked) {
            this.checked = checked;
            if (this.checked) {
                checkView.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_015);
            } else {
                checkView.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_000);
            }
        }
    }

    public boolean isChecked() {
        return this.checked;
    }

    /**
     * Exposes the done button so callers can adjust it beyond setDoneButton.
     */
    public TextView getDoneView() {
        return doneView;
    }

    public void setCheckText(int checkTxtResId) {
        checkTextView.setText(checkTxtResId);
    }
}
