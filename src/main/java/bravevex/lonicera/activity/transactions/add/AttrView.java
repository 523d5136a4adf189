/*
 * A form row showing a label and a value, where the value lives either in a read-only TextView or
 * an EditText, depending on the editable flag. The constructor inflates the row layout into this
 * view, then wires the close icon and a text watcher on the EditText. Callers should call
 * setEditable before the setters that branch on that flag (hint, value, text size, single line,
 * color), because those touch only the widget that is current at call time. Tapping the close icon
 * hides the row and reports it through OnAttrHideListener. Edits in the EditText are reported,
 * trimmed, through OnValueChangedListener.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.ViewUtils;

public class AttrView extends LinearLayout {

    private View divider;
    private TextView nameTv;
    private TextView valueTv;
    private EditText valueEt;
    private ImageView closeIv;
    private LinearLayout contentLl;

    /**
     * Chooses which of valueTv and valueEt is shown and which one the value setters and getValue
     * act on. It is false until setEditable is called.
     */
    private boolean editable = false;

    private View.OnClickListener attrClickListener;
    private OnValueChangedListener valueChangedListener;
    private OnAttrHideListener attrHideListener;

    public AttrView(Context context) {
        this(context, null);
    }

    public AttrView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttrView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the parent with attachToRoot true makes the inflated children direct
        // content of this LinearLayout, so initViews can find them with findViewById.
        inflater.inflate(R.layout.transaction_add_attr, this, true);
        initViews();
    }

    private void initViews() {
        divider = findViewById(R.id.divider);
        nameTv = (TextView) findViewById(R.id.name_tv);
        valueTv = (TextView) findViewById(R.id.value_tv);
        valueEt = (EditText) findViewById(R.id.value_et);
        closeIv = (ImageView) findViewById(R.id.close_iv);
        contentLl = (LinearLayout) findViewById(R.id.content_ll);

        closeIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row hides itself first, so the hide listener sees it already GONE; anything
                // beyond hiding is left to the listener.
                setVisibility(GONE);
                if (attrHideListener != null) {
                    attrHideListener.onHide(AttrView.this);
                }
            }
        });
        closeIv.setColorFilter(getContext().getResources().getColor(R.color.skin_hint_foreground));

        valueEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This fires on every change to valueEt's text, including text set in code, and
                // setValueSilent suppresses it by clearing the listener around the call. The value
                // is trimmed, so " 12 " reaches the listener as "12".
                if (valueChangedListener != null) {
                    valueChangedListener.onValueChanged(s.toString().trim());
                }
            }
        });
    }

    public View.OnClickListener getAttrClickListener() {
        return this.attrClickListener;
    }

    public String getValue() {
        // Reads from whichever widget the editable flag selects, so after the mode flips, the
        // other widget's text is ignored.
        String value = editable ? valueEt.getText().toString() : valueTv.getText().toString();
        return value.trim();
    }

    public void setDivider(boolean show) {
        divider.setVisibility(show ? VISIBLE : GONE);
    }

    public void setDividerHeight(int height) {
        // The cast requires the divider's parent in the inflated layout to use LinearLayout
        // params.
        LinearLayout.LayoutParams params = (LayoutParams) divider.getLayoutParams();
        params.height = height;
        divider.setLayoutParams(params);
    }

    public void setEditImeOptions(int editImeOptions) {
        valueEt.setImeOptions(editImeOptions);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        if (this.editable) {
            valueEt.setVisibility(VISIBLE);
            valueTv.setVisibility(GONE);
            // In edit mode, a tap anywhere on the content area focuses the EditText, then forwards
            // to attrClickListener. That field is read at click time, so a listener set later
            // through setOnAttrClickListener still takes effect.
            contentLl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is shown only when the field did not already have focus and
                    // requestFocus succeeded.
                    if (!valueEt.hasFocus()) {
                        if (valueEt.requestFocus()) {
                            KeyboardUtils.showKeyboard(valueEt);
                        }
                    }
                    if (attrClickListener != null) {
                        attrClickListener.onClick(contentLl);
                    }

                }
            });
        } else {
            valueTv.setVisibility(VISIBLE);
            valueEt.setVisibility(GONE);
            // Clears any tag on the content area and installs the current attrClickListener
            // directly, which may be null, replacing the edit-mode handler.
            contentLl.setTag(null);
            contentLl.setOnClickListener(attrClickListener);
        }
    }

    public void setFilters(InputFilter[] filters) {
        valueEt.setFilters(filters);
    }

    public void setFixed(boolean fixed) {
        closeIv.setVisibility(fixed ? GONE : VISIBLE);
    }

    public void setHint(int hintResId) {
        if (editable) {
            valueEt.setHint(hintResId);
        } else {
            valueTv.setHint(hintResId);
        }
    }

    public void setHint(String hint) {
        if (editable) {
            valueEt.setHint(hint);
        } else {
            valueTv.setHint(hint);
        }
    }

    public void setName(int nameResId) {
        nameTv.setText(nameResId);
    }

    public void setName(String name) {
        nameTv.setText(name);
    }

    public void setOnAttrClickListener(View.OnClickListener attrClickListener) {
        this.attrClickListener = attrClickListener;
        // In edit mode, the handler installed by setEditable already reads this field, so only
        // read-only mode needs the listener installed directly.
        if (!editable) {
            contentLl.setOnClickListener(attrClickListener);
        }
    }

    public void setOnAttrHideListener(OnAttrHideListener listener) {
        this.attrHideListener = listener;
    }

    public void setOnEditFocusChangeListener(OnFocusChangeListener listener) {
        valueEt.setOnFocusChangeListener(listener);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        valueEt.setOnEditorActionListener(listener);
    }

    public void setOnValueChangedListener(OnValueChangedListener valueChangedListener) {
        this.valueChangedListener = valueChangedListener;
    }

    /**
     * Outstanding mode hides the label and enlarges the value to 34sp; otherwise the label returns
     * and the value uses 16sp. The one-argument setTextSize takes sp units.
     */
    public void setOutstanding(boolean outstanding) {
        if (outstanding) {
            nameTv.setVisibility(GONE);
            if (editable) {
                valueEt.setTextSize(34);
            } else {
                valueTv.setTextSize(34);
            }
        } else {
            nameTv.setVisibility(VISIBLE);
            if (editable) {
                valueEt.setTextSize(16);
            } else {
                valueTv.setTextSize(16);
            }
        }
    }

    public void setSingleLine(boolean singleLine) {
        if (editable) {
            valueEt.setSingleLine(singleLine);
        } else {
            valueTv.setSingleLine(singleLine);
        }
    }

    public void setValue(int valueResId) {
        if (editable) {
            valueEt.setText(valueResId);
        } else {
            valueTv.setText(valueResId);
        }
    }

    public void setValue(String value) {
        if (editable) {
            ViewUtils.setTextAndSelectEnd(valueEt, value);
        } else {
            valueTv.setText(value);
        }
    }

    public void setValueColor(int color) {
        if (editable) {
            valueEt.setTextColor(color);
        } else {
            valueTv.setTextColor(color);
        }
    }

    /**
     * Temporarily clears valueChangedListener so text applied by setValue does not reach
     * onValueChanged, then restores it. Only the EditText has a watcher, so in read-only mode this
     * behaves like setValue.
     */
    public void setValueSilent(String value) {
        OnValueChangedListener listener = valueChangedListener;
        valueChangedListener = null;
        setValue(value);
        valueChangedListener = listener;
    }

    public interface OnValueChangedListener {
        void onValueChanged(String value);
    }

    public interface OnAttrHideListener {
        void onHide(AttrView attrView);
    }

}
