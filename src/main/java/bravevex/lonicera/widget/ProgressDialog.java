/*
 * Shows a progress dialog with a message that can be set from a resource or from plain text. The
 * back key closes it, but a tap outside does not.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.widget.TextView;

import com.buxiang.jizhang.R;

public class ProgressDialog extends ThemedDialog {

	private TextView messageView;

	public ProgressDialog(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		super.setContentView(R.layout.app_progress_dialog);

		messageView = findViewById(R.id.message_tv);

		setCancelable(true);
		setCanceledOnTouchOutside(false);
	}

	public void setMessage(int msgId) {
		messageView.setText(msgId);
	}

	public void setMessage(CharSequence text) {
		messageView.setText(text);
	}

}
