/*
 * Shows a dialog listing account types, by default every value of AccountType, each with an icon,
 * name and note. A tap passes the type to the listener and then closes the dialog, but only when a
 * listener is set. Rows for credit and payable types get a red icon circle; all others get a green
 * one.
 */
package bravevex.lonicera.activity.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.Arrays;
import java.util.List;

import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.widget.WideTitleDialog;

/**
 * 账户类型选择对话框
 */
public class AccountTypeDialog extends WideTitleDialog {

    /**
     * The rows shown, in list order; the adapter reads this directly.
     */
    protected List<AccountType> types;
    private ListView listView;
    private BaseAdapter adapter;
    private OnTypeSelectListener listener;

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public AccountTypeDialog(Context context) {
        super(context);
        // Arrays.asList returns a fixed-size list backed by the enum's values array, in
        // declaration order.
        types = Arrays.asList(AccountType.values());
        initView();
    }

    public AccountTypeDialog(Context context, List<AccountType> types) {
        super(context);
        // The caller's list is used as given; its order and contents decide the rows.
        this.types = types;
        initView();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        setContentView(R.layout.app_list_dialog);
        setTitle(R.string.account_select_type);
        listView = (ListView) findViewById(R.id.list_dialog_lv);
        adapter = new TypeAdapter();
        listView.setAdapter(adapter);
    }

    public void setListener(OnTypeSelectListener listener) {
        this.listener = listener;
    }

    public interface OnTypeSelectListener {
        void onTypeSelected(AccountType accountType);
    }

    private class TypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public Object getItem(int position) {
            return types.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the row position.
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.account_type_dialog_list_item, null);
            }

            final AccountType type = types.get(i);

            ImageView iconIv = (ImageView) view.findViewById(R.id.icon_iv);
            // The icon is tinted white so it shows on the colored circle behind it.
            iconIv.setColorFilter(getContext().getResources().getColor(R.color.white));

            TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
            TextView noteTv = (TextView) view.findViewById(R.id.note_tv);

            iconIv.setImageResource(type.getIconResId());
            // Only CREDIT and PAYABLE get the red circle.
            if (type == AccountType.CREDIT || type == AccountType.PAYABLE) {
                iconIv.setBackgroundResource(R.drawable.app_shape_circle_red);
            } else {
                iconIv.setBackgroundResource(R.drawable.app_shape_circle_green);
            }
            nameTv.setText(type.getName(getContext()));
            noteTv.setText(type.getNote(getContext()));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a listener, a tap does nothing and the dialog stays open.
                    if (listener != null) {
                        listener.onTypeSelected(type);
                        AccountTypeDialog.this.dismiss();
                    }
                }
            });

            return view;
        }
    }

}
