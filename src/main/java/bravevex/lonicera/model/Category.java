/*
 * Serializable category record built either from an id and name or from a JSON object, with both
 * paths stamping creation, update and last-used times from the current clock. Identity rests on id
 * alone: equals and hashCode ignore every other field, and toString yields the name.
 */
package bravevex.lonicera.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Serializable {

    public long id;

    public String name;

    public boolean deprecated;

    public int orderNumber;

    public int rank;

    public boolean selected;

    public boolean checked;

    public long createTime;

    public long updateTime;

    public long lastUsedTime;

    public Category() {
    }

    public Category(long id, String name) {
        this.id = id;
        this.name = name;
        deprecated = false;

        orderNumber = 0;
        checked = false;

        createTime = System.currentTimeMillis();
        updateTime = createTime;
        lastUsedTime = createTime;
    }

    /**
     * Each getter throws JSONException when its key is missing or mistyped; the timestamps come
     * from the clock, not from the JSON.
     */
    public Category(JSONObject jsonObj) throws JSONException {
        id = jsonObj.getLong("id");
        name = jsonObj.getString("name");
        deprecated = jsonObj.getBoolean("isDeprecated");
        orderNumber = jsonObj.getInt("orderNumber");

        checked = false;

        createTime = System.currentTimeMillis();
        updateTime = createTime;
        lastUsedTime = createTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        Category other = (Category) o;
        return id == other.id;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Folds the 64-bit id into an int and adds 31, matching equals on id; for id 5 the hash is
        // 36.
        return prime + (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return name;
    }

}
