/*
 * Holds one widget's settings: its host id, chosen data items, skin, opacity and corner radius.
 * toConfigJson writes it and the JSON constructor reads it back, with the item list under "data"
 * only when it is non-empty. The other constructors build a fresh config with the default skin,
 * opacity 100 and radius 16. getBackgroundAlpha derives a clamped alpha for the text-color
 * helpers.
 */
package bravevex.lonicera.appwidget;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.ConfigJsonUtils;
import bravevex.lonicera.skin.Skin;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetConfig implements ConfigJsonUtils.ConfigItem {

    //app widget manager底层使用的id
    public int appWidgetId;

    //设置的插件数据项列表
    public List<WidgetItem> items;

    //主题
    public Skin style;

    //不透明度，[0, 100]
    public int opacity;

    //圆角半径
    public int radius;

    /**
     * The data key may be absent, leaving items null; the other four keys are read with required
     * getters, so an absent key throws JSONException.
     */
    public WidgetConfig(SQLiteDatabase database, JSONObject json) throws JSONException {
        this.appWidgetId = json.getInt("appWidgetId");
        this.items = json.has("data") ? WidgetItem.fromJson(database, json.getJSONArray("data")) : null;
        this.style = Skin.fromCode(json.getInt("style"));
        this.opacity = json.getInt("opacity");
        this.radius = json.getInt("radius");
    }

    /**
     * The items are copied into a new ArrayList, so later clearItems or addItem calls work even
     * when the caller passed a fixed-size list such as Arrays.asList, and never touch it.
     */
    public WidgetConfig(List<WidgetItem> items) {
        // -1 marks a config not yet tied to a widget id.
        this.appWidgetId = -1;

        if (items != null && !items.isEmpty()) {
            this.items = new ArrayList<>();
            this.items.addAll(items);
        }

        this.style = Skin.DEFAULT;
        this.opacity = 100;
        this.radius = 16;
    }

    /**
     * A null item leaves items null; appWidgetId keeps Java's default of 0 here rather than -1.
     */
    public WidgetConfig(WidgetItem item) {
        if (item != null) {
            this.items = new ArrayList<>();
            this.items.add(item);
        }
        this.style = Skin.DEFAULT;
        this.opacity = 100;
        this.radius = 16;
    }

    /**
     * The list stays allocated when cleared, so items is empty rather than null afterwards.
     */
    public void clearItems() {
        if (items != null) {
            items.clear();
        }
    }

    /**
     * Null items are ignored; the list is created on first use.
     */
    public void addItem(WidgetItem item) {
        if (item == null) {
            return;
        }
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(item);
    }

    public WidgetItem getFirstItem() {
        if (items == null || items.isEmpty()) {
            return null;
        }
        return items.get(0);
    }

    /**
     * Opacity is scaled by 1.2 and clamped to 38 through 100 before conversion to 0 to 255. E.g.
     * 50 gives 60 and 153; 20 gives 24, raised to 38, then 96; 90 gives 108, capped at 100, then
     * 255.
     */
    public int getBackgroundAlpha() {
        int opacity = (int) (this.opacity * 1.2f);
        if (opacity < 38) {
            opacity = 38;
        }
        if (opacity > 100) {
            opacity = 100;
        }
        return (int) (opacity / 100f * 255);
    }

    @Override
    public String getConfigId() {
        // The widget id as text is the key this config is stored under, e.g. "-1" for a config not
        // yet bound.
        return String.valueOf(appWidgetId);
    }

    @Override
    public JSONObject toConfigJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("appWidgetId", this.appWidgetId);
            // An empty list is not written, so after reloading it comes back as null rather than
            // empty.
            if (this.items != null && !this.items.isEmpty()) {
                json.put("data", WidgetItem.toJson(this.items));
            }
            json.put("style", this.style.code);
            json.put("opacity", this.opacity);
            json.put("radius", this.radius);
            return json;
        } catch (JSONException e) {
            // Putting ints and a built array into a fresh object is not expected to fail, so the
            // checked exception is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

}
