/*
 * Wraps an inflated search bar with a back icon, a keyword field, a clear icon and a filter icon,
 * and turns their events into two callbacks. Each text edit sends the trimmed keyword to the
 * keyword-changed listener and shows or hides the clear icon. The keyboard search action sends a
 * non-blank keyword to the search listener. Back and filter clicks go to handlers that callers set
 * through the setters, which replace whatever initViews attached.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.ToastUtils;

public class SearchView extends LinearLayout {
    /**
     * Either listener may be null; every call site checks before invoking it.
     */
    private OnSearchListener searchListener;
    private OnKeywordChangedListener keywordChangedListener;

    private ImageView backIcon;
    private EditText keywordEdit;
    private ImageView clearIcon;
    private ImageView filterIcon;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this LinearLayout adds the layout's children to it, so initViews can find
        // them by id right after.
        inflater.inflate(R.layout.app_search, this, true);
        initViews();
    }

    private void initViews() {
        keywordEdit = findViewById(R.id.keyword_et);
        backIcon = findViewById(R.id.back_iv);
        clearIcon = findViewById(R.id.clear_iv);
        filterIcon = findViewById(R.id.filter_iv);

        filterIcon.setColorFilter(getContext().getResources().getColor(R.color.skin_title_foreground));
        clearIcon.setColorFilter(getContext().getResources().getColor(R.color.skin_title_foreground));

        filterIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Places a hint toast below the icon: y is the icon height, and x is this view's
                // width minus the icon's horizontal center in window coordinates. For a 1080 px
                // bar with an 80 px icon at x 980, x is 1080 - (980 + 40) = 60, used with the
                // TOP|RIGHT gravity.
                int toastY = filterIcon.getHeight();
                int[] location = new int[2];
                filterIcon.getLocationInWindow(location);
                int toastX = (getWidth() - (location[0] + filterIcon.getWidth() / 2));
                ToastUtils.showToast(getContext(), getContext().getString(R.string.com_filter), Gravity.TOP | Gravity.RIGHT, toastX, toastY);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        backIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        keywordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString().trim();
                // Whitespace-only text counts as empty, so the icon hides for it too; INVISIBLE
                // keeps the icon's space, so the field does not shift.
                clearIcon.setVisibility(TextUtils.isEmpty(keyword) ? INVISIBLE : VISIBLE);
                if (keywordChangedListener != null) {
                    // Runs on every edit, including the one made by the clear icon, which then
                    // reports an empty string.
                    keywordChangedListener.onKeywordChanged(keyword);
                }
            }
        });
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String keyword = keywordEdit.getText().toString().trim();
                // Returning false leaves other editor actions to default handling, and a blank
                // keyword never triggers a search.
                if (actionId != EditorInfo.IME_ACTION_SEARCH || TextUtils.isEmpty(keyword)) {
                    return false;
                }
                KeyboardUtils.hideKeyboard(keywordEdit);

                if (searchListener != null) {
                    searchListener.onSearch(keyword.trim());
                }
                return true;
            }
        });
        // A tap on a blank field reports the empty keyword again, so the listener can react to it;
        // a tap on non-empty text reports nothing here.
        keywordEdit.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                String keyword = keywordEdit.getText().toString().trim();
                if (TextUtils.isEmpty(keyword) && keywordChangedListener != null) {
                    keywordChangedListener.onKeywordChanged(keyword);
                }
            }
        });
        clearIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text also runs afterTextChanged, which notifies the keyword
                // listener with an empty string.
                keywordEdit.setText(null);
                clearIcon.setVisibility(INVISIBLE);
            }
        });
    }

    public void hideKeyboard() {
        KeyboardUtils.hideKeyboard(keywordEdit);
    }

    public void setFilterClickListener(OnClickListener onClickListener) {
        // The filter icon gets no click handler in initViews; this one is added alongside the
        // long-press hint.
        filterIcon.setOnClickListener(onClickListener);
    }

    public void setOnBackClickListener(OnClickListener onClickListener) {
        // Replaces the empty click handler that initViews set on the back icon.
        backIcon.setOnClickListener(onClickListener);
    }

    public void setOnKeywordChangedListener(OnKeywordChangedListener listener) {
        this.keywordChangedListener = listener;
    }

    public void setOnSearchListener(OnSearchListener listener) {
        this.searchListener = listener;
    }

    public interface OnSearchListener {
        void onSearch(String keyword);
    }

    public interface OnKeywordChangedListener {
        void onKeywordChanged(String keyword);
    }
}
