package server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.BackendServer.Params;
import server.BackendServer.Refusal;

/**
 * Documents (images), help articles, exchange rates, the version check and statistics of the
 * backend replacement server. Rates and the newest release come from the data files beside this
 * class (read from the working directory, the project root).
 */
class Content {

    static final String RATES_FILE = "stubs/server/exchange-rates.properties";
    static final String RELEASE_FILE = "stubs/server/release.properties";

    private final Accounts accounts;
    private final Map<String, JSONObject> documents = new HashMap<>();
    private final Map<Long, JSONObject> helpArticles = new HashMap<>();
    private long lastHelpArticleId;
    private final JSONObject exchangeRate = new JSONObject();
    private final Properties release;
    private final List<JSONObject> statEvents = new ArrayList<>();

    Content(Accounts accounts) throws IOException {
        this.accounts = accounts;
        Properties rates = load(RATES_FILE);
        try {
            JSONObject quotes = new JSONObject();
            for (String code : rates.stringPropertyNames()) {
                if (!code.equals("base")) {
                    quotes.put(code, Double.parseDouble(rates.getProperty(code)));
                }
            }
            exchangeRate.put("base", rates.getProperty("base")).put("rates", quotes);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        release = load(RELEASE_FILE);
    }

    private static Properties load(String file) throws IOException {
        Properties properties = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        return properties;
    }

    /** Stores {"data": Base64, "format": "png"...} and answers its new _id. */
    JSONObject addDocument(Params params) throws JSONException {
        JSONObject document = new JSONObject(params.get("document"));
        if (document.optString("data").isEmpty()) {
            throw new Refusal(500);
        }
        String id = Accounts.randomHex(12);
        documents.put(id, new JSONObject().put("data", document.getString("data"))
                .put("format", document.optString("format", "jpg")));
        return new JSONObject().put("_id", id);
    }

    JSONObject findDocument(Params params) throws JSONException {
        JSONObject document = documents.get(params.get("id"));
        if (document == null) {
            throw new Refusal(402);
        }
        return new JSONObject().put("document", document);
    }

    /** An unknown id is gone already, so it answers 200 too. */
    JSONObject deleteDocument(Params params) {
        documents.remove(params.get("id"));
        return new JSONObject();
    }

    /** Help pages are public: a guest's request (no token) gets them too. */
    JSONObject helpArticles(Params params) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject article : helpArticles.values()) {
            if (article.getString("language").equals(params.get("language"))) {
                list.add(article);
            }
        }
        list.sort((a, b) -> Integer.compare(a.optInt("orderNumber"), b.optInt("orderNumber")));
        return new JSONObject().put("helpArticles", new JSONArray(list));
    }

    private JSONObject fillArticle(JSONObject article, Params params) throws JSONException {
        return article.put("language", params.get("language")).put("title", params.get("title"))
                .put("content", params.get("content")).put("orderNumber", params.getInt("orderNumber"))
                .put("updateTime", System.currentTimeMillis());
    }

    JSONObject addHelpArticle(Params params) throws JSONException {
        accounts.auth(params);
        long id = ++lastHelpArticleId;
        helpArticles.put(id, fillArticle(new JSONObject().put("id", id)
                .put("createTime", System.currentTimeMillis()), params));
        return new JSONObject();
    }

    JSONObject updateHelpArticle(Params params) throws JSONException {
        accounts.auth(params);
        JSONObject article = helpArticles.get(params.getLong("id"));
        if (article == null) {
            throw new Refusal(402);
        }
        fillArticle(article, params);
        return new JSONObject();
    }

    JSONObject deleteHelpArticle(Params params) {
        accounts.auth(params);
        helpArticles.remove(params.getLong("id"));
        return new JSONObject();
    }

    JSONObject exchangeRates(Params params) throws JSONException {
        return new JSONObject().put("exchangeRate", exchangeRate);
    }

    /** 200 with the newest release when it is newer than the caller's versionCode, else 402. */
    JSONObject checkVersion(Params params) throws JSONException {
        long versionCode = Long.parseLong(release.getProperty("versionCode"));
        if (!release.getProperty("appId").equals(params.get("appId")) || versionCode <= params.getLong("versionCode")) {
            throw new Refusal(402);
        }
        JSONObject version = new JSONObject().put("versionCode", versionCode)
                .put("versionName", release.getProperty("versionName")).put("url", release.getProperty("url"))
                .put("forcedUpdate", Boolean.parseBoolean(release.getProperty("forcedUpdate")))
                .put("changeLog", release.getProperty("changeLog"))
                .put("changeLog_en", release.getProperty("changeLog_en"))
                .put("createTime", Long.parseLong(release.getProperty("createTime")));
        return new JSONObject().put("appVersion", version);
    }

    synchronized List<JSONObject> statEvents() {
        return new ArrayList<>(statEvents);
    }

    /** Keeps the reported events (a JSON array of StatEvent objects). */
    synchronized JSONObject commitStat(Params params) throws JSONException {
        JSONArray events = new JSONArray(params.get("content"));
        for (int i = 0; i < events.length(); i++) {
            statEvents.add(events.getJSONObject(i));
        }
        return new JSONObject();
    }
}
