/*
 * Lists up to eight past search terms taken from the config manager, keeping only those that
 * contain the current keyword. Tapping a term hands it to the listener, and the close icon removes
 * that term from the history and rebuilds the list. onVisible does the rebuilding and needs the
 * adapter created in initData. SearchFragment sets the keyword before the list is built or shown
 * again.
 */
package bravevex.lonicera.activity.search;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.BaseFragment;

public class SuggestFragment extends BaseFragment {
    private ListView suggestListView;
    private BaseAdapter suggestAdapter;
    private OnSuggestClickListener listener;
    private String keyword;
    private List<String> suggestions = new ArrayList<String>();

    public void setOnSuggestClickListener(OnSuggestClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void initViews() {

    }

    @Override
    public void initData() {
        suggestListView = (ListView) findRootView(R.id.suggest_lv);
        suggestAdapter = new SuggestAdapter();
        suggestListView.setAdapter(suggestAdapter);
        // onVisible calls notifyDataSetChanged on suggestAdapter, so it can only run from this
        // point on.
        onVisible();
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    protected void onContentReady() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.search_suggest_fragment;
    }

    @Override
    public void onVisible() {
        suggestions.clear();
        List<String> history = getConfigManager().getSearchHistory();
        if (history != null && !history.isEmpty()) {
            for (int i = 0; i < history.size(); ++i) {
                String suggestion = history.get(i);
                // Matching is a case-sensitive substring test; a null or empty keyword accepts
                // every history entry.
                if (!TextUtils.isEmpty(keyword)) {
                    if (suggestion.contains(keyword)) {
                        suggestions.add(suggestion);
                    }
                } else {
                    suggestions.add(suggestion);
                }
                // The cap counts matches, not scanned entries: a history of 20 with 10 matches
                // yields the first 8 matches in history order.
                if (suggestions.size() >= 8) {
                    break;
                }
            }
        }
        suggestAdapter.notifyDataSetChanged();
    }

    public interface OnSuggestClickListener {
        void onSuggestClick(String suggestion);
    }

    private class SuggestAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return suggestions.size();
        }

        @Override
        public Object getItem(int position) {
            return suggestions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String suggestion = suggestions.get(position);
            // A fresh row is inflated on every call instead of reusing convertView, so each row
            // gets new listeners.
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.search_suggest_list_item, null);
            TextView nameTV = convertView.findViewById(R.id.name_tv);
            ImageView closeIV = convertView.findViewById(R.id.close_iv);
            closeIV.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            nameTV.setText(suggestion);
            closeIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reloads with the same keyword, so the removed entry disappears while the
                    // filter stays applied.
                    getConfigManager().removeSearchHistory(suggestion);
                    onVisible();
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, tapping a suggestion does nothing.
                    if (listener != null) {
                        listener.onSuggestClick(suggestion);
                    }
                }
            });
            return convertView;
        }

    }

}
