/*
 * Shows the import instructions as HTML in one TextView, read from a bundled asset chosen by the
 * device language; initData does all the work.
 */
package bravevex.lonicera.activity.imp;

import android.text.Html;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.util2.LocaleUtils2;

/**
 * Readme fragment
 */
public class ReadmeFragment extends BaseFragment {

    @Override
    public int getLayoutId() {
        return R.layout.imp_readme_fragment;
    }

    /**
     * Load Readme
     */
    private String loadReadme() throws IOException {
        InputStream inputStream;
        // Chinese locales get readme.txt and any other locale gets readme_en.txt; both are decoded
        // as UTF-8.
        if (LocaleUtils2.isChinese(getContext())) {
            inputStream = getContext().getAssets().open("readme.txt");
        } else {
            inputStream = getContext().getAssets().open("readme_en.txt");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
        StringBuilder sb = new StringBuilder();
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            // Lines are joined with no separator, so visible line breaks come only from HTML tags
            // in the asset.
            sb.append(line);
        }

        reader.close();
        return sb.toString();
    }

    private TextView readmeView;

    @Override
    public void initViews() {
    }

    @Override
    public void initData() {
        readmeView = (TextView) findRootView(R.id.read_tv);
        try {
            readmeView.setText(Html.fromHtml(loadReadme()));
        } catch (IOException e) {
            // A read failure is rethrown as InternalError, an unchecked Error, so it is not caught
            // here.
            throw new InternalError("Read me text error:" + e.getMessage());
        }
    }

    @Override
    protected void onContentReady() {
    }
}
