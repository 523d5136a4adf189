/*
 * Builds a confirmation dialog from a fixed layout with a message, a cancel button that dismisses
 * it, and a done button whose text and click action the caller supplies. The constructor inflates
 * and wires every view, so each setter may be called right after construction. The done button has
 * no listener until one is set and does not dismiss on its own, so a caller's listener must call
 * dismiss if the dialog should close.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.buxiang.jizhang.R;

public class ConfirmDialog2 extends ThemedDialog {

	private TextView messageView;

	private TextView cancelView;

	private TextView doneView;

	public ConfirmDialog2(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		setContentView(R.layout.app_no_title_confirm_dialog);

		messageView = findViewById(R.id.message_tv);
		cancelView = findViewById(R.id.cancel_tv);
		doneView = findViewById(R.id.done_tv);

		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ConfirmDialog2.this.dismiss();
			}
		});

		// The back key closes the dialog, but a tap outside it does not.
		setCancelable(true);
		setCanceledOnTouchOutside(false);
	}

	public void setMessage(int msgId) {
		messageView.setText(msgId);
	}

	/**
	 * A view holds only one click listener, so this replaces any listener set earlier through
	 * either setDoneButton overload or setDoneListener.
	 */
	public void setDoneButton(int buttonTextId, View.OnClickListener listener) {
		this.doneView.setText(buttonTextId);
		this.doneView.setOnClickListener(listener);
	}

	public void setDoneListener(View.OnClickListener listener) {
		this.doneView.setOnClickListener(listener);
	}

	public void setMessage(CharSequence msg) {
		messageView.setText(msg);
	}

	public void setDoneButton(CharSequence buttonTextId, View.OnClickListener listener) {
		this.doneView.setText(buttonTextId);
		this.doneView.setOnClickListener(listener);
	}

	public void setDoneTextColor(int color) {
		this.doneView.setTextColor(color);
	}
	
	public void setCancelText(CharSequence text) {
		this.cancelView.setText(text);
	}

	public void setDoneText(int text) {
		doneView.setText(text);
	}

}
