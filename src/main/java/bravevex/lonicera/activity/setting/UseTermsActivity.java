/*
 * Shows the terms of use on a title screen with the more button off. The text is read from
 * use_terms.txt for a Chinese locale, or from use_terms_en.txt otherwise, and is rendered as HTML.
 */
package bravevex.lonicera.activity.setting;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.util2.LocaleUtils2;

/**
 * 使用条款窗口
 *
 */
public class UseTermsActivity extends TitleActivity {

    private TextView useTermsView;

    private void setupView() {
        setTitle(R.string.setting_about_service_terms);
        setMoreEnabled(false);

        // The layout is set in onCreate before setupView runs, so this lookup finds the view.
        useTermsView = findViewById(R.id.use_terms_tv);

        try {
            String text = readUseTermsText();
            useTermsView.setText(Html.fromHtml(text));
        } catch (IOException e) {
            // A read failure becomes an InternalError, so the screen fails instead of showing
            // blank terms.
            throw new InternalError("Read use terms text error:" + e.getMessage());
        }
    }

    private String readUseTermsText() throws IOException {
        InputStream is = null;
        if (LocaleUtils2.isChinese(getApplicationContext())) {
            is = getAssets().open("use_terms.txt");
        } else {
            is = getAssets().open("use_terms_en.txt");
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine strips the line endings and the lines are joined directly, so "a\nb" becomes
        // "ab". Layout must come from HTML tags in the asset.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_use_terms);
        setupView();
    }
}
