/*
 * Dialog whose one-argument constructor applies the app_dialog_base style; the other constructor
 * takes any theme.
 */
package bravevex.lonicera.widget;

import android.app.Dialog;
import android.content.Context;

import com.buxiang.jizhang.R;

public class ThemedDialog extends Dialog {
	public ThemedDialog(Context context) {
		this(context, R.style.app_dialog_base);
	}

	public ThemedDialog(Context context, int theme) {
		super(context, theme);
	}
}
