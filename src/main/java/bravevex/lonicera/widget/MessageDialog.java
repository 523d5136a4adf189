/*
 * Shows a notice dialog with one message and a single button that dismisses it. The message is set
 * from a string resource after construction.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.buxiang.jizhang.R;

public class MessageDialog extends ThemedDialog {

	private TextView messageView;

	private TextView okView;

	public MessageDialog(Context context) {
		super(context);
		initView();
	}
	
	private void initView() {
		setContentView(R.layout.app_message_dialog);
		messageView = findViewById(R.id.message_tv);
		okView = findViewById(R.id.ok_tv);
		
		okView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageDialog.this.dismiss();
			}
		});
		
	}
	
	public void setMessage(int msgId) {
		messageView.setText(msgId);
	}

}
