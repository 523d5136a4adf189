/*
 * Shows a cancelable wait dialog built from app_wait_dialog in the app_dialog_base_light style;
 * the back key dismisses it, but a touch outside does not.
 */
package bravevex.lonicera.widget;

import android.content.Context;

import com.buxiang.jizhang.R;

public class WaitDialog extends ThemedDialog {

    public WaitDialog(Context context) {
        super(context, R.style.app_dialog_base_light);
        initView();
    }

    private void initView() {
        super.setContentView(R.layout.app_wait_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

}
