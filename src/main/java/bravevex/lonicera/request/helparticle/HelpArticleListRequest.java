/*
 * Builds the request that lists help articles for the language set through encryptValue, and
 * parses each returned article into a Notice.
 */
package bravevex.lonicera.request.helparticle;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.Notice;
import bravevex.lonicera.api.UserRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpArticleListRequest extends UserRequest<List<Notice>> {

    @Override
    public List<Notice> parseContent(int resultCode, Object data) throws JSONException {
        return parseHelpArticles(resultCode, data);
    }

    public List<Notice> parseHelpArticles(int resultCode, Object data) throws JSONException {
        // Null means a result code other than 200, non-object data, or no helpArticles key. An
        // empty array instead gives an empty list, so callers can tell the two apart.
        if (resultCode == 200 && data != null && data instanceof JSONObject) {
            JSONObject json = (JSONObject) data;
            if (!json.has("helpArticles")) {
                return null;
            }
            JSONArray jsonArray = json.getJSONArray("helpArticles");
            List<Notice> helpArticles = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // Notice.fromJson builds each entry. getJSONObject throws JSONException if an
                // element is not an object, which aborts the whole list.
                Notice helpArticle = Notice.fromJson(jsonArray.getJSONObject(i));
                helpArticles.add(helpArticle);
            }
            return helpArticles;
        }
        return null;
    }

    public void encryptValue(String language) {
        putParam("language", language);
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public String getPath() {
        return "/helparticle/getHelpArticles";
    }
}
