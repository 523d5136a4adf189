/*
 * Lists the account-book templates with each one's logo, name and description. Tapping a template
 * opens the add-account-book screen with it and closes this chooser. The templates are loaded once
 * in onCreate, before the adapter is attached, so the first layout already shows them.
 */
package bravevex.lonicera.activity.accountbook;

import android.net.Uri;
import android.os.Bundle;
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

import bravevex.android.sdk.image.ImageLoader;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.template.AccountBookTemplate;
import bravevex.lonicera.template.AccountBookTemplates;

public class ChooseTemplateActivity extends TitleActivity {
    private ListView listView;
    private BaseAdapter adapter;

    private List<AccountBookTemplate> templates = new ArrayList<>();

    /**
     * Refills the shared templates list in place; a null or empty result leaves the list empty.
     */
    private void loadTemplates() {
        templates.clear();
        List<AccountBookTemplate> newTemplates = AccountBookTemplates.loadTemplates(getApplicationContext());
        if (newTemplates != null && !newTemplates.isEmpty()) {
            templates.addAll(newTemplates);
        }
    }

    private void initViews() {
        setMoreEnabled(false);

        setTitle(R.string.accountbook_choose_template);

        listView = (ListView) findViewById(R.id.book_template_lv);

        adapter = new TemplateAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountbook_choose_template);
        loadTemplates();
        initViews();
    }

    private class TemplateAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return templates.size();
        }

        @Override
        public Object getItem(int position) {
            return templates.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids because the template list never changes after onCreate.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ChooseTemplateActivity.this)
                        .inflate(R.layout.accountbook_choose_template_list_item, null);
            }

            final AccountBookTemplate template = templates.get(position);

            ImageView logoIv = (ImageView) convertView.findViewById(R.id.logo_iv);
            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            TextView descriptionTv = (TextView) convertView.findViewById(R.id.description_tv);
            View itemView = convertView.findViewById(R.id.item_ll);

            // Parses logoUri and passes only its path, so the logo must be a file-style URI that
            // the loader can read from disk.
            ImageLoader.displayFile(Uri.parse(template.logoUri).getPath(), logoIv, position);
            nameTv.setText(template.name);
            descriptionTv.setText(template.description);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openAccountBookAdd(ChooseTemplateActivity.this, template);
                    // The chooser closes so that Back from the add screen does not return to it.
                    finish();
                }
            });

            return convertView;
        }
    }
}
