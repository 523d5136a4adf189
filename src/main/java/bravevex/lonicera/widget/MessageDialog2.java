/*
 * Shows a titled dialog with one message and an OK button that only dismisses it. The message is
 * set from a string resource through setMessage, and the layout sits inside TitleDialog's content
 * area.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.buxiang.jizhang.R;

public class MessageDialog2 extends TitleDialog {

    private TextView messageView;
    private TextView okView;

    public MessageDialog2(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setContentView(R.layout.app_title_message_dialog);
        messageView = (TextView) findViewById(R.id.message_tv);
        okView = (TextView) findViewById(R.id.ok_tv);

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog2.this.dismiss();
            }
        });
    }

    public void setMessage(int messageId) {
        messageView.setText(messageId);
    }

}
