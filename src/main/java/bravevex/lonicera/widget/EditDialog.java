/*
 * Shows a single text field and a done button inside a titled dialog, and asks the window to keep
 * the soft keyboard visible. Callers fill the field through setters and read the trimmed input
 * with getText, usually from inside the done listener. A caller-supplied Serializable tag is
 * written to the saved-state bundle and read back on restore only when no tag is already set.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.Serializable;

import bravevex.lonicera.util2.KeyboardUtils;

public class EditDialog extends TitleDialog {

	private Serializable tag;

	private EditText editText;

	private TextView doneView;

	private boolean singleLine;

	public EditDialog(Context context) {
		// Defaults to a multi-line field.
		this(context, false);
	}

	public EditDialog(Context context, boolean singleLine) {
		super(context);
		this.singleLine = singleLine;
		// singleLine must be assigned before initView5 runs, because initView5 applies it to the
		// field.
		initView5();
	}

	private void initView5() {
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		setContentView(R.layout.app_edit_dialog);

		// SOFT_INPUT_STATE_ALWAYS_VISIBLE asks for the keyboard to be shown whenever this window
		// gains focus.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		editText = findViewById(R.id.content_et);
		editText.setSingleLine(singleLine);
		doneView = findViewById(R.id.done_tv);
	}

	/**
	 * This only hides the keyboard for the field; it creates and finds no views.
	 */
	public void initView() {
		KeyboardUtils.hideKeyboard(editText);
	}

	public void setCursorPosition(int index) {
		// setSelection throws for an index past the current text, such as 10 when the text has 5
		// characters. The exception is printed, and the cursor stays where it was.
		try {
			this.editText.setSelection(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setDoneButton(int buttonTextId, View.OnClickListener listener) {
		this.doneView.setText(buttonTextId);
		this.doneView.setOnClickListener(listener);
	}

	public void setTag(Serializable tag) {
		this.tag = tag;
	}

	public void setText(CharSequence text) {
		this.editText.setText(text);
	}

	public void setSelectAllOnFocus(boolean selectAll) {
		this.editText.setSelectAllOnFocus(selectAll);
	}

	public void setFilters(InputFilter[] filters) {
		this.editText.setFilters(filters);
	}

	/**
	 * Leading and trailing whitespace is stripped, so input made only of spaces returns an empty
	 * string.
	 */
	public String getText() {
		return editText.getText().toString().trim();
	}

	public void setHint(int hintId) {
		editText.setHint(hintId);
	}

	public EditText getEditText() {
		return editText;
	}

	public TextView getDoneView() {
		return doneView;
	}

	public Serializable getTag() {
		return this.tag;
	}

	@Override
	public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// A tag set before restore takes priority over the saved one.
		if (tag == null) {
			tag = savedInstanceState.getSerializable("tag");
		}
	}

	@Override
	@NonNull
	public Bundle onSaveInstanceState() {
		Bundle bundle = super.onSaveInstanceState();
		// A null tag writes no "tag" key, so on restore getSerializable finds nothing and the tag
		// stays null.
		if (tag != null) {
			bundle.putSerializable("tag", tag);
		}
		return bundle;
	}

}
