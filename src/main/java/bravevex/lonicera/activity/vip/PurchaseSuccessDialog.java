/*
 * Shows a themed dialog confirming that a purchase succeeded. The constructor inflates the layout,
 * binds the message, icon and confirm views, tints the icon green, and makes tapping the confirm
 * text close the dialog.
 */
package bravevex.lonicera.activity.vip;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.lonicera.widget.ThemedDialog;

/**
 * 购买成功提示对话框
 */
public class PurchaseSuccessDialog extends ThemedDialog {
    /**
     * 显示的消息内容
     */
    private TextView messageView;
    /**
     * 显示图标
     */
    private ImageView iconView;
    /**
     * 确认按钮
     */
    private TextView okView;

    /**
     * 构造函数
     */
    public PurchaseSuccessDialog(Context context) {
        super(context);
        setupViews();
    }

    /**
     * 初始化窗口元素
     */
    private void setupViews() {
        setContentView(R.layout.vip_purchase_success_dialog);
        messageView = findViewById(R.id.message_tv);
        iconView = findViewById(R.id.icon_iv);
        // The icon is recolored through a color filter, so the image shows in the green resource
        // color whatever its own colors are.
        iconView.setColorFilter(getContext().getResources().getColor(R.color.green));
        okView = findViewById(R.id.ok_tv);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
