/*
 * Titled confirm dialog with a message and cancel and done text buttons; callers set the message
 * and attach their own actions.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.buxiang.jizhang.R;

/**
 * 确认对话框
 */
public class ConfirmDialog extends TitleDialog {
    private TextView messageTv;
    private TextView cancelTv;
    private TextView doneTv;

    public ConfirmDialog(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.app_confirm_dialog);

        messageTv = (TextView) findViewById(R.id.message_tv);
        cancelTv = (TextView) findViewById(R.id.cancel_tv);
        doneTv = (TextView) findViewById(R.id.done_tv);

        // The default cancel action only dismisses. setCancelButton replaces this listener, so a
        // custom cancel listener must dismiss the dialog itself if needed.
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The back key can cancel the dialog, but a tap outside it cannot.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    /**
     * 返回确定按钮
     */
    public TextView initView() {
        // No view is created here; callers get the same done button that the setDoneButton
        // overloads configure.
        return doneTv;
    }

    public void setMessage(int resId) {
        messageTv.setText(resId);
    }

    public void setMessage(CharSequence message) {
        messageTv.setText(message);
    }

    /**
     * 设置确定按钮上的文字和点击事件
     */
    public void setDoneButton(CharSequence text,
                              View.OnClickListener listener) {
        // The done button has no listener until one of the setDoneButton overloads is called, so a
        // tap does nothing before then.
        doneTv.setText(text);
        doneTv.setOnClickListener(listener);
    }
    
    /**
     * 设置取消按钮上的文本和点击事件
     */
    public void setCancelButton(int resId, View.OnClickListener listener) {
    	cancelTv.setText(resId);
    	cancelTv.setOnClickListener(listener);
    }
    
    /**
     * 设置取消按钮上的文本
     */
    public void setCancelText(int resId) {
    	cancelTv.setText(resId);
    }
    /**
     * 设置取消按钮上的文本
     */
    public void setCancelText(CharSequence text) {
    	cancelTv.setText(text);
    }
    
    /**
     * 设置确定按钮上的文字和点击事件
     */
    public void setDoneButton(int resId, View.OnClickListener listener) {
    	doneTv.setText(resId);
    	doneTv.setOnClickListener(listener);
    }
}
